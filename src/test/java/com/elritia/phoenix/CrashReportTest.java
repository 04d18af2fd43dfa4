/*
 * Robolectric tests that a crash from an earlier run is reported only on the next start, whether
 * it left a .stacktrace file in the files directory or a crashOnLastRun preference.
 * startAndCheckFlags starts the game, runs one frame, expects count calls of
 * nativeSetAppAbnormalTerminateFlag, and then pauses.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import host.Engine;
import host.PhoenixStart;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static void startAndCheckFlags(int count)
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(800, 480);
		PhoenixStart.frames(1);
		// Every call must pass true; a count of 0 means the flag is not sent at all.
		for (Engine.Call call : Engine.calls("DCApp.nativeSetAppAbnormalTerminateFlag"))
			assertEquals(Arrays.asList(true), call.args);
		assertEquals(count, Engine.calls("DCApp.nativeSetAppAbnormalTerminateFlag").size());
		PhoenixStart.controller.pause();
	}

	@Test
	public void stackTraceOfEarlierRunIsReported() throws Exception
	{
		File trace = new File(app.getFilesDir(), "earlier.stacktrace");
		assertTrue(trace.createNewFile());
		startAndCheckFlags(1);
		// the crash manager asks the player whether to send the report; declining removes it
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(trace.exists());
		// With the trace file removed, the second start reports nothing.
		startAndCheckFlags(0);
	}

	@Test
	public void crashOnLastRunIsReportedOnce()
	{
		SharedPreferences prefs = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("crashOnLastRun", true).commit();
		startAndCheckFlags(1);
		// The preference is removed once read, so the second start sends no flag.
		assertFalse(prefs.contains("crashOnLastRun"));
		startAndCheckFlags(0);
	}
}
