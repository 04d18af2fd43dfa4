/*
 * Robolectric tests of Google Play Games scoring through DMSocialServices: sign-in with a
 * com.google account, the add-account resolution under request 9001 when none exists, and reports
 * of missing Play Services. playServices installs or removes com.google.android.gms; start
 * launches, runs one frame and returns the service.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import host.Engine;
import host.PhoenixStart;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GamesTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private void playServices(boolean on)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		if (on)
			shadowOf(app.getPackageManager()).installPackage(info);
		else
			shadowOf(app.getPackageManager()).removePackage(info.packageName);
	}

	private void account()
	{
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
	}

	private DMSocialServices start()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(800, 480);
		PhoenixStart.frames(1);
		return DCCore.getInstance().getDMSocialServices();
	}

	private static int signedIn()
	{
		return Engine.calls("DMSocialServices.nativeScoringSignedIn").size();
	}

	@Test
	public void signIn()
	{
		playServices(true);
		account();
		DMSocialServices social = start();
		// The sign-in reaches the engine only on the next frame.
		social.scoringSignIn(true);
		assertEquals(0, signedIn());
		PhoenixStart.frames(1);
		assertEquals(1, signedIn());
		assertTrue(social.isScoringSignedIn());
		// The player id is stored in Preferences under GameServices_LastID and equals the current
		// one; the toast names the account.
		String id = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("GameServices_LastID", "");
		assertFalse(id.isEmpty());
		assertEquals(social.getScoringCurrentPlayerID(), id);
		assertEquals("Signed in as ann@example.com", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noAccountStartsTheResolution()
	{
		playServices(true);
		DMSocialServices social = start();
		ShadowActivity activity = shadowOf(PhoenixStart.controller.get());
		// The cancelled round must end signed out; the round after adding an account must end
		// signed in.
		for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK})
		{
			social.scoringSignIn(true);
			ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
			assertEquals(9001, started.requestCode);
			assertEquals(Settings.ACTION_ADD_ACCOUNT, started.intent.getAction());
			// While the resolution activity is open, the service reports that it is signing in.
			assertTrue(social.isScoringSigningIn());
			if (result == Activity.RESULT_OK)
				account();
			// Delivering the result ends the signing-in state at once.
			activity.receiveResult(started.intent, result, null);
			assertFalse(social.isScoringSigningIn());
			assertEquals(result == Activity.RESULT_OK, social.isScoringSignedIn());
		}
		PhoenixStart.frames(1);
		// Only the successful round tells the engine, once.
		assertEquals(1, signedIn());
	}

	@Test
	public void missingPlayServicesIsReportedOncePerChange()
	{
		playServices(false);
		PhoenixStart.launch(null);
		DMSocialServices social = DCCore.getInstance().getDMSocialServices();
		// The private pendingErrorReports list is read by reflection.
		List<?> reports = ReflectionHelpers.getField(DCCore.getInstance(), "pendingErrorReports");
		assertFalse(social.isScoringSupported());
		assertEquals(1, reports.size());
		// Resuming without a change adds no report; removing Play Services again after installing
		// it adds a second, so reports follow changes.
		PhoenixStart.controller.pause().resume();
		assertEquals(1, reports.size());
		playServices(true);
		PhoenixStart.controller.pause().resume();
		assertTrue(social.isScoringSupported());
		playServices(false);
		PhoenixStart.controller.pause().resume();
		assertFalse(social.isScoringSupported());
		assertEquals(2, reports.size());
	}
}
