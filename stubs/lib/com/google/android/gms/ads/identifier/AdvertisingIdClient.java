/*
 * Stand-in for Play services' advertising id client: reads the id and the limit-ad-tracking choice
 * from the device's settings (Settings.Secure "advertising_id", "limit_ad_tracking" 1 = limited).
 */
package com.google.android.gms.ads.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdvertisingIdClient
{
	public static final class Info
	{
		private final String id;
		private final boolean limitAdTracking;

		private Info(final String id, final boolean limitAdTracking)
		{
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return limitAdTracking;
		}
	}

	// not available: Play services missing; IOException: no advertising id; repairable is not raised here.
	public static Info getAdvertisingIdInfo(final Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
			throw new GooglePlayServicesNotAvailableException();
		final ContentResolver resolver = context.getContentResolver();
		final String id = Settings.Secure.getString(resolver, "advertising_id");
		if (null == id || id.isEmpty())
			throw new IOException("No advertising id on this device");
		return new Info(id, 1 == Settings.Secure.getInt(resolver, "limit_ad_tracking", 0));
	}
}
