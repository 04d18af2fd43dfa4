/*
 * An abstract singleton that owns the platform modules and drives the native engine through the
 * Android lifecycle. A subclass registers a CoreFactory with setFactory, createInstance builds the
 * one instance, and modules reach shared state through getInstance. The first surfaceChanged
 * builds the modules, starts native code and finishes initialisation; later real changes restart
 * native code. surfaceUpdate then runs module updates, the native frame and any queued back press
 * each frame. Shared preferences hold an alive flag for crash detection and time-sync values,
 * while error reports are queued until DCApp and DCHttpManager exist.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public abstract class DCCore
{
	/**
	 * Set by createInstance. It is volatile so other threads see the published core.
	 */
	private static volatile DCCore instance = null;
	private static volatile CoreFactory factory = null;
	/**
	 * Set when the alive flag shows the previous session never paused, or when the crash
	 * preference was left set. finishInitialisation passes it on to DCApp.
	 */
	public boolean crashedLastRun = false;
	

	public static interface CoreFactory
	{
		DCCore create( Activity activity, Bundle savedInstanceState );
	}
	
	
    /**
     * Holds one error message until DCApp and DCHttpManager both exist, then posts it as plain
     * text with package, app, device and OS details added.
     */
    private static final class ErrorReport
    {
        private String   message;
        private String   detail;

        
        private ErrorReport( String message, String detail )
        {
            this.message = message;
            this.detail = detail;
        }
        
        /**
         * Checks only global module state, so every queued report becomes ready at the same
         * moment.
         */
        public static boolean isReady()
        {
            return DCCore.getInstance().getDCApp() != null &&
                   DCCore.getInstance().getDCHttpManager() != null;
        }
        
        /**
         * Does nothing while the modules are missing. The body is sent by POST with a timeout
         * value of 30 * 1000 = 30000.
         */
        public final void send()
        {
            if (isReady())
            {
                DCApp     app     = DCCore.getInstance().getDCApp();
                String    newLine = System.lineSeparator();
                String    post    = "";
                
                // package name
                post = app.getPackageName() + 
                       newLine;

                // error information
                post = post + message + 
                       newLine +
                       detail + 
                       newLine;
                
                // local version information
                post = post + 
                       "App name: " + app.getAppName() + "(" + app.getAppFullName() + ")" + 
                       newLine +
                       "App version: " + app.getCurrentVersion() + 
                       newLine +
                       "Device name: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + 
                       newLine +
                       "OS: " + android.os.Build.VERSION.RELEASE;
                        

                // send the request to the http manager
                DCCore.getInstance().getDCHttpManager().request(
                    "http://reports.example/reportruntimeerror", 
                    DCHttpConnection.HttpMethod.METHOD_POST.ordinal(), 
                    null,
                    post.getBytes(), 
                    30 * 1000, 
                    false );
            }
        }
    }

	
	private PhoenixApplication application = null;

	/**
	 * Becomes true after the first real surfaceChanged has built the modules and started native
	 * code. It decides between nativeStart and nativeRestart.
	 */
	private boolean initialised = false; 
	/**
	 * Set by backPressed and consumed in surfaceUpdate, so nativeBackPressed runs alongside the
	 * per-frame native calls.
	 */
	private boolean backPressedPending = false;
	/**
	 * Together with lastWidth and lastHeight, this detects whether a surface callback is a real
	 * change. pause clears all three to force a restart.
	 */
	private GL10 glContext = null;
	private int lastWidth = 0;
	private int lastHeight = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Recorded once at start as whether the first width exceeded the height. Later sizes are
	 * swapped to keep that orientation.
	 */
	private boolean portrait = false;
	private int screenshotWidth = 0;
	private float screenshotQuality = 0.0f;
	
	private native void nativeBackPressed();
	private native void nativeCrash();
	private native void nativeLoadTimeSynchronicity( double syncReceivedTime, double syncReceivedStartupTime, double syncTime );
	private native void nativeRebuild();
	private native void nativeOpenUrl( String url );
	private native void nativeResetTimer();
	private native void nativeSetupBreakpad(String packageName);
	private native void nativeStart(int width, int height);
	private native void nativeUpdate();
	private native void nativeRestart( int width, int height );
	private native void nativePause();
	private native void nativeResume();

	private Bundle metadataBundle = null;
	/**
	 * Reports created before DCApp and DCHttpManager exist; update flushes them.
	 */
	private ArrayList<ErrorReport> pendingErrorReports = new ArrayList<ErrorReport>();


	
	protected DCLicensing licensing = null;
	protected DCFile file = null;
	protected DCInput input = null;
	protected DCPlatform platform = null;
	protected DCApp app = null;
	protected DCReachability reachability = null;
	protected DCHttpManager httpManager = null;
	protected DCAudio audio = null;
	protected DMSocialServices socialServices = null;
	protected DMAdvertising advertising = null;
	protected DMNotifications notifications = null;
	
		
	/**
	 * If the package lookup fails, metadataBundle stays null, and DCApp then falls back to the
	 * label for the full name.
	 */
	public DCCore(Activity activity, Bundle savedInstanceState)
	{
		application = (PhoenixApplication)activity.getApplication();

		// try to get meta-data bundle
		ApplicationInfo appInfo = null;
		
		PackageManager pm = activity.getPackageManager();
		if (pm != null)
		{
			try
			{
				appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			}
			catch (Exception ex)
			{
			}
			
			if (appInfo != null)
			{
				metadataBundle = appInfo.metaData;
			}
		}
		
		// facebook
		FacebookManager.getInstance().create(activity, savedInstanceState);
	}

	/**
	 * Must be called before createInstance, or createInstance throws.
	 */
	protected static void setFactory(CoreFactory f)
	{
		factory = f;
	}
	
	/**
	 * resume writes true and pause writes false. Finding true on resume therefore means the last
	 * session ended without a pause, so crashedLastRun is set. A value equal to the stored one is
	 * not rewritten.
	 */
	private void setAppAlive( boolean isAlive )
	{
		SharedPreferences prefs = getSharedPreferences();
		
		if (prefs.contains("IsAppAlive") && prefs.getBoolean("IsAppAlive", false) == isAlive)
		{
			if (isAlive)
				crashedLastRun = true;
		}
		else
		{
			Editor editor = prefs.edit();
			editor.putBoolean("IsAppAlive", isAlive);
			editor.apply();
		}
	}
	
	/**
	 * Once an instance exists, later calls return it, ignore their arguments and do not call the
	 * factory again.
	 */
	public static DCCore createInstance( Activity activity, Bundle savedInstanceState ) throws Exception
	{
		DCCore core;
		if (instance != null)
		{
			core = instance;
		}
		else 
		{
			if (factory == null)
				throw new Exception("Cannot create a DCCore instance - no initializer has been set!");
			
			core = factory.create(activity, savedInstanceState);
			instance = core;
		}
		
		return core;
	}
	
	public static DCCore getInstance()
	{
		return instance;
	}
	
	/**
	 * Silently drops the runnable when there is no core or no current activity.
	 */
	public static void runOnUiThread(Runnable runnable)
	{
		if (instance != null)
		{
			Activity activity = instance.getActivity();
			
			if (activity != null)
				activity.runOnUiThread( runnable );
		}
	}
	
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		if (socialServices != null)
			socialServices.activityResult(requestCode, resultCode, data);

		FacebookManager.getInstance().activityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Advertising gets the first chance at the press; only a press it does not consume is queued
	 * for native code.
	 */
	public void backPressed()
	{
	    if ((advertising == null) || (advertising.backPressed() == false))
            backPressedPending = true;
	}
	
	/**
	 * Each build method creates only the modules that are still null, so repeated calls keep
	 * existing objects and subclasses can preset their own.
	 */
	public void buildEarlyModules()
	{
		if (advertising == null)
			advertising = new DMAdvertising();
	}
	
	/**
	 * The constructors of these modules call DCCore.getInstance, so instance must already point at
	 * this core.
	 */
	public void buildModules()
	{
		// assets
		if (file == null)
			file = new DCFile();
		
		if (input == null)
			input = new DCInput();
		
		if (platform == null)
			platform = new DCPlatform();
		
		if (app == null)
			app = new DCApp();
		
		if (reachability == null)
			reachability = new DCReachability();
		
		if (httpManager == null)
			httpManager = new DCHttpManager();

		if (audio == null)
			audio = new DCAudio();
	}
	
	/**
	 * Ends the process at once, without running any other teardown.
	 */
	public void close()
	{
		Process.killProcess(Process.myPid());
	}
	
	public void destroy(Activity activity)
	{
		if (socialServices != null)
			socialServices.destroy(activity);

		if (licensing != null)
			licensing.destroy();

		if (advertising != null)
			advertising.destroy( activity );
		
		FacebookManager.getInstance().destroy();
	}
	
	/**
	 * Needs a current activity with an intent, and app must already be built. It runs after
	 * nativeStart, so the launch URL, stored time sync and crash flag reach a started engine.
	 */
	public void finishInitialisation()
	{
		Activity activity = this.getActivity();
		
	    Intent intent = activity.getIntent();
        notifications = new DMNotifications( activity, intent.getAction(), intent.getExtras() );
        notifications.resume(activity);

        Uri data = intent.getData();
        if (data != null)
        	nativeOpenUrl(data.toString());
        
		SharedPreferences prefs = this.getSharedPreferences();
		if (prefs.contains("SyncReceviedTime") && prefs.contains("SyncReceivedStartupTime") && prefs.contains("SyncReceviedTime"))
		{
			long syncReceivedTime = prefs.getLong("SyncReceviedTime", 0);
			long syncReceivedStartupTime = prefs.getLong("SyncReceivedStartupTime", 0);
			long syncTime = prefs.getLong("SyncTime", 0);
			// The stored longs are widened back to double for native code.
			nativeLoadTimeSynchronicity(syncReceivedTime, syncReceivedStartupTime, syncTime);
		}
		
		if (crashedLastRun == true)
		{
			app.setAppAbnormalTerminateFlag(true);
		}
	}
	
	public Activity getActivity()
	{
		return (application != null) ? application.getActivity() : null;
	}
	
	public PhoenixApplication getApplication()
	{
		return application;
	}
	
	public DCApp getDCApp()
	{
		return app;
	}
	
	public DCAudio getDCAudio()
	{
		return audio;
	}

	public DCFile getDCFile()
	{
		return file;
	}
	
	public DCHttpManager getDCHttpManager()
	{
		return httpManager;
	}
	
	public DCInput getDCInput()
	{
		return input;
	}
	
	public DCLicensing getDCLicensing()
	{
		return licensing;
	}
	
	public DCPlatform getDCPlatform()
	{
		return platform;
	}

	public DCReachability getDCReachability()
	{
		return reachability;
	}
	
	public DMAdvertising getDMAdvertising()
	{
		return advertising;
	}
	
	public DMNotifications getDMNotifications()
	{
		return notifications;
	}
	
	public DMSocialServices getDMSocialServices()
	{
		return socialServices;
	}
	
	/**
	 * Assumes the current activity is a PhoenixActivity; a null or different activity throws.
	 */
	public boolean getDisplaySleep()
	{
		return ((PhoenixActivity)getActivity()).getDisplaySleep();
	}
	
	public Bundle getMetadataBundle()
	{
		return metadataBundle;
	}
	
	public String getPlatformName()
	{
		return "Unknown";
	}
	
	public int getScreenHeight()
	{
		return this.screenHeight;
	}
	
	public int getScreenWidth()
	{
		return this.screenWidth;
	}
	
	public float getScreenshotQuality()
	{
		return screenshotQuality;
	}
	
	public int getScreenshotWidth()
	{
		return screenshotWidth;
	}
	
	/**
	 * One private file named "Preferences" is shared by every module. It is reached through the
	 * singleton, so instance must be set.
	 */
	public SharedPreferences getSharedPreferences()
	{
		return DCCore.getInstance().getApplication().getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
	}

	public void newIntent(Activity activity, Intent intent)
	{
		if (notifications != null)
			notifications.newIntent(activity, intent);
	}
	
	/**
	 * Writes alive=false first, so the next resume is not taken as a crash. Clearing the GL
	 * context and last size makes the next surfaceChanged count as a change and call
	 * nativeRestart.
	 */
	public void pause(Activity activity)
	{
		setAppAlive(false);
		
		if (socialServices != null)
			socialServices.pause(activity);
		
		if (input != null)
			input.pause(activity);

		if (audio != null)
			audio.pause(activity);
		
		if (notifications != null)
			notifications.pause(activity);

		if (advertising != null)
			advertising.pause(activity);
		
		// facebook
		FacebookManager.getInstance().pause();
		
		nativePause();
		
    	glContext = null;
		lastWidth = 0;
		lastHeight = 0;
	}

	public void resetTimeSynchronicity()
	{
		SharedPreferences prefs = this.getSharedPreferences();
		Editor e = prefs.edit();
		e.remove("SyncReceviedTime");
		e.remove("SyncReceivedStartupTime");
		e.remove("SyncTime");
		e.apply();
	}
	
	public void resetTimer()
	{
		nativeResetTimer();
	}
	
	/**
	 * Writes alive=true; see setAppAlive for how a missing pause is detected.
	 */
	public void resume(Activity activity)
	{
		setAppAlive(true);
		
		if (socialServices != null)
			socialServices.resume(activity);
		
		if (input != null)
			input.resume(activity);
		
		if (audio != null)
			audio.resume(activity);

		if (notifications != null)
			notifications.resume(activity);

		if (advertising != null)
			advertising.resume(activity);

		FacebookManager.getInstance().resume();
		
		nativeResume();
	}
	
	public void saveInstanceState(Bundle outState)
	{
		FacebookManager.getInstance().saveInstanceState(outState);
	}

	/**
	 * Sends at once when ready; otherwise the report waits in the queue for update.
	 */
	public void sendErrorReport(String msg, String log)
	{
	    ErrorReport errorReport = new ErrorReport(msg, log);
	    
	    if (errorReport.isReady())
	        errorReport.send();
	    else
	        pendingErrorReports.add(errorReport);
	}
	
	public void setDisplaySleep(boolean flag)
	{
		((PhoenixActivity) this.getActivity()).setDisplaySleep(flag);
	}
	
	public void setScreenshotParameters(int outputTextureWidth, float quality)
	{
		screenshotWidth = outputTextureWidth;
		screenshotQuality = quality;
	}
	
	/**
	 * Loads the crash library's paths from the activity and points native crash capture at its
	 * files path. It then folds the one-shot "crashOnLastRun" preference into crashedLastRun
	 * before registering the crash manager.
	 */
	public void setupCrashManager( String appIdentifier)
	{
		Activity activity = getActivity();
		
		net.hockeyapp.android.Constants.loadFromContext(activity);
		nativeSetupBreakpad( net.hockeyapp.android.Constants.FILES_PATH );
		
		boolean crashLastRun = false;
		SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
		if (prefs.getBoolean("crashOnLastRun", false) == true)
		{
			Editor editor = prefs.edit();
			editor.remove("crashOnLastRun");
			// commit removes the flag synchronously, so the same crash is not counted on the next
			// launch.
			editor.commit();
			
			crashLastRun = true;
		}
		
		crashedLastRun = crashedLastRun | crashLastRun;
		
		// setup hockey app crash handler
		net.hockeyapp.android.CrashManager.register(activity, appIdentifier);
	}

	public void start(Activity activity)
	{
		if (socialServices != null)
			socialServices.start(activity);
		
		if (advertising != null)
			advertising.start(activity);
	}
	
	public void stop(Activity activity)
	{
		if (socialServices != null)
			socialServices.stop(activity);

		if (advertising != null)
			advertising.stop( activity );
	}
	
	/**
	 * The casts truncate toward zero; for example, 1234.9 is stored as 1234.
	 */
	public void storeTimeSynchronicity(double syncReceivedTime, double syncReceivedStartupTime, double syncTime)
	{
		SharedPreferences prefs = this.getSharedPreferences();
		Editor e = prefs.edit();
		e.putLong("SyncReceviedTime", (long)syncReceivedTime);
		e.putLong("SyncReceivedStartupTime", (long)syncReceivedStartupTime);
		e.putLong("SyncTime", (long)syncTime);
		e.apply();
	}
	
	/**
	 * Example: a first call with 1920x1080 sets portrait to true. A later 1080x1920 matches
	 * portrait && height > width, so it is swapped back to 1920x1080.
	 */
	public void surfaceChanged( GL10 gl, int width, int height)
	{
		if (initialised && ((portrait && height > width) || (!portrait && width > height)))
		{
			screenWidth = height;
			screenHeight = width;
		}
		else
		{
			screenWidth = width;
			screenHeight = height;
		}
		
		// Skips the native calls when the context and size are unchanged, so repeated identical
		// callbacks do no work beyond notifying the platform.
		if (gl != glContext || this.screenWidth != lastWidth || this.screenHeight != lastHeight)
		{
			glContext = gl;
			
			lastWidth = this.screenWidth;
			lastHeight = this.screenHeight;
			
			if (initialised)
			{
				nativeRestart(this.screenWidth, this.screenHeight);
			}
			else
			{
				// Set before initialised becomes true, so the swap check above uses it from the
				// next call.
				portrait = (this.screenWidth > this.screenHeight);
				
				buildModules();
				
				nativeStart(this.screenWidth, this.screenHeight);

				finishInitialisation();
				
				initialised = true;
			}
		}
		
		// platform exists only after buildModules, so this relies on the first call having gone
		// through the init path.
		platform.surfaceChanged(this.screenWidth, this.screenHeight);
	}
	
	public void surfaceCreated( GL10 gl)
	{
		nativeRebuild();
	}
	
	/**
	 * input must exist, so this must not run before the first surfaceChanged.
	 */
	public void surfaceUpdate()
	{
		input.updateTouches();
		
		Activity activity = this.getActivity();

		if (advertising != null)
			advertising.update(activity);

		if (licensing != null)
			licensing.update();
		
		if (audio != null)
			audio.update(activity);

		if (socialServices != null)
			socialServices.update(activity);

		update();
		
		if (backPressedPending)
		{
		    nativeBackPressed();
		    
		    backPressedPending = false;
		}
	}
	
	public void takeScreenshot()
	{
		((PhoenixActivity)getActivity()).takeScreenshot();
	}
	
	public void update()
	{
	    FacebookManager.getInstance().update();
	    
		nativeUpdate();
		
		// If any queued report is not ready, none are sent this frame. Because readiness is
		// global, the reports all go together or all wait, and are then cleared together.
		if (!pendingErrorReports.isEmpty())
		{
            for (int i = 0; i < pendingErrorReports.size(); ++i)
            {
                ErrorReport errorReport = pendingErrorReports.get(i);
                if (!errorReport.isReady())
                    return;
            }
            
            for (int i = 0; i < pendingErrorReports.size(); ++i)
            {
                ErrorReport errorReport = pendingErrorReports.get(i);
                errorReport.send();
            }
            
            pendingErrorReports.clear();
		}
	}
}
