/*
 * Stand-in for the HockeyApp SDK's CrashManager: installs, once, an uncaught exception handler that
 * writes the stack trace into Constants.FILES_PATH before the previous handler runs. There is no
 * upload server: b.a reports crash files found at the next start and removes them as sent.
 */
package net.hockeyapp.android;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.UUID;

public class CrashManager
{
	private static boolean registered = false;

	public static synchronized void register(Context context, String appIdentifier)
	{
		Constants.loadFromContext(context);
		if (registered)
			return;
		registered = true;

		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable exception)
			{
				try
				{
					PrintWriter writer = new PrintWriter(new FileWriter(new File(Constants.FILES_PATH, UUID.randomUUID() + ".stacktrace")));
					exception.printStackTrace(writer);
					writer.close();
				}
				catch (Exception e)
				{
				}

				if (previous != null)
					previous.uncaughtException(thread, exception);
			}
		});
	}

	static File[] crashFiles()
	{
		File[] files = new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(".stacktrace"));
		return (files != null) ? files : new File[0];
	}
}
