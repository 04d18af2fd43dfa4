/*
 * Robolectric tests of services reached through DCCore: music state reported from the audio
 * manager and focus, the keep-screen-on flag, screenshots in the cache, stored time synchronicity
 * and process termination. started launches with a 1280 by 720 surface, which sets the
 * screenshot's source size. c renders the recorded calls for one name as a string to compare
 * whole.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Process;
import android.view.WindowManager;

import host.Engine;
import host.PhoenixStart;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
	private static String c(String name)
	{
		return Engine.calls(name).toString();
	}

	private static DCCore started()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(1280, 720);
		return DCCore.getInstance();
	}

	@Test
	public void userMusicStateFollowsOtherPlayersAndFocus()
	{
		// The shadow audio manager lets the test say whether another app is playing music.
		ShadowAudioManager audio = shadowOf((AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
		audio.setIsMusicActive(true);
		started();
		PhoenixStart.frames(1);
		// One frame reports true to the engine, and no audio focus is requested while other music
		// plays.
		assertEquals("[DCAudio.nativeUserMusicState(true)]", c("DCAudio.nativeUserMusicState"));
		assertNull(audio.getLastAudioFocusRequest());
		audio.setIsMusicActive(false);
		// Once that music stops, the next frame reports false; the following line relies on the
		// game having requested focus by then.
		PhoenixStart.frames(1);
		assertEquals("[DCAudio.nativeUserMusicState(true), DCAudio.nativeUserMusicState(false)]", c("DCAudio.nativeUserMusicState"));
		// Losing focus reports true at once, without waiting for a frame.
		audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals("[DCAudio.nativeUserMusicState(true), DCAudio.nativeUserMusicState(false), DCAudio.nativeUserMusicState(true)]", c("DCAudio.nativeUserMusicState"));
	}

	@Test
	public void displaySleepSetsKeepScreenOn()
	{
		DCCore core = started();
		// false keeps the screen on by setting FLAG_KEEP_SCREEN_ON; true clears the flag again.
		core.setDisplaySleep(false);
		int flags = PhoenixStart.controller.get().getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		core.setDisplaySleep(true);
		flags = PhoenixStart.controller.get().getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void screenshotIsUprightJpegInCache() throws Exception
	{
		DCCore core = started();
		int[] framebuffer = PhoenixStart.gl.framebuffer;
		// GL rows from the bottom, ints as bytes R,G,B,A: bottom half blue, top half red
		for (int i = 0; i < framebuffer.length; i++)
			framebuffer[i] = (i < framebuffer.length / 2) ? 0xffff0000 : 0xff0000ff;
		// A width of 640 scales the 1280 by 720 frame to 640 by 640*720/1280 = 360; the second
		// value is not checked here.
		core.setScreenshotParameters(640, 0.9f);
		core.takeScreenshot();
		PhoenixActivity activity = PhoenixStart.controller.get();
		File file = activity.getScreenshot();
		assertEquals(activity.getCacheDir(), file.getParentFile());
		byte[] jpeg = Files.readAllBytes(file.toPath());
		// JPEG data begins with the bytes FF D8.
		assertTrue(jpeg[0] == (byte)0xff && jpeg[1] == (byte)0xd8);
		Bitmap shot = BitmapFactory.decodeFile(file.getPath());
		assertEquals(640, shot.getWidth());
		assertEquals(360, shot.getHeight());
		// y 90 lies in the top half and 270 in the bottom; red on top and blue below shows the
		// bottom-up GL rows were flipped.
		int top = shot.getPixel(320, 90);
		int bottom = shot.getPixel(320, 270);
		assertTrue(Color.red(top) > 200 && Color.blue(top) < 60 && Color.blue(bottom) > 200 && Color.red(bottom) < 60);
		// 2000 exceeds the 1280 wide framebuffer, and the shot stays 1280 wide, so it is not
		// enlarged.
		core.setScreenshotParameters(2000, 0.9f);
		core.takeScreenshot();
		assertEquals(1280, BitmapFactory.decodeFile(activity.getScreenshot().getPath()).getWidth());
		file = activity.getScreenshot();
		// Clearing deletes the file and leaves no screenshot to return.
		activity.clearScreenshot();
		assertFalse(file.exists());
		assertNull(activity.getScreenshot());
	}

	@Test
	public void timeSyncStoredReachesNextStartUntilReset()
	{
		// Storing does not load the values in the same start.
		started().storeTimeSynchronicity(1000.9, 20, 3000);
		assertEquals("[]", c("DCCore.nativeLoadTimeSynchronicity"));
		// The next start loads them, with 1000.9 coming back as 1000.0; resetting then means a
		// third start loads nothing.
		started().resetTimeSynchronicity();
		assertEquals("[DCCore.nativeLoadTimeSynchronicity(1000.0, 20.0, 3000.0)]", c("DCCore.nativeLoadTimeSynchronicity"));
		started();
		assertEquals("[]", c("DCCore.nativeLoadTimeSynchronicity"));
	}

	@Test
	public void terminateEndsProcess()
	{
		// terminate kills the game's own process, which ShadowProcess records.
		started().getDCApp().terminate();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
