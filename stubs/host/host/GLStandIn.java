/*
 * Host stand-in for the GL renderer. The shadow keeps PhoenixView's renderer for the start to drive
 * (the real setRenderer starts a GL thread that never gets a surface here) and keeps the render
 * mode; onPause and onResume stay as Robolectric's GLSurfaceView shadow has them. FakeGL is the GL
 * context: a framebuffer that a run can fill and glReadPixels reads; other GL calls do nothing.
 */
package host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class GLStandIn extends ShadowGLSurfaceView
{
	private GLSurfaceView.Renderer renderer = null;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		this.renderer = renderer;
	}

	@Implementation
	protected void setRenderMode(int renderMode)
	{
		this.renderMode = renderMode;
	}

	@Implementation
	protected int getRenderMode()
	{
		return renderMode;
	}

	public GLSurfaceView.Renderer getRenderer()
	{
		return renderer;
	}

	public static final class FakeGL implements InvocationHandler
	{
		public final int width;
		public final int height;
		/** Pixels as GL keeps them: rows from the bottom, each int the bytes R, G, B, A in memory order. */
		public final int[] framebuffer;
		public final GL10 gl;

		public FakeGL(int width, int height)
		{
			this.width = width;
			this.height = height;
			framebuffer = new int[width * height];
			gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if (method.getName().equals("glReadPixels"))
			{
				int x = (Integer)args[0], y = (Integer)args[1], w = (Integer)args[2], h = (Integer)args[3];
				IntBuffer out = (IntBuffer)args[6];
				for (int row = y; row < y + h; row++)
					out.put(framebuffer, row * width + x, w);
			}
			return (method.getReturnType() == int.class) ? Integer.valueOf(0) : null;
		}
	}
}
