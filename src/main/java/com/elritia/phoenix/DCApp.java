/*
 * Collects the app's display label, an optional full name from manifest meta-data, the version
 * name, the package name and the version seen on first launch, then passes them once to native
 * code through nativeInit. The first version is kept in the shared preferences of DCCore, so later
 * launches still report the version first installed. The abnormal-terminate setter forwards to
 * native code, and terminate forwards to DCCore.
 */
package com.elritia.phoenix;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DCApp
{
	private String appName;
	private String appFullName;
	private String currentVersion;
	private String firstVersion;
	private String packageName;
	private native void nativeInit( String appName, String currentVersion, String firstVersion, String packageName );
	private native void nativeSetAppAbnormalTerminateFlag(boolean on);
	

	/**
	 * A missing DCCore, or any exception on the way, leaves the remaining fields null and skips
	 * nativeInit, so every getter can return null.
	 */
	public DCApp()
	{
		appName = null;
		appFullName = null;
		currentVersion = null;
		firstVersion = null;
		packageName = null;
		
		try
		{
			DCCore dcCore = DCCore.getInstance();
			if (dcCore == null)
				return;

			// get phoenix application
			PhoenixApplication app = dcCore.getApplication();
			Bundle metaData = dcCore.getMetadataBundle();
			
			// get application name
			packageName = app.getPackageName();
			PackageManager pm = app.getApplicationContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo( packageName, 0);
			ApplicationInfo ai = pm.getApplicationInfo( packageName, 0);
			appName = pm.getApplicationLabel(ai).toString();
			
			// full name
			if (metaData != null)
			{
				String fullName = metaData.getString("com.elritia.phoenix.AppNameFull");
				// A missing meta-data key falls back to the label, so once this line is reached
				// appFullName equals appName or the meta-data value.
				appFullName = fullName == null ? appName : fullName;
			}
			else
			{
				appFullName = appName;
			}

			// get current version
			currentVersion = pi.versionName;
			
			// get information from shared preferences
			String last;
			SharedPreferences sharedPreference = DCCore.getInstance().getSharedPreferences();

			// update app first version
			last = sharedPreference.getString("FirstVersion", "");
			// An empty string means no version was stored yet. For example, the first run of 1.2
			// stores "1.2", and a later run of 1.3 still reports firstVersion "1.2".
			if (last.isEmpty())
			{
				last = currentVersion;
				SharedPreferences.Editor e = sharedPreference.edit();
				e.putString("FirstVersion", last);
				// commit writes synchronously, so the value is saved before nativeInit runs.
				e.commit();
			}
			firstVersion = last;
			
			// Reached only when every earlier step succeeded without throwing.
			nativeInit( appName, currentVersion, firstVersion, packageName ); 
		} 		
		catch (Exception ex)
		{
		}
	}
	
	public String getAppFullName()
	{
		return appFullName;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public String getCurrentVersion()
	{
		return currentVersion;
	}
	
	public String getFirstVersion()
	{
		return firstVersion;
	}

	public String getPackageName()
	{
		return packageName;
	}
	
	public void setAppAbnormalTerminateFlag(boolean on)
	{
		nativeSetAppAbnormalTerminateFlag(on);
	}
	
	/**
	 * Does not return, because DCCore.close kills the current process.
	 */
	public void terminate()
	{
		DCCore.getInstance().close();
	}
}
