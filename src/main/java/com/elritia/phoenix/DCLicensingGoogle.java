/*
 * Runs a license check and turns its callbacks into a license state that getLicenseState exposes.
 * initialize builds the checker from a key supplied by native code and starts a check; the two-int
 * callback either records a licensed result or retries until five failures, and the one-int
 * callback maps error codes to states.
 */
package com.elritia.phoenix;

import android.provider.Settings;

import com.a.a.u.n;

public class DCLicensingGoogle extends DCLicensing implements com.a.a.u.g
{
	private static final byte[] EMPTY_BYTES = {};
	private com.a.a.u.f licenseChecker;
	private int licenseResult;
	private int errorCount;
	
	public DCLicensingGoogle() 
	{
		licenseChecker = null;
		// Holds a LicenseState value; getLicenseState reports it shifted down by one.
		licenseResult = LicenseState.CHECK_IN_PROGRESS;
		errorCount = 0;
		requestCheck();
	}

	private native String getGoogleValue();
	
	public static byte[] getEmptyBytes()
	{
		return EMPTY_BYTES;
	}

	@Override
	public final void initialize()
	{
		PhoenixApplication application = DCCore.getInstance().getApplication();

		String publicKey = getGoogleValue();

		// With no key, no checker is built, and a later checkLicense reports an invalid public
		// key.
		if (publicKey != null)
		{
		    String deviceID = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
		    
		    com.a.a.u.a serverManagedPolicy = new com.a.a.u.a(EMPTY_BYTES, application.getPackageName(), deviceID);
		    n policy = new n(application, serverManagedPolicy);
		    
			licenseChecker = new com.a.a.u.f(application, policy, publicKey);
			
			checkLicense();
		}
	}

	@Override
	public final void a(final int errorCode)
	{
		// Codes 1 to 6 map to fixed states; any other code leaves the result unchanged.
		switch (errorCode)
		{
			case 1:
				licenseResult = LicenseState.INVALID_PACKAGE_NAME;
				break;
			case 2:
				licenseResult = LicenseState.NON_MATCHING_UID;
				break;
			case 3:
				licenseResult = LicenseState.NOT_MARKET_MANAGED;
				break;
			case 4:
				licenseResult = LicenseState.CHECK_IN_PROGRESS;
				break;
			case 5:
				licenseResult = LicenseState.INVALID_PUBLIC_KEY;
				break;
			case 6:
				licenseResult = LicenseState.MISSING_PERMISSION;
				break;
			default:
				break;
		}
	}

	@Override
	public final void a(int responseCode, int channel)
	{
		// Only a result of 2 from nativePlip counts as licensed.
		if (nativePlip(responseCode, channel) == 2)
		{
			licenseResult = LicenseState.LICENSED;
		}
		else
		{
			errorCount++;

			// Give up after five unsuccessful checks
			if (errorCount == 5)
			{
				licenseResult = LicenseState.NOT_LICENSED;
			}
			else
			{
				// Failures one through four each request another check, so the fifth failure ends
				// the retries.
				requestCheck();
			}
		}
	}
	
	@Override
	public final int getLicenseState()
	{
		return licenseResult - 1;
	}
	
	@Override
	public final void checkLicense()
	{
		if (licenseChecker != null)
		{
			licenseChecker.a(this);
		}
		else
		{
			// Without a checker this reports error code 5, so the state becomes
			// INVALID_PUBLIC_KEY.
			a(5);
		}
	}

	@Override
	public final void release()
	{
		// Does nothing when initialize never built a checker.
		if (licenseChecker != null)
		{
			licenseChecker.a();
		}
	}
	
	public final String getGoogleKey()
	{
		return getGoogleValue();
	}	
}
