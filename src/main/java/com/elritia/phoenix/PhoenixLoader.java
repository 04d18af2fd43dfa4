package com.elritia.phoenix;

import android.app.Activity;
import android.os.Bundle;

/**
 * Invoked by reflection from PhoenixActivity.onCreate before DCCore.createInstance, and by
 * DMNotificationsAlarmReceiver when no game runs: loads the engine's native library and makes
 * DCCore create the Google platform core.
 */
public final class PhoenixLoader
{
	public static void doLoad()
	{
		System.loadLibrary("phoenix");

		DCCore.setFactory(new DCCore.CoreFactory()
		{
			@Override
			public DCCore create(Activity activity, Bundle savedInstanceState)
			{
				return new DCCoreGoogle(activity, savedInstanceState);
			}
		});
	}
}
