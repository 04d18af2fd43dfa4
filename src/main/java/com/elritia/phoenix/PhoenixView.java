/*
 * Renders the game through a GLSurfaceView whose renderer passes every frame and surface event to
 * the DCCore singleton on the GL thread. The activity calls the lifecycle methods here. They flip
 * static flags that the renderer reads each frame, so the core updates only while running and
 * focused, and its timer is reset once after every start, resume or regained focus. The paused
 * flag keeps DCCore's pause and resume calls strictly alternating, whether they come from
 * lifecycle or focus changes. EGL setup is customised: a chooser picks an RGB config with depth
 * and stencil and no multisampling, and a factory logs EGL errors around context creation.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class PhoenixView extends GLSurfaceView
{
	/**
	 * All these flags are static, so they are shared by every PhoenixView and read from the
	 * renderer thread.
	 */
	private static boolean hasFocus = true;
	@SuppressWarnings("FieldCanBeLocal")
	private static String logTag = "Phoenix";
	/**
	 * Set by UI-side callbacks and cleared by onDrawFrame, so core.resetTimer runs once on the
	 * next frame.
	 */
	private static boolean needsTimerReset = false;
	/**
	 * Starts true so the first onResume or focus gain sends DCCore a resume.
	 */
	private static boolean paused = true;
	private static boolean running = false;
	/**
	 * The last GL10 handed to the renderer. takeScreenshot reads pixels through it.
	 */
	private static GL10 gl = null;

	private static final class EglConfigChooser implements EGLConfigChooser
	{
		private static int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
		/**
		 * The minimum request for eglChooseConfig: at least 4 bits per colour channel plus the
		 * renderable type above. Depth and stencil are filtered later in chooseBestConfig.
		 */
		private static int[] configSpec = { EGL10.EGL_RED_SIZE,	     4,
											EGL10.EGL_GREEN_SIZE,    4,
											EGL10.EGL_BLUE_SIZE,     4,
											EGL10.EGL_RENDERABLE_TYPE, renderableType,
											EGL10.EGL_NONE };

		/**
		 * Single-slot out-parameter reused by every eglGetConfigAttrib query.
		 */
		private int[] configResult = new int[1];

		public EglConfigChooser() {}

		private int getConfigAttrib(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final int attribute)
		{
			final int result;
			// A failed query reads as 0, which fails the colour, depth and stencil checks below.
			if (egl.eglGetConfigAttrib(display, config, attribute, configResult))
				result = configResult[0];
			else
				result = 0;
			return result;
		}

		private EGLConfig chooseBestConfig(final EGL10 egl, final EGLDisplay display, final EGLConfig[] configArray)
		{
			EGLConfig result = null;
			int iMax = 0, dMax = 0, sMax = 0;
			for (EGLConfig myConfig : configArray)
			{
				final int red       = getConfigAttrib(egl, display, myConfig, EGL10.EGL_RED_SIZE);
				final int green     = getConfigAttrib(egl, display, myConfig, EGL10.EGL_GREEN_SIZE);
				final int blue      = getConfigAttrib(egl, display, myConfig, EGL10.EGL_BLUE_SIZE);
				final int depth     = getConfigAttrib(egl, display, myConfig, EGL10.EGL_DEPTH_SIZE);
				final int stencil   = getConfigAttrib(egl, display, myConfig, EGL10.EGL_STENCIL_SIZE);
				final int samples   = getConfigAttrib(egl, display, myConfig, EGL10.EGL_SAMPLES);
				// A config wins when it has colour, depth over 8 bits, stencil and no samples, and
				// its colour sum, depth and stencil are each at least the current best. Ties go to
				// the later config. For example, after 5+6+5 with depth 16 and stencil 8, an 8+8+8
				// config with depth 24 and stencil 8 replaces it, but one with depth 24 and
				// stencil 0 is skipped. Returns null when none qualifies.
				if (	(red     > 0) &&
						(green   > 0) &&
						(blue    > 0) &&
						(depth   > 8) &&    // We need depth buffers
						(stencil > 0) &&    // We need stencil buffers
						(samples <= 0) &&   // No anti-aliasing please
						(iMax   <= red + green + blue) &&
						(dMax   <= depth) &&
						(sMax   <= stencil) &&
						(0 >= samples) )
				{
					iMax = red + green + blue;
					dMax = depth;
					sMax = stencil;
					result = myConfig;
				}
			}
			return result;
		}

		@Override
		public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display)
		{
			final EGLConfig result;

			final int[] numConfig = new int[1];
			// The first call only counts matches. The second fills an array of that size.
			egl.eglChooseConfig(display, configSpec, null, 0, numConfig);
			final int configSize = numConfig[0];

			// Throwing stops surface setup when nothing matches. A null from chooseBestConfig is
			// returned as is.
			if (0 >= configSize)
				throw new IllegalArgumentException("No configs match configSpec");
			else
			{
				final EGLConfig[] myConfig = new EGLConfig[configSize];
				egl.eglChooseConfig(display, configSpec, myConfig, configSize, numConfig);
				result = chooseBestConfig(egl, display, myConfig);
			}
			return result;
		}
	}

	private static final class EglContextFactory implements EGLContextFactory
	{
		private EglContextFactory() {}

		@Override
		public final EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config)
		{
			Log.w(logTag, "creating OpenGL ES 2.0 context");

			// Just to be safe, output all EGL errors to logcat
			int eglError = egl.eglGetError();
			while (eglError != EGL10.EGL_SUCCESS)
			{
				Log.e(logTag, String.format("%s: EGL error: 0x%x", "Before eglCreateContext", eglError));
				eglError = egl.eglGetError();
			}

			final int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

			final EGLContext result = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);

			eglError = egl.eglGetError();
			while (eglError != EGL10.EGL_SUCCESS)
			{
				Log.e(logTag, String.format("%s: EGL error: 0x%x", "After eglCreateContext", eglError));
				eglError = egl.eglGetError();
			}

			return result;
		}

		@Override
		public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context)
		{
			egl.eglDestroyContext(display, context);
		}
	}

	private static final class GlRenderer implements Renderer
	{
		private DCCore core = null;

		public GlRenderer()
		{
			super();
			core = DCCore.getInstance();
		}

		@Override
		public final void onDrawFrame(final GL10 gl10)
		{
			// Refreshed every frame so takeScreenshot uses the current surface's GL10.
			PhoenixView.gl = gl10;

			// The flag is used up on the first frame after it is set, whether or not the core
			// updates on that frame.
			if (needsTimerReset)
			{
				needsTimerReset = false;
				core.resetTimer();
			}

			// Only update core if the game is running
			if (running && hasFocus)
				core.surfaceUpdate();
		}

		@Override
		public final void onSurfaceChanged(final GL10 gl10, final int width, final int height)
		{
			PhoenixView.gl = gl10;

			// The static field was assigned just above, so it is not null here.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			core.surfaceChanged(gl10, width, height);
		}

		@Override
		public final void onSurfaceCreated(final GL10 gl10, final EGLConfig eglConfig)
		{
			PhoenixView.gl = gl10;

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			core.surfaceCreated(gl10);
		}
	}

	public PhoenixView(final Context context)
	{
		super(context);

		// Set up egl config and context factories
		setEGLContextFactory(new EglContextFactory());
		setEGLConfigChooser(new EglConfigChooser());

		// Asks GLSurfaceView to keep the EGL context across pause, so GL objects need not be
		// rebuilt. The call exists from Honeycomb.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			setPreserveEGLContextOnPause(true);

		// Must follow the chooser and factory setters, because GLSurfaceView rejects them once a
		// renderer is set.
		setRenderer(new GlRenderer());
	}

	public void onDestroy(final Activity activity)
	{
		// Cleared before DCCore is destroyed so the renderer stops calling surfaceUpdate.
		running = false;
		final DCCore dc = DCCore.getInstance();
		if (null != dc)
			dc.destroy(activity);
	}

	public void onNewIntent(final Activity activity, final Intent intent)
	{
		final DCCore dc = DCCore.getInstance();
		if (null != dc)
			dc.newIntent(activity, intent);
	}

	public void onPause(final Activity activity)
	{
		// DCCore is paused only if a focus loss has not already paused it.
		super.onPause();

		running = false;

		final DCCore dc = DCCore.getInstance();
		if (null != dc && !paused)
		{
			paused = true;
			dc.pause(activity);
		}

		// Render only when requested
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void onResume(final Activity activity)
	{
		super.onResume();

		// Both flags are set before DCCore resumes. The renderer picks them up on its next frame.
		needsTimerReset = true;
		running = true;

		// Let the DcCore know that the game become active
		// This will only send the 'resume' message if the game was previously 'paused'
		final DCCore dc = DCCore.getInstance();
		if (null != dc && paused)
		{
			paused = false;
			dc.resume(activity);
		}

		// Set rendering to continuous
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	/**
	 * Sets the same flags as onResume, but always forwards start, with no paused bookkeeping.
	 */
	public void onStart(final Activity activity)
	{
		needsTimerReset = true;
		running = true;

		final DCCore dc = DCCore.getInstance();
		if (null != dc)
			dc.start(activity);
	}

	public void onStop(final Activity activity)
	{
		running = false;
		// send the stop message
		if (null != DCCore.getInstance())
			DCCore.getInstance().stop(activity);
	}

	/**
	 * Every touch is consumed by returning true, even when DCCore or its input module is missing.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		final DCCore dc = DCCore.getInstance();
		if (null != dc)
		{
			final DCInput input = dc.getDCInput();
			if (null != input)
				input.processTouchEvent(event);
		}
		return true;
	}

	/**
	 * Only a false-to-true change asks for a timer reset. Repeated true calls, such as the one
	 * from PhoenixActivity.onCreate, do not.
	 */
	public void onWindowFocusChanged(final Activity activity, final boolean hasFocus)
	{
		// reset the timer when focus is regained
		if (PhoenixView.hasFocus != hasFocus && hasFocus)
			needsTimerReset = true;

		PhoenixView.hasFocus = hasFocus;

		final DCCore dc = DCCore.getInstance();
		if (hasFocus)
		{
			if (null != dc && paused)
			{
				paused = false;
				dc.resume(activity);
			}

			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
		else
		{
			// running is left as it is; only the core is paused
			if (null != dc && !paused)
			{
				paused = true;
				dc.pause(activity);
			}
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

	/**
	 * Reads the full framebuffer at DCCore's screen size through gl, which the renderer must
	 * already have set. A GLException yields null.
	 */
	public Bitmap takeScreenshot()
	{
		Bitmap result = null;

		final DCCore dc = DCCore.getInstance();
		final int width = dc.getScreenWidth();
		final int height = dc.getScreenHeight();

		// array receives the raw read, and pixels receives the converted, upright image.
		final int[] pixels = new int[width * height];

		final int[] array = new int[width * height];
		final IntBuffer buf = IntBuffer.wrap(array);
		buf.position(0);

		try
		{
			gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
			for (int i = 0; i < height; ++i)
			{
				for (int j = 0; j < width; ++j)
				{
					// Swaps bits 0-7 with bits 16-23 and keeps the other two bytes, so 0xAABBCCDD
					// becomes 0xAADDCCBB and red and blue trade places.
					int pix = array[i * width + j];
					int pb = (pix >> 16) & 0xff;
					int pr = (pix << 16) & 0x00ff0000;
					int pix1 = pix & 0xff00ff00 | pr | pb;
					// GL rows start at the bottom, so row i goes to row height - i - 1. With
					// height 4, row 0 lands in row 3.
					pixels[(height - i - 1) * width + j] = pix1;
				}
			}

			result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		}
		catch (final GLException e) {}

		return result;
	}
}
