// Stand-in for the Facebook Android SDK 3.x: app activation is recorded on the device (no server).
package com.facebook;

import android.content.Context;

public class AppEventsLogger
{
	public static void activateApp(Context context)
	{
		context.getSharedPreferences("com.facebook.AppEventsLogger", Context.MODE_PRIVATE).edit()
				.putLong("lastActivateApp", System.currentTimeMillis()).apply();
	}
}
