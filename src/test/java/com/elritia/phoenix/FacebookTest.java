/*
 * Robolectric tests of FacebookManager using accounts of type com.facebook.auth.login in the
 * shadow account manager. They cover sign-in reporting the user and friends to the engine,
 * invites, sharing through a web dialog or the installed katana app, and a failed profile image
 * fetch. args asserts a FacebookManager native ran exactly once and returns its arguments; started
 * pops the next started activity.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.widget.WebDialog;

import host.Engine;
import host.PhoenixStart;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static List<Object> args(String name)
	{
		List<Engine.Call> calls = Engine.calls("FacebookManager." + name);
		assertEquals(name, 1, calls.size());
		return calls.get(0).args;
	}

	private static Intent started()
	{
		return shadowOf(PhoenixStart.controller.get()).getNextStartedActivity();
	}

	/**
	 * Of the two accounts, the first becomes the user and the second the one friend; two frames
	 * let the results reach the engine.
	 */
	private FacebookManager signIn()
	{
		for (String name : new String[] {"me@example.com", "friend@example.com"})
			shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.facebook.auth.login"));
		PhoenixStart.launch(null);
		PhoenixStart.surface(800, 480);
		FacebookManager facebook = FacebookManager.getInstance();
		facebook.signIn();
		PhoenixStart.frames(2);
		return facebook;
	}

	@Test
	public void signInGetsMeAndFriends()
	{
		FacebookManager facebook = signIn();
		assertTrue(facebook.isSignedIn());
		assertEquals(Arrays.asList("me@example.com", facebook.getCurrentUserID()), args("nativeProcessMe"));
		// The friends call carries a list of names followed by a list of ids.
		List<Object> friends = args("nativeProcessFriendsList");
		assertEquals(Arrays.asList("friend@example.com"), friends.get(0));
		List<?> ids = (List<?>)friends.get(1);
		assertEquals(1, ids.size());
		assertNotNull(ids.get(0));
		// The friend's id is set and differs from the user's own.
		assertNotEquals(facebook.getCurrentUserID(), ids.get(0));
	}

	@Test
	public void inviteAndShare()
	{
		FacebookManager facebook = signIn();
		List<?> friendIds = (List<?>)args("nativeProcessFriendsList").get(1);
		facebook.invite("Join", "data");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PhoenixStart.frames(2);
		assertEquals(Arrays.asList(friendIds), args("nativeProcessInviteList"));

		// Without the Facebook app installed, sharing starts no activity and shows a WebDialog
		// instead.
		facebook.sharePost("Title", "http://example.com", "Caption", null, null);
		assertNull(started());
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Once com.facebook.katana is installed, sharing starts an intent aimed at it, carrying
		// the link extra.
		PackageInfo katana = new PackageInfo();
		katana.packageName = "com.facebook.katana";
		shadowOf(app.getPackageManager()).installPackage(katana);
		facebook.sharePost("Title", "http://example.com", "Caption", null, null);
		Intent share = started();
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals("http://example.com", share.getStringExtra("link"));

		// A screenshot must exist first; shareScreenshot then puts its absolute path in the photos
		// list.
		DCCore.getInstance().setScreenshotParameters(400, 0.8f);
		DCCore.getInstance().takeScreenshot();
		String file = ((PhoenixActivity)PhoenixStart.controller.get()).getScreenshot().getAbsolutePath();
		facebook.shareScreenshot("data");
		share = started();
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals(Arrays.asList(file), share.getStringArrayListExtra("photos"));
	}

	@Test
	public void profileImageFetchFailureIsReported() throws Exception
	{
		// Binding port 0 picks a free port, and closing it leaves one nothing listens on; pointing
		// the https proxy there makes every fetch fail to connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(port));
		try
		{
			FacebookManager facebook = signIn();
			int id = facebook.requestProfileImage("42", 64, 64);
			// Up to 100 rounds of one frame and 50 ms, as the failure arrives asynchronously.
			for (int i = 0; i < 100 && Engine.calls("FacebookManager.nativeProcessImageRequest").isEmpty(); i++)
			{
				PhoenixStart.frames(1);
				Thread.sleep(50);
			}
			// The failure reports the user id and the returned request id, followed by null, 0 and
			// 0.
			assertEquals(Arrays.asList("42", id, null, 0, 0), args("nativeProcessImageRequest"));
		}
		finally
		{
			// The proxy settings are system-wide, so they are cleared for the tests that follow.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}
}
