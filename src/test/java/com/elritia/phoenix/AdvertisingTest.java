/*
 * Robolectric tests that start the game through the host harness and check the engine calls it
 * records. They cover four things: the advertising id reaches the engine only when Play Services
 * is installed and ad tracking is not limited; a back press reaches the engine one frame later;
 * and a registered ad provider gets the lifecycle events and may swallow the back press. Each test
 * starts with an 800 by 480 surface. await waits for calls that arrive from another thread.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.elritia.phoenix.ads.Provider;

import host.Engine;
import host.PhoenixStart;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest
{
	/**
	 * Secure settings written through this resolver hold the advertising id and the limit flag
	 * that the game reads when it starts.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private static PhoenixActivity start()
	{
		PhoenixActivity activity = PhoenixStart.launch(null);
		PhoenixStart.surface(800, 480);
		return activity;
	}

	/**
	 * Installing a package named com.google.android.gms in the shadow package manager makes Play
	 * Services look present.
	 */
	private static void playServices()
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	// the id is read on a background thread that posts to the main looper
	private static Engine.Call await(String name) throws InterruptedException
	{
		// At most 500 rounds of 10 ms, about five seconds; if the call never came, get(0) on the
		// empty list throws and fails the test.
		for (int i = 0; i < 500 && Engine.calls(name).isEmpty(); i++)
		{
			// Idling runs whatever the background thread has posted to the main looper so far.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return Engine.calls(name).get(0);
	}

	@Test
	public void advertisingIdIsSent() throws Exception
	{
		playServices();
		Settings.Secure.putString(resolver, "advertising_id", "ad-1");
		start();
		assertEquals(Arrays.asList("ad-1"), await("DCPlatform.nativeEnableAdvertisingID").args);
	}

	@Test
	public void advertisingIdIsWithheld() throws Exception
	{
		// First start without Play Services: the id is withheld even though one is set.
		Settings.Secure.putString(resolver, "advertising_id", "ad-1");
		start();
		await("DCPlatform.nativeDisableAdvertisingID");
		playServices();
		// Second start has Play Services, but limit_ad_tracking is 1, which must also withhold the
		// id; the last check shows neither start sent it.
		Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
		start();
		await("DCPlatform.nativeDisableAdvertisingID");
		assertTrue(Engine.calls("DCPlatform.nativeEnableAdvertisingID").isEmpty());
	}

	@Test
	public void backReachesEngineOnNextFrame()
	{
		// The press is only queued here, so no engine call exists until a frame runs.
		start().onBackPressed();
		assertTrue(Engine.calls("DCCore.nativeBackPressed").isEmpty());
		PhoenixStart.frames(1);
		assertEquals(1, Engine.calls("DCCore.nativeBackPressed").size());
	}

	@Test
	public void providerGetsLifecycleAndMayConsumeBack()
	{
		PhoenixActivity activity = start();
		List<String> seen = new ArrayList<String>();
		boolean[] consume = { false };
		// A dynamic proxy records every Provider call by method name and answers backPressed with
		// consume[0]; the other methods are void, so returning null is fine.
		DCCore.getInstance().getDMAdvertising().registerProvider((Provider)Proxy.newProxyInstance(Provider.class.getClassLoader(), new Class<?>[] { Provider.class }, (proxy, method, args) ->
		{
			seen.add(method.getName());
			return method.getName().equals("backPressed") ? consume[0] : null;
		}));
		// This gives the first four entries pause, stop, start, resume; restarting the activity is
		// what produces start.
		PhoenixStart.controller.pause().stop().restart().resume();
		PhoenixStart.frames(1);
		activity.onBackPressed();
		// Per the expected list, each frame asks the provider about a pending press before calling
		// its update.
		PhoenixStart.frames(1);
		assertEquals(1, Engine.calls("DCCore.nativeBackPressed").size());
		consume[0] = true;
		// Now the provider consumes the press, so the engine count stays at one.
		activity.onBackPressed();
		PhoenixStart.frames(1);
		assertEquals(1, Engine.calls("DCCore.nativeBackPressed").size());
		PhoenixStart.controller.pause().stop().destroy();
		assertEquals(Arrays.asList("pause", "stop", "start", "resume", "update", "backPressed", "update", "backPressed", "update", "pause", "stop", "destroy"), seen);
	}
}
