// Stand-in for the expansion downloader's client: told of the service, the download state and progress.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
	void onServiceConnected(Messenger service);

	void onDownloadStateChanged(int state);

	void onDownloadProgress(DownloadProgressInfo progress);
}
