/*
 * Gathers device facts for native code and answers platform queries. The constructor sends the
 * manufacturer and model, the OS version and a per-install id to native code, creating and saving
 * that id on first run; surfaceChanged tracks the display rotation and whether the surface is
 * wider than tall, which getRelativeOrientation and getOrientation report. The other methods read
 * locale and screen metrics, open links and pass advertising id changes to native code.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;
import java.util.UUID;

public class DCPlatform 
{
	/**
	 * Values start at 1; getOrientation subtracts one, so PORTRAIT reaches callers as 0 and
	 * LANDSCAPE as 2.
	 */
	public static final class Orientation
	{
		public static final int PORTRAIT = 1;
		public static final int LANDSCAPE_LEFT = 2;
		public static final int LANDSCAPE = 3;
		public static final int UPSIDE_DOWN = 4;
		
		private final static int[] orientations = {PORTRAIT, LANDSCAPE_LEFT, LANDSCAPE, UPSIDE_DOWN};
		
		protected Orientation() 
		{
		}
		
	}
	
	/**
	 * Holds a Surface rotation constant, not an Orientation value.
	 */
	private int relativeOrientation;
	private int orientation;

	private native void nativeDisableAdvertisingID();
	
	private native void nativeEnableAdvertisingID(final String advertisingId);
	
	private native void nativeInit(String deviceModel, String operatingSystem, String deviceID, String operatingSystemVersion);

	public DCPlatform() 
	{
		relativeOrientation = Surface.ROTATION_0;
		orientation = Orientation.PORTRAIT;

		// Any exception in this block is swallowed, and nativeInit is then not called.
		try
		{
			String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
			String operatingSystem = deviceModel.replaceAll("", "");
			String operatingSystemVersion = Build.VERSION.RELEASE;
			
			SharedPreferences sharedPreferences = DCCore.getInstance().getSharedPreferences();
			// The id is created once and stored under "UUID"; later runs read back the same value.
			String strID = sharedPreferences.getString("UUID", "");
			if (strID.isEmpty()) 
			{ 
				UUID uuid = UUID.randomUUID();
				strID = uuid.toString();
				
				Editor editor = sharedPreferences.edit();
				editor.putString("UUID", strID);
				// commit writes synchronously, so the id is saved before native code receives it.
				editor.commit();
			}
			
			nativeInit(deviceModel, operatingSystem, strID, operatingSystemVersion);
		}
		catch (Exception e)
		{
		}
	}

	public void disableAdvertisingID()
	{
		nativeDisableAdvertisingID();
	}
	
	public void enableAdvertisingID(final String advertisingId)
	{
		nativeEnableAdvertisingID(advertisingId);
	}
	
	public String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}

	public String getLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public int getOrientation()
	{
		return orientation - 1;
	}
	
	public int getRelativeOrientation()
	{
		return relativeOrientation;
	}
	
    public float getScreenSize()
	{
		Activity activity = DCCore.getInstance().getActivity();

    	DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

    	// Pixels divided by dots per inch give inches; 1080 by 1920 pixels at 432 dpi on both axes
    	// gives 2.5 and about 4.44, so the diagonal is about 5.1.
    	float x = displayMetrics.widthPixels / displayMetrics.xdpi;
    	float y = displayMetrics.heightPixels / displayMetrics.ydpi;

    	return (float)Math.sqrt(x * x + y * y);
	}

	public void gotoURL(String url)
	{
		try
		{
			if (!url.contains("://") && !url.contains("mailto:"))
			{
				url = "http://" + url;
			}
			
			// If starting the activity throws, for example because nothing handles the intent, the
			// exception is swallowed.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			DCCore.getInstance().getActivity().startActivity(intent);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Answers from platform services, as a key and a URL query, e.g. "google.idfa" with
	 * "idfa=<id>&is_adtracking_permitted=1"; an empty id or no permission disables the id.
	 */
	public void onPlatformCallback(String key, String query)
	{
		if ("google.idfa".equals(key))
		{
			// The leading question mark lets Uri parse the bare query, so getQueryParameter can
			// read its fields.
			Uri uri = Uri.parse("?" + query);
			String idfa = uri.getQueryParameter("idfa");
			
			if (idfa != null && !idfa.isEmpty() && "1".equals(uri.getQueryParameter("is_adtracking_permitted")))
				enableAdvertisingID(idfa);
			else
				disableAdvertisingID();
		}
	}
	
	public void surfaceChanged(int width, int height) 
	{
		WindowManager windowManager = (WindowManager)DCCore.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Stored as is; the orientation below depends only on width against height, not on this
		// rotation.
		relativeOrientation = windowManager.getDefaultDisplay().getRotation();
	 
		// Every rotation gives the same result, so a wider surface is LANDSCAPE and any other,
		// square included, is PORTRAIT; LANDSCAPE_LEFT and UPSIDE_DOWN are never set here.
		if (width > height) 
		{
			switch (relativeOrientation)
			{
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
				case Surface.ROTATION_180:
				case Surface.ROTATION_270:
				default:
					orientation = Orientation.LANDSCAPE;
					break;
			}
	    } 
		else 
		{
			switch (relativeOrientation)
			{
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
				case Surface.ROTATION_180:
				case Surface.ROTATION_270:
				default:
					orientation = Orientation.PORTRAIT;
					break;
			}
	    }
	}
}
