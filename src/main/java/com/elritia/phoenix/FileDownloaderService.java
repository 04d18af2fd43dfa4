package com.elritia.phoenix;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Extends the DownloaderService class in the Google Expansion Downloader Library
 * <p>
 * Overrides the getAlarmReceiverClassName, getPublicKey and getSALT methods
 */
public class FileDownloaderService extends DownloaderService
{
	/**
	 * Get the associated alarm receiver class name
	 * @return The class name
	 */
	@Override public String getAlarmReceiverClassName()
	{
		// Names the receiver that the downloader's alarms are sent to.
		return FileDownloaderAlarmReceiver.class.getName();
	}
	
	/**
	 * Get the public key used by the downloader
	 * @return The public key, or null if licensing is unavailable
	 */
	@Override public String getPublicKey()
	{
        String key = null; 
        DCCore core = DCCore.getInstance();
        if (core != null)
        {
	        // The cast fails if the licensing object is not a DCLicensingGoogle.
	        DCLicensingGoogle dcLicensing = (DCLicensingGoogle)core.getDCLicensing();
	        if (dcLicensing != null)
	        {
	        	key = dcLicensing.getGoogleKey();
	        }
	    }
        return key;
    }

	/**
	 * Get the SALT bytes used by the downloader
	 * @return The SALT bytes, or null if licensing is unavailable
	 */
	@Override public byte[] getSALT()
	{
        byte[] key = null; 
        DCCore core = DCCore.getInstance();
        if (core != null)
        {
	        DCLicensingGoogle dcLicensing = (DCLicensingGoogle)core.getDCLicensing();
	        if (dcLicensing != null)
	        {
	        	// Returns DCLicensingGoogle.getEmptyBytes() whenever licensing exists; when there
	        	// is no core or no licensing, null is returned instead.
	        	key = DCLicensingGoogle.getEmptyBytes();
	        }
	    }
        return key;
	}
}
