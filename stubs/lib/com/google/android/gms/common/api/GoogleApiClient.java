/*
 * Stand-in for Play services' GoogleApiClient. Connecting signs in with the device's first Google
 * account (AccountManager); without one it fails with SIGN_IN_REQUIRED, whose resolution opens the
 * system's add-account screen.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	private final Context context;
	private Account account = null;

	public GoogleApiClient(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	public ConnectionResult blockingConnect()
	{
		final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		account = accounts.length > 0 ? accounts[0] : null;
		if (null != account)
			return new ConnectionResult(ConnectionResult.SUCCESS, null);
		final Intent add = new Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.google"});
		return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, add);
	}

	public void disconnect()
	{
		account = null;
	}

	public boolean isConnected()
	{
		return null != account;
	}

	/** The connected account, or null. */
	public Account getAccount()
	{
		return account;
	}
}
