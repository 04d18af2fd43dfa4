package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Local notifications class:
 * - uses the AlarmManager to schedule broadcasts to DMNotificationsAlarmReceiver at a certain time
 * - pending notifications are stored in a local file so they can be restored (or delivered if
 *   already missed) on the next start up
 * - notifications shown while the game is active are passed straight to the native code
 */
public class DMNotifications {
  private Map<String, StoredNotification> notifications = null;
  private Context mContext = null;
  private int smallIconId = 0;
  private int largeIconId = 0;
  private String mLaunchActivityClass = null;
  private String mPendingIdentifier = null;
  private byte[] mPendingUserData = null;
  private boolean mPendingRemote = false;
  private boolean mActive = false;
  
  /**
   * Constructs a DMNotifications object
   * @param ctx                   the application context that notifications are connected to.
   */
  public DMNotifications(final Context ctx) {
    mContext = ctx;
    notifications = new HashMap<String, StoredNotification>();
    final String packageName = mContext.getPackageName();
    final Resources resources = this.mContext.getResources();
    final PackageManager packageManager = ctx.getPackageManager();
    ApplicationInfo ai = null;
    if (packageManager != null) {
      try {
        ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      } catch (final Exception err) {
      }
    }
    // Without meta-data the launch activity class stays null and the icon ids stay 0, and stored
    // notifications are not restored.
    if (ai != null && ai.metaData != null) {
      mLaunchActivityClass = ai.metaData.getString("com.elritia.phoenix.DMNotifications.LaunchActivity");
      String smallIconName = ai.metaData.getString("com.elritia.phoenix.DMNotifications.SmallNotificationIcon");
      if (smallIconName == null) {
        // the default is (call it pretty-much magic): ic_notification as a drawable
        smallIconName = "ic_notification";
      }
      // getIdentifier returns 0 when no drawable has this name; a large icon id of 0 is skipped
      // when a notification is built.
      smallIconId = resources.getIdentifier(smallIconName, "drawable", packageName);
      String largeIconName = ai.metaData.getString("com.elritia.phoenix.DMNotifications.LargeNotificationIcon");
      if (largeIconName == null) {
        // the default is (call it pretty-much magic): ic_notification_large as a drawable
        largeIconName = "ic_notification_large";
      }
      largeIconId = resources.getIdentifier(largeIconName, "drawable", packageName);      
      restorePendingNotifications();
    }
  }
  
  /**
   * Processes any stored notifications that are now active or expired
   * @return                            void
   */  
  private void restorePendingNotifications() {
    // The map is reset first so that a failed read leaves it empty rather than null.
    this.notifications = new HashMap<String, StoredNotification>();
    try (final FileInputStream fis = mContext.openFileInput("pending.not");
         final ObjectInputStream is = new ObjectInputStream(fis)) {
      // The map loaded here replaces the empty one from above; if the file is missing or cannot be
      // read, the exception is swallowed and the map stays empty, or holds whatever was read
      // before the failure.
      this.notifications = (HashMap<String, StoredNotification>)is.readObject();
      final long now = System.currentTimeMillis();
      // iterate over a copy, as cancelling removes entries from the map
      for (final String identifier : new ArrayList<String>(this.notifications.keySet())) {
        final StoredNotification storedNotification = this.notifications.get(identifier);
        // An entry whose trigger time has passed while the app was not running is delivered
        // straight to native code and then removed, so it is never scheduled for a past time.
        if (storedNotification.triggerTime < now) {
          // it's already missed, so immediately notify then cancel
          if (storedNotification.userData != null) {
            nativeReceiveLocalNotification(identifier, storedNotification.userData, storedNotification.userData.length);
          } else {
            nativeReceiveLocalNotification(identifier, null, 0);
          }
          // cancelNotification removes the entry and saves the file on each pass, which is why the
          // loop walks a copy of the key set.
          this.cancelNotification(identifier);
        } else {
          // set it all up again
          this.showNotificationAtUnixTime(identifier, storedNotification.triggerTime, storedNotification.body, storedNotification.userData);
        }
      }
    } catch (final Exception err) {
    } 
  }
  
  /**
   * Constructs a DMNotifications object
   * @param ctx                         the application context that notifications are connected to.
   * @param action                      the action received (from Intent.getAction())
   * @param bundle                      the extras received (from Intent.getExtras())
   */  
  public DMNotifications(final Context ctx, final String action, final Bundle bundle) {
    // The stored notifications are restored and may be delivered to native code before nativeInit
    // is called below.
    this(ctx);
    processBundle(bundle, action);
    nativeInit();
  }
  
