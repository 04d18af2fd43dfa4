// Stand-in for the Facebook Android SDK 3.x: a session opened with the device's Facebook account
// (AccountManager type com.facebook.auth.login); no login UI, no server.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest
	{
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			this.permissions = permissions;
		}

		public void setDefaultAudience(SessionDefaultAudience audience)
		{
			// The audience only applies to posts on the server
		}
	}

	static Session active = null;

	final Context context;
	final String accountName;
	private final StatusCallback callback;
	private final List<String> permissions = new ArrayList<String>(Arrays.asList("public_profile"));
	private SessionState state = SessionState.CREATED;

	Session(Context context, String accountName, StatusCallback callback)
	{
		this.context = context.getApplicationContext();
		this.accountName = accountName;
		this.callback = callback;
	}

	static Account[] accounts(Context context)
	{
		return AccountManager.get(context).getAccountsByType("com.facebook.auth.login");
	}

	public static Session getActiveSession()
	{
		return active;
	}

	/**
	 * Unlike the SDK, which opens from a cached token or shows a login UI, this opens at once with
	 * the first device account; with no account and allowLoginUI true it goes to
	 * CLOSED_LOGIN_FAILED and shows no UI, and the callback runs before the method returns.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
	{
		Account[] accounts = accounts(activity);
		if (accounts.length == 0 && !allowLoginUI)
		{
			return null;
		}
		Session session = new Session(activity, accounts.length > 0 ? accounts[0].name : null, callback);
		active = session;
		if (accounts.length > 0)
		{
			session.update(SessionState.OPENED, null);
		}
		else
		{
			session.update(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No Facebook account on this device"));
		}
		return session;
	}

	private void update(SessionState state, Exception exception)
	{
		this.state = state;
		if (callback != null)
		{
			callback.call(this, state, exception);
		}
	}

	public boolean isOpened()
	{
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed()
	{
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions()
	{
		return Collections.unmodifiableList(permissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request)
	{
		for (String permission : request.permissions)
		{
			if (!permissions.contains(permission))
			{
				permissions.add(permission);
			}
		}
		update(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void close()
	{
		update(SessionState.CLOSED, null);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// No login activity is ever started, so no result is the session's
	}
}
