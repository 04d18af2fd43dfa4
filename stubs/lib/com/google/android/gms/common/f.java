// Stand-in for Play services' obfuscated availability helper (f).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class f
{
	/** a: isGooglePlayServicesAvailable */
	public static int a(final Context context)
	{
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}

	/** b: shows the player a dialog with the availability error (on the UI thread) */
	public static void b(final int code, final Activity activity)
	{
		if (null == activity)
			return;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(activity)
					.setMessage("Google Play services is not available (error " + code + ").")
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		});
	}
}
