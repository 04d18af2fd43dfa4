package com.elritia.phoenix;

/**
 * Licence check of the platform. The engine judges each answer (nativePlip); a check asked for
 * with requestCheck runs on the next update, never inside the checker's callback.
 */
public abstract class DCLicensing
{
	// getLicenseState reports these minus one, so a licensed app reads 0 like one with no licensing
	public static final class LicenseState
	{
		public static final int LICENSED				= 1;
		public static final int NOT_LICENSED			= 2;
		public static final int CHECK_IN_PROGRESS		= 3;
		public static final int INVALID_PACKAGE_NAME	= 4;
		public static final int NON_MATCHING_UID		= 5;
		public static final int NOT_MARKET_MANAGED		= 6;
		public static final int INVALID_PUBLIC_KEY		= 7;
		public static final int MISSING_PERMISSION		= 8;
	}

	private volatile boolean checkRequested = false;

	protected native int nativePlip(int responseCode, int channel);

	public abstract void initialize();

	public abstract void checkLicense();

	public abstract void release();

	public abstract int getLicenseState();

	protected final void requestCheck()
	{
		checkRequested = true;
	}

	public void update()
	{
		if (checkRequested)
		{
			checkRequested = false;
			checkLicense();
		}
	}

	public void destroy()
	{
		release();
	}
}
