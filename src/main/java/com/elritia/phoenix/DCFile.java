/*
 * Sets up native file access. It passes the asset manager, the APK path and a save directory to
 * native code and registers pack files. listAssetFiles walks the bundled assets depth-first and
 * sends each leaf path to native code under a list id supplied by the caller. registerPackFiles
 * clears the native pack list, lets subclasses add packs through registerExtraPackFiles, and then
 * adds the core pack.
 */
package com.elritia.phoenix;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

public class DCFile
{
	private native void nativeInit(AssetManager assetManager);
	private native void nativeAddFile(long listGuid, String path);
	private native void nativeSetAssetPath(String asset);
	private native void nativeSetStoragePath(String path);
	private native void nativeUnregisterPackFiles();
	protected native void nativeRegisterPackFile(String fileName, boolean shouldOverride);

	
	/**
	 * If the package lookup throws, the asset path, pack registration and storage path are all
	 * skipped, but the asset manager has already been set.
	 */
	public DCFile()
	{
		// initialise the file access
		nativeInit( DCCore.getInstance().getApplication().getAssets() );
		
		// configure paths
		try
		{
			PhoenixApplication app = DCCore.getInstance().getApplication();

			// package name
			String packageName = app.getPackageName();

			ApplicationInfo info = app.getPackageManager().getApplicationInfo(packageName, 0);
			nativeSetAssetPath( info.sourceDir );
			
			String savePath = info.dataDir + "/save"; 
			
			try
			{
				// make sure save directory exists
				File directory = new File(savePath);
				// mkdir returns false when the directory already exists; its result and any
				// exception are ignored.
				directory.mkdir();
			}
			catch (Exception exc)
			{
				// ignore
			}
			
			registerPackFiles();
					
			// set storage paths
			nativeSetStoragePath(savePath);
		}
		catch (Exception exc)
		{
		}
	}
	
	private void addAssetsRecursive( long listGuid, String path, AssetManager manager )
	{
		try
		{
	        // A path whose listing throws is skipped together with everything under it.
	        String assets[] = manager.list( path );
	        
	        // An entry with no children is treated as a file. For example, listing "" gives
	        // "textures", listing "textures" gives "a.png", and "textures/a.png" has no children,
	        // so it is added.
	        if (assets.length > 0)
	        {
	            for (String asset : assets) 
	            {
	            	// Root entries are added without a leading slash.
	            	if (path.isEmpty())
	            	{
		                addAssetsRecursive( listGuid, asset, manager );
	            	}
	            	else
	            	{
		                addAssetsRecursive( listGuid, path + "/" + asset, manager );
	            	}
	            }
	        }
	        else
	        {
				nativeAddFile( listGuid, path );
	        }
        } 
		catch (IOException e) 
        {
            // ignore
        }
	}
	
	public void listAssetFiles( long listGuid)
	{
		addAssetsRecursive(listGuid, "", DCCore.getInstance().getApplication().getAssets());
	}
	
	public void registerExtraPackFiles(){}
	
	/**
	 * Order matters: native packs are cleared first, extra packs are registered next, and the core
	 * pack is added last with override set to true.
	 */
	public void registerPackFiles()
	{
		nativeUnregisterPackFiles();
		
		registerExtraPackFiles();
		
		nativeRegisterPackFile( "packres-android_core.png", true );
	}
}
