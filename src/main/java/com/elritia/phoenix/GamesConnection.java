/*
 * Google Play Games sign-in for DCSocialGoogle. setup() makes the API client, connect() signs in
 * silently, beginUserInitiatedSignIn() also starts a failure's resolution for the player (request
 * 9001) and connects again when it succeeds. A player signed in when the game stopped is
 * reconnected by onStart; after signOut() only the player's own sign-in connects again.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class GamesConnection
{
	public interface ConnectionListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private static final int RC_RESOLVE = 9001;

	// Read and written by DCSocialGoogle.
	Activity activity;
	GoogleApiClient apiClient = null;

	private ConnectionListener listener = null;
	// Signed in, so onStart reconnects.
	private boolean connectOnStart = false;
	// Signed out by the player, so silent sign-in stays off.
	private boolean signedOut = false;

	public GamesConnection(final Activity activity)
	{
		this.activity = activity;
	}

	public void setup(final ConnectionListener listener)
	{
		this.listener = listener;
		apiClient = new GoogleApiClient(activity);
	}

	public void connect()
	{
		if (signedOut)
		{
			debugLog("Player signed out; no silent sign-in");
			listener.onSignInFailed();
		}
		else
			attempt(false);
	}

	public void beginUserInitiatedSignIn()
	{
		signedOut = false;
		attempt(true);
	}

	// Connects; on failure starts the resolution when asked to and one exists, else reports it.
	private void attempt(final boolean resolve)
	{
		checkConfigured("connect");
		final ConnectionResult result = apiClient.blockingConnect();
		if (ConnectionResult.SUCCESS == result.getErrorCode())
		{
			connectOnStart = true;
			listener.onSignInSucceeded();
		}
		else if (resolve && result.hasResolution() && null != activity)
		{
			debugLog("Starting resolution for error " + result.getErrorCode());
			result.startResolutionForResult(activity, RC_RESOLVE);
		}
		else
		{
			debugLog("Sign-in failed with error " + result.getErrorCode());
			listener.onSignInFailed();
		}
	}

	public void onActivityResult(final int requestCode, final int resultCode)
	{
		if (RC_RESOLVE == requestCode)
		{
			if (Activity.RESULT_OK == resultCode)
				attempt(false);
			else
				listener.onSignInFailed();
		}
	}

	public void onStart(final Activity activity)
	{
		this.activity = activity;
		debugLog("onStart");
		checkConfigured("onStart");
		if (connectOnStart && !apiClient.isConnected())
			attempt(false);
	}

	public void disconnect()
	{
		checkConfigured("disconnect");
		if (apiClient.isConnected())
			apiClient.disconnect();
	}

	// Forgets the sign-in, so onStart does not reconnect.
	public void resetSignIn()
	{
		connectOnStart = false;
		signedOut = false;
	}

	public void signOut()
	{
		disconnect();
		resetSignIn();
		signedOut = true;
	}

	public void debugLog(final String message)
	{
		Log.d("GamesConnection", message);
	}

	public void checkConfigured(final String caller)
	{
		if (null == apiClient)
			throw new IllegalStateException("GamesConnection: " + caller + " before setup()");
	}
}
