/*
 * Stand-in for the expansion downloader's client marshaller: the stub binds a client to the
 * download service and turns the service's messages into calls on the client.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
	public static final int MSG_STATE_CHANGED = 10;
	public static final int MSG_PROGRESS = 11;

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message message)
				{
					if (message.what == MSG_STATE_CHANGED)
						client.onDownloadStateChanged(message.arg1);
					else if (message.what == MSG_PROGRESS)
						client.onDownloadProgress((DownloadProgressInfo)message.obj);
				}
			});

			private final ServiceConnection connection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder)
				{
					client.onServiceConnected(new Messenger(binder));
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			private boolean bound = false;

			@Override
			public void connect(Context context)
			{
				if (!bound)
					bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			// unbinds through the context given, which must be the one that bound
			@Override
			public void disconnect(Context context)
			{
				if (bound)
				{
					context.unbindService(connection);
					bound = false;
				}
			}

			@Override
			public Messenger getMessenger()
			{
				return messenger;
			}
		};
	}

	/** the downloader's alarm: starts the service again if the download still needs it */
	public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
	{
		return DownloaderService.startDownloadServiceIfRequired(context, (PendingIntent)null, serviceClass);
	}
}
