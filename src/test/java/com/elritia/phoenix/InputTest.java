/*
 * Launches the app through PhoenixStart and checks what reaches the engine, read back from
 * Engine.record. It covers touches dispatched to the game view, sensor events sent through
 * Robolectric's sensor manager, surface size changes and a deep-link intent. Touches are queued
 * and handed over in one nativeUpdateTouches call per frame, with positions scaled to -1..1 across
 * the surface.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import host.Engine;
import host.PhoenixStart;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	private static String c(String name)
	{
		return Engine.calls(name).toString();
	}

	private static float[] accel()
	{
		List<Engine.Call> calls = Engine.calls("DCInput.nativeUpdateAccelerometer");
		// Three floats per nativeUpdateAccelerometer call: value i comes from call i / 3, argument
		// i % 3, so two calls give x, y, z, x, y, z.
		float[] values = new float[calls.size() * 3];
		for (int i = 0; i < values.length; i++)
			values[i] = (Float)calls.get(i / 3).args.get(i % 3);
		return values;
	}

	private static MotionEvent touch(int action, float... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			p[i] = new MotionEvent.PointerProperties();
			// Ids are 0, 3, 6 rather than the indices, so the output shows that the pointer id,
			// not the index, is passed on.
			p[i].id = i * 3;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, p, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachEngineOnNextFrame()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(1280, 720);
		View view = ((ViewGroup)PhoenixStart.controller.get().findViewById(android.R.id.content)).getChildAt(0);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 640, 180));
		// The pointer index 1 is packed into the action bits, marking the second pointer (id 3) as
		// the one going down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 1280, 720));
		assertEquals("[]", c("DCInput.nativeUpdateTouches"));
		PhoenixStart.frames(1);
		// Coordinates map as 2 * x / width - 1 and 2 * y / height - 1 with y unflipped: (640, 180)
		// on 1280 x 720 becomes (0.0, -0.5). The pointer-down event reports pointer 0 with phase 2
		// and the new pointer with phase 1.
		assertEquals("[DCInput.nativeUpdateTouches([id 0 phase 1 at 0.0,-0.5, id 0 phase 2 at -1.0,-1.0, id 3 phase 1 at 1.0,1.0], 3)]", c("DCInput.nativeUpdateTouches"));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 960, 360));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 960, 360));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 960, 360));
		Engine.reset();
		PhoenixStart.frames(2);
		// Move, up and cancel arrive as phases 2, 4 and 5. Two frames give a single call, so a
		// frame with no touches sends nothing.
		assertEquals("[DCInput.nativeUpdateTouches([id 0 phase 2 at 0.5,0.0, id 0 phase 4 at 0.5,0.0, id 0 phase 5 at 0.5,0.0], 3)]", c("DCInput.nativeUpdateTouches"));
	}

	@Test
	public void accelerometerModesRotationAndLowPass()
	{
		ShadowSensorManager ssm = shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		ssm.addSensor(accel);
		ssm.addSensor(gravity);
		PhoenixStart.launch(null);
		PhoenixStart.surface(1280, 720);
		DCInput input = DCCore.getInstance().getDCInput();
		input.setupAccelerometer(0);
		for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++)
		{
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
			ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] { 1, 2, 3 }).build());
		}
		// Each gravity reading (1, 2, 3) is turned by the display rotation: rotation 0 gives (-2,
		// 1, 3), 1 gives (-1, -2, 3), 2 gives (2, -1, 3) and 3 leaves it as is.
		assertArrayEquals(new float[] { -2, 1, 3, -1, -2, 3, 2, -1, 3, 1, 2, 3 }, accel(), 1e-4f);
		input.closeAccelerometer();
		assertEquals(0, ssm.getListeners().size());

		Sensor linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		ssm.addSensor(linear);
		ssm.addSensor(orientation);
		Sensor[] sensors = { gravity, linear, orientation };
		for (int mode = 1; mode < 3; mode++)
		{
			input.setupAccelerometer(mode);
			// Mode 1 listens to linear acceleration and mode 2 to orientation; mode 3 registers no
			// listener.
			assertTrue(ssm.hasListener(ssm.getListeners().get(0), sensors[mode]));
			input.closeAccelerometer();
		}
		input.setupAccelerometer(3);
		assertEquals(0, ssm.getListeners().size());

		// only a plain accelerometer: values pass a low-pass filter (gravity = filtered, user = raw - filtered)
		ssm.removeSensor(gravity);
		ssm.removeSensor(linear);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		Engine.reset();
		input.setupAccelerometer(0);
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 10, 0, 5 }).build());
		input.closeAccelerometer();
		input.setupAccelerometer(1);
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 10, 0, 5 }).build());
		// The numbers fit a filter of factor 0.2 whose state survives close and setup. Mode 0
		// sends 0.2 * (10, 0, 5) = (2, 0, 1). The second reading raises the filtered value to
		// (3.6, 0, 1.8), and mode 1 sends raw minus that, (6.4, 0, 3.2).
		assertArrayEquals(new float[] { 2, 0, 1, 6.4f, 0, 3.2f }, accel(), 1e-4f);
		PhoenixStart.controller.pause();
		assertEquals(0, ssm.getListeners().size());
	}

	@Test
	public void resizeKeepsFirstOrientation()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(1280, 720);
		assertEquals("[DCCore.nativeStart(1280, 720)]", c("DCCore.nativeStart"));
		// The first surface fixes the orientation the platform reports: 2 here for 1280 x 720, and
		// 0 below for 720 x 1280.
		assertEquals(2, DCCore.getInstance().getDCPlatform().getOrientation());
		PhoenixStart.surface(720, 1280);
		PhoenixStart.renderer().onSurfaceChanged(PhoenixStart.gl.gl, 720, 1280);
		PhoenixStart.surface(1920, 1080);
		// A size in the other orientation is swapped to match the first one: the two 720 x 1280
		// changes give one restart between them, at 1280 x 720.
		assertEquals("[DCCore.nativeRestart(1280, 720), DCCore.nativeRestart(1920, 1080)]", c("DCCore.nativeRestart"));
		assertEquals("[]", c("DCCore.nativeOpenUrl"));

		PhoenixStart.launch(null);
		PhoenixStart.surface(720, 1280);
		assertEquals(0, DCCore.getInstance().getDCPlatform().getOrientation());
		PhoenixStart.surface(1280, 720);
		// The swap runs the other way here; the first part's restarts are absent, so the record is
		// empty again after the second launch.
		assertEquals("[DCCore.nativeRestart(720, 1280)]", c("DCCore.nativeRestart"));
	}

	@Test
	public void deepLinkOpensUrlAtStart()
	{
		PhoenixStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("phoenixgame://level/3?x=1")));
		PhoenixStart.surface(1280, 720);
		assertEquals("[DCCore.nativeOpenUrl(phoenixgame://level/3?x=1)]", c("DCCore.nativeOpenUrl"));
	}
}
