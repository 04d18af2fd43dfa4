/*
 * Checks local notifications and push registration through DMNotifications and
 * GoogleRemoteNotifications. An alarm is rung by taking it from the alarm manager shadow,
 * advancing the main looper clock to its time and sending its PendingIntent. Shown notifications
 * are read from the notification manager shadow by identifier with id 0. Handovers are read from
 * recorded engine calls as identifier, user data text and its length. One long test walks through
 * playing, background, tapped, missed-while-off and cancelled cases, each state carrying into the
 * next.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import host.Engine;
import host.PhoenixStart;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	/**
	 * The prefix of the extras the alarm intents carry, such as identifier and userdata.
	 */
	static final String KEY = "com.elritia.phoenix.DMNotifications.";
	static final String RECEIVED = "DMNotifications.nativeReceiveLocalNotification";
	static final String REGISTERED = "GoogleRemoteNotifications.nativeProcessRegistrationID";
	static final String SENDER = "com.elritia.phoenix.GoogleRemoteNotifications.SenderID";

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
	final NotificationManager notes = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);

	static DMNotifications start(Intent intent)
	{
		PhoenixStart.launch(intent);
		PhoenixStart.surface(PhoenixStart.WIDTH, PhoenixStart.HEIGHT);
		return DCCore.getInstance().getDMNotifications();
	}

	static List<List<Object>> received()
	{
		List<List<Object>> result = new java.util.ArrayList<List<Object>>();
		for (Engine.Call call : Engine.calls(RECEIVED))
			result.add(call.args);
		return result;
	}

	void ring() throws Exception
	{
		// getNextScheduledAlarm removes the alarm it returns, unlike peekNextScheduledAlarm, so
		// each ring consumes one. The clock moves by its trigger time minus now, for example 60 s
		// for a 60 s delay.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - ShadowSystem.currentTimeMillis()));
		alarm.operation.send();
		// Sending only queues the broadcast; idling runs its receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// with Play services, Play Games shows no error notification beside the game's own
	void playServices()
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Installing a package of that name is enough for the shadow package manager to report it
		// present.
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	@Test
	public void localNotifications() throws Exception
	{
		playServices();
		DMNotifications dm = start(null);
		long now = ShadowSystem.currentTimeMillis();
		dm.showNotificationDelayed("a", 60, "Body", "data".getBytes());
		// The delay is in seconds: 60 becomes 60000 ms ahead.
		assertEquals(now + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
		assertTrue(new File(app.getFilesDir(), "pending.not").exists());
		ring();
		// While the game is in front, a rung alarm goes straight to the engine and shows no
		// notification.
		assertEquals(Arrays.asList(Arrays.asList("a", "data", 4)), received());
		assertEquals(0, shadowOf(notes).size());
		// an alarm that rang while playing is not handed over again at the next start
		dm = start(null);
		assertTrue(received().isEmpty());

		// two rung while away are both shown, and a tap on each hands over its own
		dm.showNotificationDelayed("b", 60, "Body", "b".getBytes());
		dm.showNotificationDelayed("c", 120, "Chat", "c".getBytes());
		// In the background, both rings show notifications titled with the app name and the body
		// text, and nothing is handed over until a tap.
		PhoenixStart.controller.pause().stop();
		ring();
		ring();
		Notification shown = shadowOf(notes).getNotification("b", 0);
		assertEquals("Phoenix", shadowOf(shown).getContentTitle());
		assertEquals("Body", shadowOf(shown).getContentText());
		assertTrue(received().isEmpty());
		// a tap while the game waits reaches the running game (singleTop) through onNewIntent
		shadowOf(notes).getNotification("c", 0).contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(tapped.getComponent(), 0).launchMode);
		PhoenixStart.controller.newIntent(tapped).restart().start().resume();
		// The tap hands over "c" with its data and removes its notification, leaving "b" shown.
		assertEquals(Arrays.asList(Arrays.asList("c", "c", 1)), received());
		assertNull(shadowOf(notes).getNotification("c", 0));
		PhoenixStart.controller.pause().stop();
		shown.contentIntent.send();
		PhoenixStart.controller.newIntent(shadowOf(app).getNextStartedActivity()).restart().start().resume();
		assertEquals(Arrays.asList(Arrays.asList("c", "c", 1), Arrays.asList("b", "b", 1)), received());
		assertEquals(0, shadowOf(notes).size());

		// each has its own alarm: cancelling one leaves the others
		long at = ShadowSystem.currentTimeMillis();
		dm.showNotificationDelayed("x", 30, "Gone", null);
		dm.showNotificationDelayed("m", 60, null, "missed".getBytes());
		dm.showNotificationDelayed("f", 3600, "Later", "later".getBytes());
		dm.cancelNotification("x");
		// a reboot clears the alarms (taken here); the next start restores them from pending.not
		ShadowAlarmManager.ScheduledAlarm m = alarms.getNextScheduledAlarm(), f = alarms.getNextScheduledAlarm();
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(at + 60000, m.triggerAtTime);
		assertEquals("missed", new String(shadowOf(m.operation).getSavedIntent().getByteArrayExtra(KEY + "userdata")));
		long later = f.triggerAtTime;
		assertEquals(at + 3600000, later);
		assertEquals("later", new String(shadowOf(f.operation).getSavedIntent().getByteArrayExtra(KEY + "userdata")));
		// Two minutes pass the 60 s trigger of "m" but not the one-hour trigger of "f".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		start(null);
		// At start, the missed "m" is handed over directly even though its body was null. "f" is
		// scheduled again at its original time with its identifier.
		assertEquals(Arrays.asList(Arrays.asList("m", "missed", 6)), received());
		assertEquals(later, alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals("f", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra(KEY + "identifier"));

		// rung while paused and tapped at a cold start: handed over once
		PhoenixStart.controller.pause();
		ring();
		Intent tap = shadowOf(shadowOf(notes).getNotification("f", 0).contentIntent).getSavedIntent();
		// A cold start with the tap intent, then pause and resume, hands "f" over exactly once and
		// leaves no alarm.
		start(tap);
		PhoenixStart.controller.pause().resume();
		assertEquals(Arrays.asList(Arrays.asList("f", "later", 5)), received());
		assertNull(alarms.peekNextScheduledAlarm());
		dm = start(null);
		assertTrue(received().isEmpty());

		// cancelling all takes down shown notifications and alarms alike
		dm.showNotificationDelayed("s", 60, "Sale", null);
		dm.showNotificationDelayed("g", 120, "Chat", null);
		dm.showNotificationDelayed("p", 180, "Pending", null);
		PhoenixStart.controller.pause();
		ring();
		ring();
		// Two shown notifications and one pending alarm are all removed.
		dm.cancelAllNotifications();
		assertEquals(0, shadowOf(notes).size());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	String register(String sender) throws Exception
	{
		meta().putString(SENDER, sender);
		start(null);
		PhoenixStart.frames(1);
		// registration runs on AsyncTask's serial executor: once this runs after it, its id is set
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Up to 100 rounds of one frame and 50 ms each. The loop stops once the latch task has
		// run, which follows the registration task on the same executor, or once an id has reached
		// the engine.
		for (int i = 0; i < 100 && done.getCount() > 0 && Engine.calls(REGISTERED).isEmpty(); i++)
		{
			PhoenixStart.frames(1);
			Thread.sleep(50);
		}
		// Two more frames let an id already obtained be passed to the engine.
		PhoenixStart.frames(2);
		List<Engine.Call> calls = Engine.calls(REGISTERED);
		assertTrue(calls.size() <= 1);
		return calls.isEmpty() ? null : (String)calls.get(0).args.get(0);
	}

	Bundle meta()
	{
		// Changes to this bundle are what the next start reads as meta-data, which register relies
		// on.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	@Test
	public void pushRegistration() throws Exception
	{
		playServices();
		String sender = meta().getString(SENDER);
		try
		{
			// An empty sender id yields no registration.
			assertNull(register(""));
			String id = register(sender);
			assertNotNull(id);
			SharedPreferences prefs = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			assertEquals(id, prefs.getString("GCMRegistrationID", null));
			assertEquals(1, prefs.getInt("CurrentVersionCode", 0));
			// the next start takes the stored id, whatever the sender id
			assertEquals(id, register(""));
		}
		finally
		{
			// The original sender is put back even when an assertion fails.
			meta().putString(SENDER, sender);
		}
	}
}