  private NotificationManager getNotificationManager() {
    return ((NotificationManager)(mContext.getSystemService(Context.NOTIFICATION_SERVICE)));
  }
  
  private AlarmManager getAlarmManager() {
    return ((AlarmManager)(mContext.getSystemService(Context.ALARM_SERVICE)));
  }
  
  /**
   * Cancels all notifications
   * @return                            void
   */
  public void cancelAllNotifications() {
    // Each pending entry's alarm is cancelled before the map is cleared; cancelAll takes down every
    // notification this app shows, pending or already rung.
    for (final String identifier : this.notifications.keySet()) {
      // cancel
      this.getAlarmManager().cancel(this.notifications.get(identifier).pendingIntent);
    }
    getNotificationManager().cancelAll();
    this.notifications.clear();
    savePendingNotifications();
  }
  
  /**
   * Cancels all notifications matching this identifier
   * @param identifier                  the notification identifier
   * @return                            void
   */
  public void cancelNotification(final String identifier) {
    if (this.notifications.containsKey(identifier)) {
      final StoredNotification storedNotification = this.notifications.get(identifier);
      if (storedNotification.pendingIntent != null) {
        getAlarmManager().cancel(storedNotification.pendingIntent);
      }
      this.notifications.remove(identifier);
    }
    // The shown notification is cancelled and the file is saved even when the identifier is not in
    // the map.
    getNotificationManager().cancel(identifier, 0);
    savePendingNotifications();
  }
  
  /**
   * Determines if the notification manager is active or not
   * @return                            boolean indicating whether the notification manager is active or not
   */
  public boolean isActive() {
    return mActive;
  }
  
  /**
   * Records the new intent that has been passed to the application (while running)
   * @param activity                    the activity being resumed (unused)
   * @param intent                      the Intent passed to the activity
   * @return                            void
   */
  public void newIntent(final Activity activity, final Intent intent) {
    if (intent != null) {
      final Bundle bundle = intent.getExtras();
      if (bundle != null) {       
        processBundle(bundle, intent.getAction());
      }
    }
  }
  
  /**
   * Pauses notifications
   * @param activity                    the activity being paused
   * @return                            void
   */
  public void pause(final Activity activity) {
    // While inactive, showNotificationNow posts a system notification instead of calling native
    // code.
    mActive = false;
  }
  
  /**
   * Processes the cached user data (from the NotificationManager startup) and calls the native code
   * required to notify the C++ code of the local/remote notification that launched the application.
   * @return                            void
   */
  public void processStartup() {
    // A notification that launched or resumed the app is passed to native code once, then cleared
    // so a later resume does not send it again.
    if (mPendingIdentifier != null) {
      if (this.mPendingUserData != null) {
        nativeReceiveLocalNotification(mPendingIdentifier, mPendingUserData, mPendingUserData.length);
      } else {
        nativeReceiveLocalNotification(mPendingIdentifier, null, 0);
      }
      mPendingIdentifier = null;
      mPendingUserData = null;
    }
  }
  
  /**
   * Processes the bundle and stores it locally, retrieving any necessary user data
   * @param bundle                      the Intent extras bundle to be processed
   * @param action                      the Intent action being processed
   * @return                            void
   */  
  private void processBundle(final Bundle bundle, final String action) {
    if (bundle != null) {
      this.mPendingIdentifier = bundle.getString("com.elritia.phoenix.DMNotifications.identifier");
      this.mPendingUserData = bundle.getByteArray("com.elritia.phoenix.DMNotifications.userdata");
      // The remote flag is stored here but never read in this class.
      this.mPendingRemote = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY".equals(action);
      // Opening from a notification removes it from the pending map and from the status bar; the
      // identifier may be null when the extras came from another source.
      this.cancelNotification(this.mPendingIdentifier);
    }
  }
  
  /**
   * Records the activity as running
   * @param activity                    the activity being resumed
   * @return                            void
   */
  public void resume(final Activity activity) {
    mActive = true;
    // The pending launch notification is delivered on resume, after mActive is set.
    processStartup();
  }
  
  /**
   * Stores a notification in the pending notifications list
   * @param identifier                  the notification identifier
   * @param triggerTime                 when the notification is to be triggered (millis since 1970)
   * @param body                        BODY for the notification
   * @param userData                    byte[] containing any array data
   * @param pendingIntent               the stored pending intent used by the alarm manager (for cancellation)
   * @return                            void
   */
  private void storeNotification(final String identifier, final long triggerTime, final String body, final byte[] userData, final PendingIntent pendingIntent) {
    final StoredNotification newPendingNotification = new StoredNotification();
    newPendingNotification.triggerTime = triggerTime;
    newPendingNotification.body = body;
    newPendingNotification.userData = userData;
    newPendingNotification.pendingIntent = pendingIntent;
    this.notifications.put(identifier, newPendingNotification);
    savePendingNotifications();
  }

