/*
 * Robolectric tests of facts the platform hands the engine: asset, storage and pack paths, a
 * device id kept across starts, locale codes, URLs opened by intent, app name and versions, and
 * reachability from the connectivity manager. started launches with a 1280 by 720 surface and
 * returns DCPlatform.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import host.Engine;
import host.PhoenixStart;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FactsTest
{
	private static String c(String name)
	{
		return Engine.calls(name).toString();
	}

	private static DCPlatform started()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(1280, 720);
		return DCCore.getInstance().getDCPlatform();
	}

	@Test
	public void filesPathsPacksAndAssetList()
	{
		started();
		ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		// The asset path is the package's sourceDir; the storage path is dataDir/save, and that
		// directory is created.
		assertEquals("[DCFile.nativeSetAssetPath(" + info.sourceDir + ")]", c("DCFile.nativeSetAssetPath"));
		assertEquals("[DCFile.nativeSetStoragePath(" + info.dataDir + "/save)]", c("DCFile.nativeSetStoragePath"));
		assertTrue(new File(info.dataDir, "save").isDirectory());
		String packs = "";
		for (Engine.Call call : Engine.record)
			if (call.name.contains("PackFile"))
				packs += call + " ";
		// once when DCFile is made, once more when the expansion files are found complete
		assertEquals("DCFile.nativeUnregisterPackFiles() DCFile.nativeRegisterPackFile(packres-android_core.png, true) "
			+ "DCFile.nativeUnregisterPackFiles() DCFile.nativeRegisterPackFile(packres-android_core.png, true) ", packs);
		// Clearing the record leaves only the calls that listAssetFiles makes.
		Engine.reset();
		DCCore.getInstance().getDCFile().listAssetFiles(7);
		String files = Engine.record.toString();
		// The 7 is passed through to every added file; entries under images/ are listed, but the
		// images directory itself is not.
		assertTrue(files, files.contains("DCFile.nativeAddFile(7, packres-android_core.png)") && files.contains("(7, images/"));
		assertFalse(files.contains("(7, images)"));
	}

	@Test
	public void platformFactsAndUrls()
	{
		started();
		// The third nativeInit argument is a UUID string; it survives a round trip through
		// UUID.fromString unchanged.
		String id = (String)Engine.calls("DCPlatform.nativeInit").get(0).args.get(2);
		assertEquals(id, UUID.fromString(id).toString());
		DCPlatform platform = started();
		// A second start sends the same id, so the id is kept rather than made anew.
		assertEquals(id, Engine.calls("DCPlatform.nativeInit").get(0).args.get(2));
		Locale.setDefault(Locale.CANADA_FRENCH);
		assertEquals("CA", platform.getCountryCode());
		assertEquals("fr", platform.getLanguageCode());
		platform.gotoURL("example.com/x");
		platform.gotoURL("https://example.com/y");
		platform.gotoURL("mailto:a@example.com");
		// Started intents are popped newest first, hence the reversed order.
		for (String url : new String[] { "mailto:a@example.com", "https://example.com/y", "http://example.com/x" })
		{
			Intent intent = shadowOf(PhoenixStart.controller.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
	}

	@Test
	public void appNameVersionsAndFirstVersionKept()
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The full name comes from AppNameFull meta-data, while nativeInit still receives the
		// short name Phoenix.
		info.applicationInfo.metaData.putString("com.elritia.phoenix.AppNameFull", "Phoenix Deluxe");
		started();
		assertEquals("[DCApp.nativeInit(Phoenix, 1.0, 1.0, com.elritia.phoenix)]", c("DCApp.nativeInit"));
		assertEquals("Phoenix Deluxe", DCCore.getInstance().getDCApp().getAppFullName());
		// After the change, nativeInit's second argument follows the new versionName while the
		// third stays 1.0, the version of the first start.
		info.versionName = "2.0";
		started();
		assertEquals("[DCApp.nativeInit(Phoenix, 2.0, 1.0, com.elritia.phoenix)]", c("DCApp.nativeInit"));
	}

	/**
	 * Builds a NetworkInfo of the given type, connected or disconnected, with the given
	 * availability.
	 */
	private static NetworkInfo net(int type, boolean up, boolean available)
	{
		return ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, available,
			up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void reachabilityFollowsNetwork()
	{
		started();
		DCReachability reach = DCCore.getInstance().getDCReachability();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// With no active network and no wifi info, neither check passes.
		cm.setActiveNetworkInfo(null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(reach.isReachable() || reach.isReachableViaWifi());
		// A connected mobile network counts as reachable but not as wifi.
		cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_MOBILE, true, true));
		assertTrue(reach.isReachable());
		assertFalse(reach.isReachableViaWifi());
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, true, true));
		assertTrue(reach.isReachableViaWifi());
		// A disconnected active network is unreachable, and wifi that is connected but not
		// available does not count.
		cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_MOBILE, false, true));
		assertFalse(reach.isReachable());
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, true, false));
		assertFalse(reach.isReachableViaWifi());
	}
}
