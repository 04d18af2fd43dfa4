// Stand-in for the expansion downloader's client: told of the service, the download state and progress.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
	int STATE_IDLE = 1;
	int STATE_COMPLETED = 5;
	int STATE_FAILED = 19;

	void onServiceConnected(Messenger service);

	void onDownloadStateChanged(int state);

	void onDownloadProgress(DownloadProgressInfo progress);
}
