/*
 * Stand-in for the HockeyApp SDK's obfuscated crash manager entry (b.a: register with a listener):
 * registers like CrashManager.register and, when an earlier run left crash files, tells the
 * listener (c.a: crashes found) and removes them as sent.
 */
package net.hockeyapp.android;

import android.content.Context;

import java.io.File;

public class b
{
	/** register(context, appIdentifier, listener) */
	public static void a(Context context, String appIdentifier, c listener)
	{
		CrashManager.register(context, appIdentifier);

		File[] files = CrashManager.crashFiles();
		if (files.length > 0)
		{
			if (listener != null)
				listener.a();
			for (File file : files)
				file.delete();
		}
	}
}
