/*
 * Stand-in for the expansion downloader's service. Google Play's download server is not rebuilt:
 * a download may start only after a licence check, made with the licence library (its stand-in
 * refuses every check), so a client is told "failed, unlicensed" (15) and that nothing has been
 * downloaded. Clients talk to it in process through Messengers (DownloaderServiceMarshaller).
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;

public abstract class DownloaderService extends Service
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	public static final int STATE_FAILED_UNLICENSED = 15;

	// 0 until the licence check has been made
	private int state = 0;
	private Messenger messenger = null;

	public abstract String getAlarmReceiverClassName();

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	/** Nothing has ever been downloaded here, so the download always waits for a licence check. */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent, Class<?> serviceClass)
	{
		context.startService(new Intent(context, serviceClass));
		return LVL_CHECK_REQUIRED;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if (messenger == null)
		{
			messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message message)
				{
					if (message.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED && message.replyTo != null)
						clientUpdated(message.replyTo);
				}
			});
		}
		return messenger.getBinder();
	}

	private void clientUpdated(Messenger client)
	{
		if (state == 0)
			checkLicence();

		try
		{
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_PROGRESS, new DownloadProgressInfo(0, 0, 0, 0.0f)));
		}
		catch (RemoteException e)
		{
		}
	}

	private void checkLicence()
	{
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		com.a.a.u.a obfuscator = new com.a.a.u.a(getSALT(), getPackageName(), deviceId);
		com.a.a.u.f checker = new com.a.a.u.f(this, new com.a.a.u.n(this, obfuscator), getPublicKey());

		// every answer the licence stand-in gives is a refusal, and there is no server to download from
		checker.a(new com.a.a.u.g()
		{
			@Override
			public void a(int errorCode)
			{
				state = STATE_FAILED_UNLICENSED;
			}

			@Override
			public void a(int response, int channel)
			{
				state = STATE_FAILED_UNLICENSED;
			}
		});
		checker.a();
	}
}