  /**
   * Stores all the pending notifications locally for a later start up.
   * @return                            void
   */  
  private void savePendingNotifications() {
    try (final FileOutputStream fos = mContext.openFileOutput("pending.not", Context.MODE_PRIVATE);
         final ObjectOutputStream os  = new ObjectOutputStream(fos)) {
      os.writeObject(this.notifications);
    } catch (final Exception err) {
    }    
  }
  
  /**
   * @param identifier                  identifier for this notification
   * @param secondsSince2001            number of seconds from 2001 at which the notification should be shown
   * @param body                        BODY of the notification
   * @param userData                    byte[] containing any array data
   * @return                            void
   */
  public void showNotificationAtTime(final String identifier, final long secondsSince2001, final String body, final byte[] userData) {
    // 978307200 is the number of seconds between 1970 and 2001
    showNotificationAtUnixTime(identifier, 1000L * (978307200L + secondsSince2001), body, userData);
  }
  
  
  /**
   * @param identifier                   identifier for this notification
   * @param utcTimeMillis                number of milliseconds from 1970 at which the notification should be shown
   * @param body                         BODY of the notification
   * @param userData                     byte[] containing any array data
   * @return                             void
   */
  public void showNotificationAtUnixTime(final String identifier, final long utcTimeMillis, final String body, final byte[] userData) {
    final PendingIntent pendingIntent = getAlarmPendingIntent(identifier, body, userData);
    // set the alarm
    this.getAlarmManager().set(AlarmManager.RTC_WAKEUP, utcTimeMillis, pendingIntent);
    // keep the notification around in the getNotificationManager
    storeNotification(identifier, utcTimeMillis, body, userData, pendingIntent);
  }
  
  /**
   * Called to display a notification after a particular time delay
   * @param identifier                   identifier for this notification
   * @param delaySeconds                 the number of seconds from now that it should fire
   * @param body                         BODY of the notification
   * @param userData                     byte[] containing any array data
   * @return                             void
   */
  public void showNotificationDelayed(final String identifier, final long delaySeconds, final String body, final byte[] userData) {
    // The delay is in seconds; 60 sets the trigger one minute after now, in wall-clock
    // milliseconds.
    final long unixTimeMillisTrigger = System.currentTimeMillis() + 1000L * delaySeconds;
    final PendingIntent pendingIntent = getAlarmPendingIntent(identifier, body, userData);
    this.getAlarmManager().set(AlarmManager.RTC_WAKEUP, unixTimeMillisTrigger, pendingIntent);
    // keep the notification around in the getNotificationManager
    storeNotification(identifier, unixTimeMillisTrigger, body, userData, pendingIntent);
  }
  
  /**
   * Called to display a notification NOW (though the notification won't be shown if the game is actually running!)
   * @param identifier                   identifier for this notification
   * @param body                         BODY of the notification
   * @param userData                     byte[] containing any array data
   * @return                             void
   */
  public void showNotificationNow(final String identifier, final String body, final byte[] userData, final boolean remote) {
    // While the game is active the notification goes straight to native code, and the body is not
    // used.
    if (mActive) {
      // send it NOW
      if (userData != null) {
        nativeReceiveLocalNotification(identifier, userData, userData.length);
      } else {
        nativeReceiveLocalNotification(identifier, null, 0);
      }
    } else {
      NotificationCompat.Builder builder = getNotificationBuilder(identifier, body, userData, remote);
      getNotificationManager().notify(identifier, 0, builder.build());
    }
  }
  
