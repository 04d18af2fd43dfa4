// Stand-in for the expansion downloader's client stub: connects a client to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
	/** connect(context): binds to the download service */
	void a(Context context);

	/** disconnect(context): unbinds from it */
	void b(Context context);

	Messenger getMessenger();
}
