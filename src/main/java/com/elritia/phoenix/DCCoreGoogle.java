/*
 * The Google Play variant of the core. It adds Google licensing and social modules early, a Google
 * file module, the expansion download manager and the store. finishInitialisation creates the
 * expansion manager and store, initialises licensing, and starts a background thread that fetches
 * the advertising ID and reports it to DCPlatform on the UI thread. While an expansion download is
 * incomplete, update reports progress to native code instead of running the base frame update.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.IOException;

public class DCCoreGoogle extends DCCore
{
	// reports the expansion file download progress to the native side
	private native void nativeUpdateDownload(int state, long current, long total, float speed, long remaining);

	public DCCoreGoogle(Activity activity, Bundle savedInstanceState)
	{
		super(activity, savedInstanceState);
	}
	
	/**
	 * The store sees activity results before social services and FacebookManager.
	 */
	@Override
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		if (DDStoreGoogle.getInstance() != null)
			DDStoreGoogle.getInstance().activityResult(requestCode, resultCode, data);
		
		super.activityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void buildEarlyModules()
	{
		super.buildEarlyModules();
		
		if (licensing == null)
			licensing = new DCLicensingGoogle();
		
		if (socialServices == null)
			socialServices = new DCSocialGoogle();
	}
	
	/**
	 * Setting file first makes the base null check skip creating a plain DCFile, so the Google
	 * file module is the one used.
	 */
	@Override
	public void buildModules()
	{
		// assets
		if (file == null)
			file = new DCFileGoogle();
		
		super.buildModules();
	}
	
	/**
	 * Disconnects the expansion manager after the base teardown; resume reconnects it each time.
	 */
	@Override
	public void destroy(Activity activity)
	{
		super.destroy(activity);
		
		// disconnect expansion manager
		ExpansionManager expansionManager = ExpansionManager.getInstance();
		if (expansionManager != null)
			expansionManager.disconnect();
	}
	
	@Override
	public void finishInitialisation()
	{
		// create expansion manager
		ExpansionManager.getOrCreate(getActivity());

		// create the store instance
		DDStoreGoogle.createInstance();
		
		// licensing is created in buildEarlyModules, which must have run first or this line
		// throws.
		licensing.initialize();
		
		// start to query the advertising ID in the background
		Runnable task = new Runnable()
		{
			@Override
			public final void run()
			{
				final DCPlatform platform = getDCPlatform();

				// Reports an empty ID, so the platform gets a callback whether the lookup fails or
				// tracking is limited.
				Runnable onFailure = new Runnable()
				{
					@Override
					public final void run()
					{
						platform.onPlatformCallback("google.idfa", "idfa=");
					}
				};

				// gather id
				AdvertisingIdClient.Info info;
				try
				{
					// A blocking lookup, hence the separate thread. Any of the listed exceptions
					// ends the task with the failure callback.
					info = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
				}
				catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e)
				{
					DCCore.runOnUiThread(onFailure);
					return;
				}

				final String idfa = info.getId();
				// limited ad tracking is reported as a failure, so ad tracking is permitted here
				if (!info.isLimitAdTrackingEnabled())
				{
					DCCore.runOnUiThread(
							new Runnable()
							{
								@Override
								public final void run()
								{
									platform.onPlatformCallback("google.idfa", "idfa=" + idfa + "&is_adtracking_permitted=1");
								}
							}
					);
				}
				else
				{
					DCCore.runOnUiThread(onFailure);
				}
			}
		};
		
		(new Thread(task)).start();

		// Base initialisation runs while the ID lookup may still be pending.
		super.finishInitialisation();
	}
	
	@Override
	public String getPlatformName()
	{
		return "Google";
	}
	
	@Override
	public void resume(Activity activity)
	{
		super.resume(activity);
		
		// connect expansion manager
		ExpansionManager expansionManager = ExpansionManager.getInstance();
		if (expansionManager != null)
			expansionManager.connect();
	}
	
	@Override
	public void update()
	{
		// Store updates and registration ID persistence run every frame, even during a download.
		if (DDStoreGoogle.getInstance() != null)
			DDStoreGoogle.getInstance().update();
		
		GoogleRemoteNotifications.getInstance().persistRegistrationId();

		ExpansionManager expansionManager = ExpansionManager.getInstance();
		
		boolean handled = false;
		
		if (expansionManager != null)
		{
			int downloadState = expansionManager.getDownloadState();
			
			// Any state other than completed counts as downloading. handled then skips
			// super.update, so nativeUpdate and queued error reports wait until the download
			// completes.
			if (downloadState != IDownloaderClient.STATE_COMPLETED)
			{
				DownloadProgressInfo downloadProgressInfo = expansionManager.getProgressInfo();
				// Without progress info it reports 0 out of a total of 1 instead of real figures.
				if (downloadProgressInfo != null)
				{
					nativeUpdateDownload( expansionManager.getDownloadState(), downloadProgressInfo.mOverallProgress, downloadProgressInfo.mOverallTotal, downloadProgressInfo.mCurrentSpeed, downloadProgressInfo.mTimeRemaining);
				}
				else
					nativeUpdateDownload( expansionManager.getDownloadState(), 0, 1, 0.0f, 0 );
				
				handled = true;
			}
		}

		if (handled == false)
			super.update();
	}
}
