/*
 * Stand-in for the push registration client: the registration id is a SHA-256 hex digest of the
 * app's package, the sender id and the device's ANDROID_ID.
 */
package com.push.client.registration;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PushRegistrar
{
	private final Context context;

	private PushRegistrar(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	// Holds no state, so a fresh registrar per call is enough.
	public static PushRegistrar getInstance(final Context context)
	{
		return new PushRegistrar(context);
	}

	public String register(final String senderId) throws IOException
	{
		if (null == senderId || senderId.isEmpty())
			throw new IOException("No sender id");
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
			throw new IOException("Play services missing");
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try
		{
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + ":" + senderId + ":" + androidId).getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, digest));
		}
		catch (final NoSuchAlgorithmException ex)
		{
			throw new IOException(ex);
		}
	}
}
