// Stand-in for the expansion downloader's client stub: connects a client to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
	/** binds to the download service */
	void connect(Context context);

	/** unbinds from it */
	void disconnect(Context context);

	Messenger getMessenger();
}