  /**
   * Queries for information from app resources to create the notification builder
   */
  private NotificationCompat.Builder getNotificationBuilder(String identifier, String contentText, byte[] userData, boolean pendingRemote) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
    builder.setSmallIcon(this.smallIconId);
    // A large icon id of 0 means the drawable was not found, so no large icon is set.
    if (this.largeIconId != 0) {
      builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), largeIconId));
    }
    // set content title
    builder.setContentTitle(getAppName());
    // set content text
    builder.setContentText(contentText);
    // set ticker to content text
    builder.setTicker(contentText);
    // set content intent
    builder.setContentIntent(getImmediatePendingIntent(identifier, userData, pendingRemote));
    
    return builder;
  }
  
  
  /**
   * Retrieves the application name from the package label or the AppNameFull meta-data
   *
   * @return                            the String app name
   */
  private String getAppName() {
    String appNameFull = null;
    try {
      PackageManager pm = mContext.getPackageManager();
      
      if (pm != null) {
        ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        // The package label is the default title; the AppNameFull meta-data value replaces it when
        // present, and any failure leaves the title null.
        appNameFull = pm.getApplicationLabel(ai).toString();
        Bundle metaData = ai.metaData;
        if (metaData != null) {
          appNameFull = metaData.getString("com.elritia.phoenix.AppNameFull", appNameFull);
        }
      } else {
        appNameFull = null;
      }
      
    } catch (Exception err) {
      
    }
    
    return appNameFull;
  }
  
  /**
   * Triggers an immediate launching of the activity that re-sends the userData byte[] buffer to the
   * C++ code for processing
   * 
   * @param identifier            notification identifier
   * @param userData              byte[] containing any array data
   * @param pendingRemote         boolean indicating whether it was a remote (!) notification or not
   * @return                      new android.app.PendingIntent object
   */
  private PendingIntent getImmediatePendingIntent(final String identifier, final byte[] userData, final boolean pendingRemote) {
    PendingIntent pendingIntent = null;
    try {
      // Class.forName throws when the launch activity class is null or not found; the exception is
      // swallowed and the notification then has no content intent.
      final Class<?> clazz = Class.forName(this.mLaunchActivityClass);
      final Intent intent = new Intent(mContext, clazz);
      intent.setAction(pendingRemote ? "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY" : "com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY");
      if (identifier != null) {
        intent.putExtra("com.elritia.phoenix.DMNotifications.identifier", identifier);
      }
      if (userData != null) {
        intent.putExtra("com.elritia.phoenix.DMNotifications.userdata", userData);
      }
      // The request code comes from the identifier (0 when it is null), so each notification has
      // its own launch PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of one with the same
      // identifier.
      pendingIntent = PendingIntent.getActivity(mContext, Objects.hashCode(identifier), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    } catch (Exception err) {
    }
    return pendingIntent;
  }
  

  
  /**
   * Triggers the alarm (using its action type) that will trigger when the alarm actually goes off. The
   * PendingIntent contains an extra bundle that caches the body (BODY), the notification identifier and the
   * user data
   *
   * @param identifier            notification identifier
   * @param body                  BODY of the notification
   * @param userData              byte[] containing any array data
   * @return                      new android.app.PendingIntent object
   */
  private PendingIntent getAlarmPendingIntent(final String identifier, final String body, final byte[] userData) {
    // a pending NotificationReceiver
    final Intent intent = new Intent(mContext, DMNotificationsAlarmReceiver.class);
    intent.setAction("com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY");
    if (identifier != null) {
      intent.putExtra("com.elritia.phoenix.DMNotifications.identifier", identifier);
    }
    if (body != null) {
      intent.putExtra("com.elritia.phoenix.DMNotifications.body", body);
    }
    if (userData != null) {
      intent.putExtra("com.elritia.phoenix.DMNotifications.userdata", userData);
    }
    // The request code comes from the identifier (0 when it is null), so each identifier has its
    // own alarm PendingIntent: setting it again replaces only that identifier's alarm (and its
    // extras, through FLAG_UPDATE_CURRENT), and cancelling it cancels only that alarm.
    return PendingIntent.getBroadcast(mContext, Objects.hashCode(identifier), intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Sends a local notification to the C++ code for processing
   * @param identifier            notification identifier
   * @param userData              byte[] containing any array data
   * @param userDataLength        int containing the byte length of the userData buffer
   * @return                      void
   */
  private native void nativeReceiveLocalNotification(String identifier, byte[] userData, int userDataLength);
  
  /**
   * Inform the C++ that the local notifications code has started
   * @return                      void
   */
  private native void nativeInit();
  
  

  /**
   * The map is saved with Java serialization to "pending.not" and read back on start up, so
   * changing these fields changes the stored form and an older file may then fail to read; the
   * restore step swallows that failure and starts with an empty map.
   */
  private static final class StoredNotification implements Serializable {
    public long triggerTime = 0;
    public String body = null;
    public byte[] userData = null;
    /**
     * The PendingIntent is transient and so is null after a restore; cancelNotification checks for
     * null, and restore re-creates it by scheduling each future entry again.
     */
    public transient PendingIntent pendingIntent = null;
  }
  
}
