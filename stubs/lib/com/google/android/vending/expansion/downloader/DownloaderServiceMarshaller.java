// Stand-in for the expansion downloader's service marshaller: a proxy that messages the service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	public static final int MSG_CLIENT_UPDATED = 1;

	public static IDownloaderService CreateProxy(final Messenger service)
	{
		// Only onClientUpdated here; the library's proxy also pauses, resumes and aborts.
		return new IDownloaderService()
		{
			@Override
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message message = Message.obtain(null, MSG_CLIENT_UPDATED);
				message.replyTo = clientMessenger;
				try
				{
					service.send(message);
				}
				catch (RemoteException e)
				{
				}
			}
		};
	}
}
