package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Receives the expansion downloader's alarm and starts the download service again if required.
 */
public class FileDownloaderAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, FileDownloaderService.class);
	}
}
