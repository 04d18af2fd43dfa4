/*
 * Answers network reachability questions from the system connectivity service, which is looked up
 * again on every call.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DCReachability 
{
	private native void nativeInit();
	
	private static ConnectivityManager getConnectivityManager()
	{
		return (ConnectivityManager)DCCore.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * A network counts as usable only when it exists, is available, and is connected or still
	 * connecting.
	 */
	private static boolean isNetworkUsable(NetworkInfo networkInfo)
	{
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();
	}
	
    public DCReachability()
    {
        nativeInit();
    }

    public boolean isReachable()
    {
    	return isNetworkUsable(getConnectivityManager().getActiveNetworkInfo());
    }

    public boolean isReachableViaWifi() 
    {
    	// Reports the Wi-Fi network's state whether or not it is the active network.
    	return isNetworkUsable(getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI));
    }
}
