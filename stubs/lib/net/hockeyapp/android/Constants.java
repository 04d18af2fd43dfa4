/*
 * Stand-in for the HockeyApp SDK's Constants: where crash reports are kept.
 */
package net.hockeyapp.android;

import android.content.Context;

public class Constants
{
	public static String FILES_PATH = null;

	public static void loadFromContext(Context context)
	{
		FILES_PATH = context.getFilesDir().getAbsolutePath();
	}
}
