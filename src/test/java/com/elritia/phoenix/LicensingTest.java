/*
 * Reads licensing outcomes through DCHttpManager.requestConnect, after a plain start and over five
 * rounds that feed NOT_LICENSED to the licensing object's a methods.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;

import host.Engine;
import host.PhoenixStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest
{
	@Test
	public void startedAppIsRefused()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(800, 480);
		PhoenixStart.frames(3);
		assertEquals(DCLicensing.LicenseState.INVALID_PUBLIC_KEY - 1, DCHttpManager.requestConnect());
	}

	@Test
	public void fifthRefusalIsFinal()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(800, 480);
		DCLicensingGoogle licensing = (DCLicensingGoogle)DCCore.getInstance().getDCLicensing();
		for (int i = 1; i <= 5; i++)
		{
			licensing.a(4);
			licensing.a(com.a.a.u.f.NOT_LICENSED, 0);
			// The expected value is 2 before the fifth refusal and 1 from it on; after a frame it
			// is 6, then stays 1. Each round makes one nativePlip call.
			assertEquals(i < 5 ? 2 : 1, DCHttpManager.requestConnect());
			// an asked-for check finds no checker and ends as an invalid key
			PhoenixStart.frames(1);
			assertEquals(i < 5 ? 6 : 1, DCHttpManager.requestConnect());
		}
		assertEquals(5, Engine.calls("DCLicensing.nativePlip").size());
	}
}
