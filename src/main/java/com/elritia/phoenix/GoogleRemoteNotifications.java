/*
 * Obtains a push registration ID and hands it to native code. The constructor, run once through
 * getInstance(), checks for Google Play services; if they are present it reuses an ID stored in
 * shared preferences for the current app version, or registers on a background AsyncTask with a
 * sender ID from the metadata bundle. persistRegistrationId() later saves the ID with the version
 * code, passes it to native code and clears the field, so each ID is delivered once.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.push.client.registration.PushRegistrar;

public class GoogleRemoteNotifications
{
	private static volatile	GoogleRemoteNotifications	instance		= null;
	private					PushRegistrar				registrar		= null;
	private					String						registrationId	= null;
	
	private GoogleRemoteNotifications()
	{
		// Check if we can do remote notifications
		boolean canDoNotifications = GooglePlayServicesUtil.isGooglePlayServicesAvailable(DCCore.getInstance().getApplication()) == ConnectionResult.SUCCESS;
		if (canDoNotifications)
		{	
			// Retrieve the registrar
			registrar = PushRegistrar.getInstance(DCCore.getInstance().getActivity());
			
			// Try and get the RegistrationID from shared preferences if we're missing it
			if (getStoredRegistrationId().isEmpty())
			{
				DCCore.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
		    			// Register on a background thread
		    			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		    			{
		    				@Override protected Void doInBackground(Void... params)
		    				{
    							try
    							{
    								Bundle metadata = DCCore.getInstance().getMetadataBundle();
    								// Without a metadata bundle the sender ID is an empty string.
    								String senderId = metadata != null ? metadata.getString("com.elritia.phoenix.GoogleRemoteNotifications.SenderID") : "";
    								// Written from the background thread; if register throws, it
    								// stays null and persistRegistrationId() does nothing.
    								registrationId = registrar.register(senderId);
    							}
    							catch (Exception e)
    							{ }

    							return null;
		    				}
		    			};
		    			task.execute();
					}
				});
			}
			else
			{
				registrationId = getStoredRegistrationId();
			}
		}		
	}
	
	
	public static GoogleRemoteNotifications getInstance()
	{
		if (instance == null)
		{
			instance = new GoogleRemoteNotifications();
		}
		return instance;
	}

	
	private native void nativeProcessRegistrationID(String registrationID);
	
	
	public void persistRegistrationId()
	{
		if (registrationId != null)
		{
			SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt("CurrentVersionCode", getCurrentVersionCode());
		    editor.putString("GCMRegistrationID", registrationId);
		    editor.commit();

		    // Process with the native side
		    nativeProcessRegistrationID(registrationId);
		    // Cleared so later calls do nothing until a new ID arrives.
		    registrationId = null;
		}
	}
	
	
	private static String getStoredRegistrationId()
	{
		SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
	    int currentVersion = getCurrentVersionCode();
	    int storedVersion = prefs.getInt("CurrentVersionCode", Integer.MIN_VALUE);
	    // A version mismatch, for example after an app update, returns an empty string and so
	    // forces re-registration.
	    return storedVersion != currentVersion ? "" : prefs.getString("GCMRegistrationID", "");
	}
	
	
	private static int getCurrentVersionCode()
	{
		// Stays Integer.MIN_VALUE when the package lookup fails, the same default used for a
		// missing stored version.
		int versionCode = Integer.MIN_VALUE;
		try
		{
			Activity activity = DCCore.getInstance().getActivity();
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
		    // Fall back to Integer.MIN_VALUE
		}
		return versionCode;
	}
}
