/*
 * Runs the app at 800 x 480 for three frames and checks the recorded start-up calls. It also
 * checks the IsAppAlive preference, which is true while the app is resumed and false after a
 * pause.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;

import android.content.Context;

import host.Engine;
import host.PhoenixStart;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private static void run()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(800, 480);
		PhoenixStart.frames(3);
	}

	private static boolean alive()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean("IsAppAlive", false);
	}

	private static int crashFlags()
	{
		return Engine.calls("DCApp.nativeSetAppAbnormalTerminateFlag").size();
	}

	@Test
	public void start()
	{
		run();
		assertEquals(Arrays.asList(800, 480), Engine.calls("DCCore.nativeStart").get(0).args);
		assertNotNull(DCCore.getInstance().getDMNotifications());
		assertEquals(1, Engine.calls("DMNotifications.nativeInit").size());
		assertNotNull(DDStoreGoogle.getInstance());
		assertNotNull(ExpansionManager.getInstance());
		assertEquals(3, Engine.calls("DCCore.nativeUpdate").size());
		assertEquals(0, crashFlags());
	}

	@Test
	public void aliveFlagTellsAnUnpausedRun()
	{
		run();
		assertTrue(alive());
		PhoenixStart.controller.pause();
		assertFalse(alive());
		PhoenixStart.controller.resume();
		assertTrue(alive());
		PhoenixStart.controller.pause();
		run();
		assertEquals(0, crashFlags());
		// A run started while the flag is still set, after a run that was never paused, is
		// reported to the engine once as an abnormal termination.
		run();
		assertEquals(Arrays.asList(true), Engine.calls("DCApp.nativeSetAppAbnormalTerminateFlag").get(0).args);
		assertEquals(1, crashFlags());
	}
}
