// Stand-in for the expansion downloader's service interface, as the client's proxy calls it.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	/** hands the service the client's messenger; the service answers with its state and progress */
	void onClientUpdated(Messenger clientMessenger);
}
