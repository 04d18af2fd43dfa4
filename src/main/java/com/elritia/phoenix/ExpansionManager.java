/*
 * Checks whether the app's main and patch OBB expansion files exist and, when a configured one is
 * missing, drives the Play expansion downloader to fetch them. getOrCreate builds one shared
 * instance, whose constructor checks the files named by the metadata version codes. It then either
 * marks the download completed at once or starts the downloader service and client stub on the UI
 * thread. Downloader callbacks update downloadState, progressInfo and storageState, and pack files
 * are registered with DCCore's file layer on completion. Callers poll getDownloadState and
 * getProgressInfo.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public final class ExpansionManager implements com.google.android.vending.expansion.downloader.IDownloaderClient
{
	private com.google.android.vending.expansion.downloader.IStub 				downloaderClientStub	= null;
	private com.google.android.vending.expansion.downloader.IDownloaderService 	downloaderService		= null;
	/**
	 * Set only by getOrCreate; getInstance returns null until that has run.
	 */
	private static ExpansionManager                     		instance 			= null;

	private int                                         downloadState 		= STATE_IDLE;
	private DownloadProgressInfo                        progressInfo 		= null;
	/**
	 * Read by getDownloadState to hide downloadState while pack files are being registered.
	 */
	private int 										storageState 		= State.DEFAULT;

	/**
	 * onDownloadStateChanged moves storageState from DEFAULT to REGISTERING to REGISTERED on
	 * completion, and any other reported state sets it back to DEFAULT.
	 */
	static final class State
	{
		public static final int DEFAULT 	= 1;
		public static final int REGISTERING = 2;
		public static final int REGISTERED 	= 3;
	}

	public static ExpansionManager getInstance()
	{
		return instance;
	}

	public static ExpansionManager getOrCreate(Activity activity)
	{
		if (instance == null)
		{
			instance = new ExpansionManager(activity);

			// A fresh manager can only hold STATE_COMPLETED when every configured OBB file was
			// already present, so registration happens here instead of through
			// onDownloadStateChanged.
			if (instance.downloadState == STATE_COMPLETED)
			{
				DCCore.getInstance().getDCFile().registerPackFiles();
			}
		}

		return instance;
	}

	private ExpansionManager(Activity activity)
	{
		// A version code of 0 means no file of that kind is expected, so its existence check is
		// skipped; with both at 0 the manager starts out completed.
		final int mainVersion  = getLastVersionCode(true);
		final int patchVersion = getLastVersionCode(false);

		boolean localFileExists = true;

		if  (mainVersion > 0)
		{
			localFileExists &= fileExists(buildObbPath(true, mainVersion));
		}
		if (patchVersion > 0)
		{
			localFileExists &= fileExists(buildObbPath(false, patchVersion));
		}

		if (!localFileExists)
		{
			final ExpansionManager manager 		= this;
			// The downloader service is started and the client stub is created on the UI thread.
			// Until that runs, downloaderClientStub stays null, and connect and disconnect do
			// nothing.
			activity.runOnUiThread(new Runnable()
			{
				public final void run()
				{
					Intent notifyIntent = new Intent(activity, activity.getClass());
					notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// The pending intent reopens this activity's class, with request code 0 and
					// FLAG_UPDATE_CURRENT reusing any earlier intent.
					PendingIntent intent = PendingIntent.getActivity(activity, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					try
					{
						int startResult = DownloaderService.startDownloadServiceIfRequired(activity, intent, FileDownloaderService.class);

						// When no download is required, no stub is created, so downloadState stays
						// STATE_IDLE.
						if (startResult != DownloaderService.NO_DOWNLOAD_REQUIRED)
						{
							// The stub is created before connect because onServiceConnected passes
							// its messenger to the service.
							downloaderClientStub = com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.CreateStub(manager, FileDownloaderService.class);
							manager.connect();
						}
					}
					catch (Exception e)
					{
						// no download could start: report the download failed rather than idle
						onDownloadStateChanged(STATE_FAILED);
					}
				}
			});
		}
		else
		{
			downloadState 	= STATE_COMPLETED;
			storageState 	= State.REGISTERED;
		}
	}

	/**
	 * For version code 12 and package com.example.app, the main path is <external
	 * storage>/Android/obb/com.example.app/main.12.com.example.app.obb, and patch paths use the
	 * "patch." prefix instead.
	 */
	private static String buildObbPath(boolean isMain, int versionCode)
	{
		String obbFilePath = Environment.getExternalStorageDirectory() + "/Android/obb/" + DCCore.getInstance().getApplication().getPackageName() + "/";

		if (isMain)
		{
			return obbFilePath + "main." + versionCode + "." + DCCore.getInstance().getApplication().getPackageName() + ".obb";
		}
		else
		{
			return obbFilePath + "patch." + versionCode + "." + DCCore.getInstance().getApplication().getPackageName() + ".obb";
		}
	}

	public static boolean fileExists(String filePath)
	{
		if (filePath == null)
		{
			return false;
		}

		return (new File(filePath)).exists();
	}

	/**
	 * Returns 0 when the metadata bundle is null or the key is absent, and callers treat 0 as no
	 * file expected.
	 */
	private static int getLastVersionCode(boolean isMain)
	{
		Bundle metadata = DCCore.getInstance().getMetadataBundle();
		if (metadata != null)
		{
			if (isMain)
			{
				return metadata.getInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 0);
			}
			else
			{
				return metadata.getInt("com.elritia.phoenix.PATCH_OBB_LAST_VERSION_CODE", 0);
			}
		}

		return 0;
	}

	/**
	 * Builds the path from the configured version code whether or not the file exists; with no
	 * code configured it ends in main.0 or patch.0.
	 */
	public final String getObbPath(boolean isMain)
	{
		return buildObbPath(isMain, getLastVersionCode(isMain));
	}

	@Override
	public final void onDownloadStateChanged(int state)
	{
		// Pack files are registered before downloadState takes the new value, so getDownloadState
		// cannot report STATE_COMPLETED while registration is still running.
		if (state == STATE_COMPLETED)
		{
			storageState = State.REGISTERING;
			DCCore.getInstance().getDCFile().registerPackFiles();
			storageState = State.REGISTERED;
		}
		else
		{
			storageState = State.DEFAULT;
		}

		downloadState = state;
	}

	@Override
	public final void onServiceConnected(Messenger service)
	{
		// The proxy receives the stub's messenger so the service sends its state and progress
		// callbacks to this object; this relies on downloaderClientStub already being set.
		downloaderService = com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller.CreateProxy(service);
		downloaderService.onClientUpdated(downloaderClientStub.getMessenger());
	}

	@Override
	public final void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Holds only the latest report and stays null until the first one arrives.
		progressInfo = progress;
	}

	public final void disconnect()
	{
		if (downloaderClientStub != null)
		{
			downloaderClientStub.disconnect(DCCore.getInstance().getApplication());
		}
	}

	public final void connect()
	{
		if (downloaderClientStub != null)
		{
			downloaderClientStub.connect(DCCore.getInstance().getApplication());
		}
	}

	/**
	 * While storageState is REGISTERING, callers get STATE_IDLE rather than the live
	 * downloadState, so nobody sees STATE_COMPLETED until registerPackFiles has returned.
	 */
	public final int getDownloadState()
	{
		// While pack files are being registered, report the default state
		switch (storageState)
		{
		case State.DEFAULT:
		case State.REGISTERED:
			return downloadState;

		default:
			return STATE_IDLE;
		}
	}

	public final DownloadProgressInfo getProgressInfo()
	{
		return progressInfo;
	}
}
