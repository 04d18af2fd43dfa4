/*
 * The start, host stand-in for Android and the GL thread: launches PhoenixActivity under Robolectric
 * through create, start, resume and window focus, then does the GL thread's part on PhoenixView's
 * renderer (surface created, surface changed to a size, a few frames), letting the main looper run
 * between frames, and prints the engine's record. It runs only when named:
 *     mvn -q test -Dtest=PhoenixStart
 * The tests start the app through the same steps.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;

import com.elritia.phoenix.DCCore;
import com.elritia.phoenix.DCHttpManager;
import com.elritia.phoenix.DDStoreGoogle;
import com.elritia.phoenix.ExpansionManager;
import com.elritia.phoenix.FacebookManager;
import com.elritia.phoenix.FileDownloaderService;
import com.elritia.phoenix.GoogleRemoteNotifications;
import com.elritia.phoenix.PhoenixActivity;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoenixStart
{
	public static final int WIDTH = 1280;
	public static final int HEIGHT = 720;

	public static ActivityController<PhoenixActivity> controller = null;
	/** The GL context of the current surface. */
	public static GLStandIn.FakeGL gl = null;

	@Test
	public void start()
	{
		launch(null);
		surface(WIDTH, HEIGHT);
		frames(5);

		for (Engine.Call call : Engine.record)
			System.out.println(call);
		System.out.println("DCHttpManager.requestConnect() = " + DCHttpManager.requestConnect());
	}

	/**
	 * A new process (none of an earlier run's singletons, an empty record) and the launch.
	 */
	public static PhoenixActivity launch(Intent intent)
	{
		ReflectionHelpers.setStaticField(DCCore.class, "instance", null);
		ReflectionHelpers.setStaticField(DCCore.class, "factory", null);
		ReflectionHelpers.setStaticField(FacebookManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DDStoreGoogle.class, "instance", null);
		ReflectionHelpers.setStaticField(ExpansionManager.class, "instance", null);
		ReflectionHelpers.setStaticField(GoogleRemoteNotifications.class, "instance", null);
		Class<?> view = ReflectionHelpers.loadClass(PhoenixStart.class.getClassLoader(), "com.elritia.phoenix.PhoenixView");
		ReflectionHelpers.setStaticField(view, "hasFocus", true);
		ReflectionHelpers.setStaticField(view, "needsTimerReset", false);
		ReflectionHelpers.setStaticField(view, "paused", true);
		ReflectionHelpers.setStaticField(view, "running", false);
		ReflectionHelpers.setStaticField(Session.class, "active", null);
		Engine.reset();

		// Android binds FileDownloaderService in process.
		Application app = RuntimeEnvironment.getApplication();
		Intent service = new Intent(app, FileDownloaderService.class);
		IBinder binder = Robolectric.buildService(FileDownloaderService.class, service).create().get().onBind(service);
		shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), binder);

		controller = Robolectric.buildActivity(PhoenixActivity.class, intent).create().start().resume().visible().windowFocusChanged(true);
		return controller.get();
	}

	public static GLSurfaceView.Renderer renderer()
	{
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		return ((GLStandIn)Shadow.extract(content.getChildAt(0))).getRenderer();
	}

	/** The GL thread gets a new surface of this size. */
	public static void surface(int width, int height)
	{
		gl = new GLStandIn.FakeGL(width, height);
		renderer().onSurfaceCreated(gl.gl, null);
		renderer().onSurfaceChanged(gl.gl, width, height);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The GL thread draws frames; the main looper runs after each. */
	public static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			renderer().onDrawFrame(gl.gl);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
