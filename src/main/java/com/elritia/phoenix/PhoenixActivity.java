/*
 * Hosts the game as one full-screen Activity. onCreate loads native code through PhoenixLoader,
 * creates the DCCore singleton, builds its early modules and installs a PhoenixView as the
 * content. Each lifecycle callback goes to glView or DCCore only while enabled is true, so
 * disable() cuts the game off from Android events without finishing the activity. Focus changes
 * and system UI visibility changes both lead to applyImmersiveMode, so the system bars stay hidden
 * while the window has focus. Screenshots are read back from glView, shrunk to DCCore's width
 * limit and written as a JPEG into the cache directory, where they stay until clearScreenshot().
 */
package com.elritia.phoenix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PhoenixActivity extends Activity
{
	/**
	 * True lets the screen time out and false keeps FLAG_KEEP_SCREEN_ON set. The runnable in
	 * setDisplaySleep reads it on the UI thread.
	 */
	private boolean displaySleep = true;
	/**
	 * Last focus state seen. The system UI listener re-applies immersive mode only while this is
	 * true.
	 */
	private boolean windowFocused = false;
	/**
	 * Set only at the end of a successful onCreate while enabled. The forwarding methods below
	 * need it to have been set.
	 */
	private PhoenixView glView = null;
	/**
	 * The most recent JPEG written by takeScreenshot, or null after clearScreenshot.
	 */
	private File screenshotFile = null;
	/**
	 * Gates every call forwarded to DCCore and glView. onWindowFocusChanged and the metadata block
	 * in onResume are not gated.
	 */
	private boolean enabled = true;

	/**
	 * Hides the system bars according to API level. KitKat and later use sticky immersive mode,
	 * Jelly Bean hides the status bar and dims navigation, and ICS only dims. Older devices are
	 * left as they are.
	 */
	@SuppressLint("InlinedApi")
	private void applyImmersiveMode()
	{
		final View decorView = getWindow().getDecorView();
		final int sdkVer = android.os.Build.VERSION.SDK_INT;
		if (sdkVer >= android.os.Build.VERSION_CODES.KITKAT)
		{
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
											View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
											View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
											View.SYSTEM_UI_FLAG_FULLSCREEN |
											View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
											View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		else if (sdkVer >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
											View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
											View.SYSTEM_UI_FLAG_LOW_PROFILE |
											View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		else if (sdkVer >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	public void clearScreenshot()
	{
		// Deleting and nulling together means getScreenshot returns null afterwards and a second
		// call does nothing.
		if (null != screenshotFile)
		{
			screenshotFile.delete();
			screenshotFile = null;
		}
	}

	public void disable()
	{
		enabled = false;
	}

	public void enable()
	{
		enabled = true;
	}

	public boolean getDisplaySleep()
	{
		return displaySleep;
	}

	public File getScreenshot()
	{
		return screenshotFile;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// The superclass handles the result first. DCCore sees it only while enabled.
		if (enabled) DCCore.getInstance().activityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is never called, so Back does not finish the activity. DCCore
		// decides what Back does, and while disabled Back is ignored.
		if (enabled) DCCore.getInstance().backPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Set before super.onCreate so the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		super.onCreate(savedInstanceState);

		if (enabled)
		{
			// A failure here is only printed, and onCreate carries on.
			try
			{
				// invoke PhoenixLoader.doLoad() via reflection
				Class.forName("com.elritia.phoenix.PhoenixLoader").getMethod("doLoad").invoke(null);
			}
			catch (final Exception e) { e.printStackTrace(); }

			((PhoenixApplication)getApplication()).setActivity(this);

			final DCCore dcCore;

			try
			{
				dcCore = DCCore.createInstance(this, savedInstanceState);
			}
			catch (final Exception e)
			{
				Log.e("Phoenix", "Failed to create DCCore: " + e.getMessage());
				e.printStackTrace();
				// Returning early, disabled, leaves glView null and sets no content view; no later
				// callback reaches the missing core or view.
				enabled = false;
				return;
			}

			dcCore.buildEarlyModules();

			// setOnSystemUiVisibilityChangeListener exists from API 11.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
						new View.OnSystemUiVisibilityChangeListener()
								 {
									 @Override
									 public final void onSystemUiVisibilityChange(final int visibility)
									 {
										 // Re-enter immersive mode if UI becomes visible and we have focus.
										 if (0 == visibility && windowFocused)
											 applyImmersiveMode();
									 }
								 });
			}

			// The HockeyApp ID is optional. Without the manifest entry no crash manager is set up.
			final Bundle md = DCCore.getInstance().getMetadataBundle();
			if (null != md)
			{
				final String hockeyAppId = md.getString("com.elritia.phoenix.HOCKEY_APP_ID");
				if (null != hockeyAppId)
					dcCore.setupCrashManager(hockeyAppId);
			}

			// Called by hand before glView exists, so windowFocused is true and immersive mode is
			// applied at once. The null check in onWindowFocusChanged skips the view here.
			onWindowFocusChanged(true);

			// Built with the application context, not this activity.
			glView = new PhoenixView(getApplication());
			setContentView(glView);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (enabled) glView.onDestroy(this);
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		if (enabled) glView.onNewIntent(this, intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (enabled) glView.onPause(this);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		super.onResume();

		if (enabled)
		{
			glView.onResume(this);
			// Points the application at this activity again on every resume.
			DCCore.getInstance().getApplication().setActivity(this);
		}

		// Runs even while disabled. The anonymous listener's onNewCrashesFound override records an
		// abnormal termination on the DCApp when one exists, and otherwise in DCCore.crashedLastRun.
		final Bundle md = (null != DCCore.getInstance()) ? DCCore.getInstance().getMetadataBundle() : null;
		if (null != md)
		{
			final String hockeyAppId = md.getString("com.elritia.phoenix.HOCKEY_APP_ID");
			if (null != hockeyAppId)
				net.hockeyapp.android.CrashManager.register(this, hockeyAppId, new net.hockeyapp.android.CrashManagerListener()
				{
					@Override
					public final void onNewCrashesFound()
					{
						super.onNewCrashesFound();
						final DCCore dc = DCCore.getInstance();
						final DCApp app = dc.getDCApp();
						if (null != app)
							app.setAppAbnormalTerminateFlag(true);
						else
							dc.crashedLastRun = true;
					}
				});
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// DCCore adds its state to the same bundle that onCreate later passes to
		// DCCore.createInstance.
		if (enabled) DCCore.getInstance().saveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (enabled) glView.onStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (enabled) glView.onStop(this);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		// Stored first so the system UI listener reads the current focus.
		windowFocused = hasFocus;

		super.onWindowFocusChanged(hasFocus);

		if (null != glView)
			glView.onWindowFocusChanged(this, hasFocus);

		if (hasFocus)
			applyImmersiveMode();
	}

	public void setDisplaySleep(final boolean sleep)
	{
		displaySleep = sleep;
		// Window flags are changed on the UI thread. The runnable reads displaySleep when it runs,
		// so if several calls queue up, the last stored value is applied.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (displaySleep)
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public void takeScreenshot()
	{
		// A null bitmap (a failed GL read) writes nothing and leaves screenshotFile as it was.
		final Bitmap b = glView.takeScreenshot();
		if (null != b)
		{
			final DCCore dc = DCCore.getInstance();

			final int origWidth = b.getWidth();
			final int maxWidth = dc.getScreenshotWidth();
			final Bitmap b2;
			// Only wider captures are scaled, and aspect ratio is kept. For example, origWidth
			// 1920 and maxWidth 960 give s = 0.5, so a 1080-high capture becomes 960x540.
			if (maxWidth < origWidth)
			{
				final float s = maxWidth * 1.0f / origWidth;
				final int height = (int)(b.getHeight() * s);
				b2 = Bitmap.createScaledBitmap(b, maxWidth, height, true);
			}
			else
				b2 = b;

			try
			{
				// Each call creates a new uniquely named file in the cache dir. Quality is
				// multiplied by 100 for compress, so 0.8 gives 80.
				final File f = File.createTempFile("screenshot", ".jpg", getCacheDir());
				final OutputStream fos = new FileOutputStream(f);
				b2.compress(Bitmap.CompressFormat.JPEG, (int)(dc.getScreenshotQuality() * 100.0f), fos);
				fos.flush();
				fos.close();
				// Assigned only after the stream closes, so a failed write keeps the previous
				// reference.
				screenshotFile = f;
			}
			catch (final Exception e) {}
		}
	}
}
