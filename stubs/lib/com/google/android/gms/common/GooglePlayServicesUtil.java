/*
 * Stand-in for Play services' availability check: available when the Play services package is
 * installed; an error is shown to the player as a notification.
 */
package com.google.android.gms.common;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

public final class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(final Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static void showErrorNotification(final int errorCode, final Context context)
	{
		if (null == context)
			return;
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(android.R.drawable.stat_notify_error)
			.setContentTitle("Google Play services")
			.setContentText("Google Play services is not available (error " + errorCode + ").");
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("GooglePlayServicesUtil", errorCode, builder.build());
	}
}
