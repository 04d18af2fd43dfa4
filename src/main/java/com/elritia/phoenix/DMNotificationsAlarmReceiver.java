package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms DMNotifications schedules and shows their notification through the running
 * game's DMNotifications (an active game gets it straight in native code), or else, after loading
 * the engine, through a new one.
 */
public class DMNotificationsAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!"com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY".equals(intent.getAction()))
			return;

		DCCore core = DCCore.getInstance();
		DMNotifications notifications = (core != null) ? core.getDMNotifications() : null;
		if (notifications == null)
		{
			// no running game in this process: load the engine first, as the new one's restore
			// hands due notifications to native code
			PhoenixLoader.doLoad();
			notifications = new DMNotifications(context);
		}

		// once its alarm has rung the notification is no longer pending, so no later start hands it over again
		final String identifier = intent.getStringExtra("com.elritia.phoenix.DMNotifications.identifier");
		notifications.cancelNotification(identifier);
		notifications.showNotificationNow(identifier,
										  intent.getStringExtra("com.elritia.phoenix.DMNotifications.body"),
										  intent.getByteArrayExtra("com.elritia.phoenix.DMNotifications.userdata"),
										  false);
	}
}
