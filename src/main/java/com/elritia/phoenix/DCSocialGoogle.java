/*
 * Links the game's scoring services to Google Play Games through a GamesConnection, created only
 * once checkPlayServices finds the manifest app ID and Play Services available. That check runs at
 * construction, on every resume and at most once a minute from update(), recording supported,
 * errorCode and lastCheckTime. errorCode stops the same failure being reported twice in a row.
 * Sign-in starts in scoringSignIn and stays flagged by signingIn until a listener callback clears
 * it. A success reaches native code only on the next update(). Player IDs come from the live
 * player when available, and otherwise from the ID saved in shared preferences.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public final class DCSocialGoogle extends DMSocialServices implements GamesConnection.ConnectionListener
{
	/**
	 * Null until Play Services first report available. Every use guards against null.
	 */
	private GamesConnection gamesConnection = null;
	private SignInHelper signInHelper = null;
	private boolean signingIn = false;
	private boolean supported = false;
	/**
	 * The last availability result, or 9 after a manifest failure. A report is sent only when a
	 * new value differs from it.
	 */
	private int errorCode = 0;
	/**
	 * Millisecond timestamp of the last check, which update() compares against 60 000 ms.
	 */
	private long lastCheckTime = 0L;
	/**
	 * Set by onSignInSucceeded and cleared by update(), which then calls nativeScoringSignedIn.
	 */
	private boolean pendingSignedIn = false;

	public DCSocialGoogle()
	{
		super();

		// checkPlayServices runs before signInHelper is assigned.
		checkPlayServices();

		signInHelper = new SignInHelper(this);
	}

	private Player getCurrentPlayer()
	{
		Player result = null;
		try
		{
			// Null when there is no API client or the lookup throws. Callers treat null as no
			// current player.
			final GoogleApiClient apiClient = getApiClient();
			if (null != apiClient)
				result = Games.Players.getCurrentPlayer(apiClient);
		}
		catch (final Exception e) {/* swallow */}
		return result;
	}

	private void checkPlayServices()
	{
		final PhoenixApplication app = DCCore.getInstance().getApplication();
		final Activity activity = DCCore.getInstance().getActivity();

		final Bundle md = DCCore.getInstance().getMetadataBundle();
		if (null == md)
		{
			Log.e("Google Play Games", "Cannot query manifest meta-data which is required for Google Play Games integration.");

			// Disable Game Services if cannot obtain application Google Play Games ID.

			supported = false;

			lastCheckTime = System.currentTimeMillis();

			// Because reports happen only on a change, this also means a later availability of 9
			// is not reported.
			errorCode = ConnectionResult.SERVICE_INVALID;
		}
		else if (md.getString("com.google.android.gms.games.APP_ID", "").isEmpty())
		{
			Log.e("Google Play Games", "Expected a meta-data tag called " +
									   "\"com.google.android.gms.games.APP_ID\" in manifest data, but could not be found; Google Play Games support will be disabled until this is defined.");

			// Disable Game Services if cannot obtain application Google Play Games ID.

			supported = false;

			lastCheckTime = System.currentTimeMillis();

			errorCode = ConnectionResult.SERVICE_INVALID;
		}
		else
		{
			// Check for Google Play Games services
			final int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);
			// Any nonzero availability disables support. A GamesConnection created earlier is
			// kept.
			if (availability != ConnectionResult.SUCCESS)
			{
				supported = false;
				// Report only when the error code has changed
				if (errorCode != availability)
				{
					// Reached only on a change. For example, 2 on two checks in a row is shown and
					// reported once, but 2 then 3 reports both.
					GooglePlayServicesUtil.showErrorNotification(availability, activity);

					String errString;
					String errDetail;
					switch (availability)
					{
						case ConnectionResult.SERVICE_MISSING:
							errString = "ConnectionResult.SERVICE_MISSING (" + availability + ")";
							errDetail = "Google Play Services is missing on the device and needs installing in order for Google Play Games to work.";
							break;
						case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
							errString = "ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED (" + availability + ")";
							errDetail = "Google Play Services is old and an update is required before Google Play Games will work.";
							break;
						case ConnectionResult.SERVICE_DISABLED:
							errString = "ConnectionResult.SERVICE_DISABLED (" + availability + ")";
							errDetail = "Google Play Services has been disabled and will need re-enabling in order for Google Play Games to work.";
							break;
						case ConnectionResult.SERVICE_INVALID:
							errString = "ConnectionResult.SERVICE_INVALID (" + availability + ")";
							errDetail = "Google Play Services is not authentic / invalid, and will need rectifying to an authentic / valid version in order for Google Play Games to work.";
							break;
						default:
							errString = "<<UNKNOWN>> (" + availability + ")";
							errDetail = "Error code returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable() is not known to the SDK!!";
							break;
					}
					DCCore.getInstance().sendErrorReport(errString, errDetail);
				}
			}
			else
			{
				supported = true;

				// Created once, with whichever activity DCCore holds at the first successful
				// check.
				if (null == gamesConnection)
				{
					gamesConnection = new GamesConnection(activity);
					gamesConnection.setup(this);
				}
			}

			// Recorded on every availability check. A success stores 0, so a later failure is
			// reported again.
			lastCheckTime = System.currentTimeMillis();

			errorCode = availability;
		}
	}

	public final GoogleApiClient getApiClient()
	{
		GoogleApiClient result = null;
		try
		{
			if (null != gamesConnection)
			{
				final GamesConnection gc = gamesConnection;
				// The exception is caught just below, so a missing apiClient also yields null.
				if (null == gc.apiClient)
					throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
				result = gc.apiClient;
			}
		}
		catch (final Exception e) {/* swallow */}
		return result;
	}

	@Override
	public final void activityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		super.activityResult(requestCode, resultCode, intent);

		if (null != gamesConnection)
		{
			// 10001: reconnect required
			if (requestCode == 9002 && resultCode == 10001)
			{
				gamesConnection.disconnect();
				gamesConnection.resetSignIn();
				nativeScoringSignedOut();
			}
			else
				gamesConnection.onActivityResult(requestCode, resultCode);
		}
	}

	@Override
	public final void onSignInFailed()
	{
		signingIn = false;
	}

	@Override
	public final void onSignInSucceeded()
	{
		signInHelper.onSignedIn();

		signingIn = false;

		// The native callback is deferred to update() rather than made here.
		pendingSignedIn = true;
		final SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
		final SharedPreferences.Editor edit = prefs.edit();
		// getScoringCurrentPlayerID falls back to the stored ID, so if the player lookup fails the
		// previous ID is written back unchanged.
		edit.putString("GameServices_LastID", getScoringCurrentPlayerID());
		edit.apply();
	}

	@Override
	public final String getScoringCurentPlayerDisplayName()
	{
		String result = "";
		final Player player = getCurrentPlayer();
		if (null != player)
			result = player.getDisplayName();
		return result;
	}

	@Override
	public final String getScoringCurrentPlayerID()
	{
		String result = "";
		final Player player = getCurrentPlayer();
		// Returns the live player's id, else the last saved ID, else an empty string.
		if (null != player)
			result = player.getPlayerId();
		else
			result = getScoringLastPlayerID();
		return result;
	}

	@Override
	public final String getScoringLastPlayerID()
	{
		final SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
		return prefs.getString("GameServices_LastID", "");
	}

	@Override
	public final boolean isScoringSignedIn()
	{
		final GamesConnection gc = gamesConnection;
		// True only when the connection and its apiClient exist and the client is connected.
		return (null != gc && null != gc.apiClient && gc.apiClient.isConnected());
	}

	@Override
	public final boolean isScoringSigningIn()
	{
		return signingIn;
	}

	@Override
	public final boolean isScoringSupported()
	{
		return supported;
	}

	@Override
	public final void resume(final Activity activity)
	{
		super.resume(activity);
		checkPlayServices();
	}

	@Override
	public final void scoringSignIn(final boolean explicit)
	{
		if (null != gamesConnection)
		{
			// signingIn stays true until onSignInFailed or onSignInSucceeded. Explicit requests
			// use beginUserInitiatedSignIn, and others use connect().
			signingIn = true;
			if (explicit)
				gamesConnection.beginUserInitiatedSignIn();
			else
				gamesConnection.connect();
		}
	}

	@Override
	public final void scoringSignOut()
	{
		if (null != gamesConnection)
			gamesConnection.signOut();
	}

	@Override
	public final void start(final Activity activity)
	{
		super.start(activity);
		if (null != gamesConnection)
			gamesConnection.onStart(activity);
	}

	@Override
	public final void stop(final Activity activity)
	{
		super.stop(activity);
		if (null != gamesConnection)
		{
			// Works on GamesConnection fields directly: disconnects apiClient when it is connected,
			// then drops the stored activity.
			final GamesConnection gc = gamesConnection;
			gc.debugLog("onStop");
			gc.checkConfigured("onStop");
			if (gc.apiClient.isConnected())
			{
				gc.debugLog("Disconnecting client due to onStop");
				gc.apiClient.disconnect();
			}
			else
				gc.debugLog("Client already disconnected when we got onStop.");
			gc.activity = null;
		}
	}

	@Override
	public final void update(final Activity activity)
	{
		super.update(activity);

		if (pendingSignedIn)
		{
			pendingSignedIn = false;
			nativeScoringSignedIn();
		}

		// Rechecks support at most once every 60 * 1000 ms, which also retries an earlier failed
		// check.
		if ((System.currentTimeMillis() - lastCheckTime) >= 60 * 1000)
			checkPlayServices();
	}
}
