/*
 * Robolectric tests of the main expansion file check. mainObb sets version code 7 in the
 * meta-data, so the expected file is main.7.<package>.obb under Android/obb/<package> on external
 * storage; it optionally creates that file and runs three frames. A present file is registered as
 * a pack and frames reach nativeUpdate. A missing one sends every frame to nativeUpdateDownload
 * instead.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;

import host.Engine;
import host.PhoenixStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest
{
	private static String mainObb(boolean present) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		Bundle md = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData;
		md.putInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 7);
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.7." + pkg + ".obb");
		if (present)
			assertTrue(obb.getParentFile().mkdirs() && obb.createNewFile());
		PhoenixStart.launch(null);
		PhoenixStart.surface(800, 480);
		PhoenixStart.frames(3);
		return obb.getPath();
	}

	@Test
	public void presentFileIsRegistered() throws Exception
	{
		String path = mainObb(true);
		// The pack's second argument is false here.
		assertTrue(Engine.record.toString().contains("DCFile.nativeRegisterPackFile(" + path + ", false)"));
		assertEquals(3, Engine.calls("DCCore.nativeUpdate").size());
		assertTrue(Engine.calls("DCCoreGoogle.nativeUpdateDownload").isEmpty());
	}

	@Test
	public void missingFileHoldsTheGame() throws Exception
	{
		mainObb(false);
		assertEquals(3, Engine.calls("DCCoreGoogle.nativeUpdateDownload").size());
		for (Engine.Call call : Engine.calls("DCCoreGoogle.nativeUpdateDownload"))
			assertEquals(15, call.args.get(0));
		assertTrue(Engine.calls("DCCore.nativeUpdate").isEmpty());
	}
}
