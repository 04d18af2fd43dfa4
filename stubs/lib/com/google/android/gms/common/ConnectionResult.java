/*
 * Stand-in for Play services' ConnectionResult: an error code and, for sign-in, a resolution the
 * player can be sent to. SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED and SERVICE_INVALID
 * come only from the real service.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int SERVICE_INVALID = 9;

	private final int errorCode;
	private final Intent resolution;

	public ConnectionResult(final int errorCode, final Intent resolution)
	{
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public boolean hasResolution()
	{
		return null != resolution;
	}

	public void startResolutionForResult(final Activity activity, final int requestCode)
	{
		activity.startActivityForResult(resolution, requestCode);
	}
}
