/*
 * Collects touch and motion sensor input on Android callback threads and hands it to native code.
 * processTouchEvent turns each pointer into a normalized touch and appends it to the write half of
 * a two-buffer store; updateTouches swaps the halves and passes the readable half to native code,
 * so input arriving meanwhile goes to the other half. setupAccelerometer registers a listener for
 * the chosen sensor, falling back to the raw accelerometer with a low-pass filter, and readings
 * are rotated to the display orientation before reaching native code. pause, resume and
 * closeAccelerometer remove or restore those listeners.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

public class DCInput 
{
	/**
	 * Touches beyond this count in one frame are dropped by addTouch.
	 */
	private static final int MAX_TOUCHES = 64;

	/**
	 * setupAccelerometer picks the mode by index, so 0 is GRAVITY, 1 USER_ACCELERATION, 2
	 * ROLL_PITCH_YAW and 3 INVALID, which also stands for no accelerometer in use.
	 */
	public enum AccelerometerMode
	{
		GRAVITY,
		USER_ACCELERATION,
		ROLL_PITCH_YAW,
		INVALID
	}	

	private DCCore core;
	private TouchSync touchSync;
	private SensorManager sensorManager;
	private AccelerometerMode accelerometerMode;
	private Display display;
	private SensorEventListener accelerometerListener;
	private SensorEventListener linearAccelerationListener;

	/**
	 * Touch objects are preallocated and reused; addTouch overwrites the fields of an existing
	 * slot.
	 */
	public class Touch 
	{
		public int mPhase;
		public int mPointerID;
		public int mTimeStamp;
		public float mX, mY;
	}

	public class TouchBuffer 
	{
		public int mTouchCount;
		public Touch[] mTouches;

		public TouchBuffer() 
		{
			mTouches = new Touch[MAX_TOUCHES];
			
			for (int i = 0; i < MAX_TOUCHES; i++) 
			{
				mTouches[i] = new Touch();
			}
		}

		/**
		 * A touch past MAX_TOUCHES is ignored until the buffer is reset.
		 */
		public void addTouch(int pointerID, int phase, float x, float y, int timeStamp) 
		{
			if (mTouchCount < MAX_TOUCHES) 
			{
				mTouches[mTouchCount].mPointerID = pointerID;
				mTouches[mTouchCount].mPhase = phase;
				mTouches[mTouchCount].mX = x;
				mTouches[mTouchCount].mY = y;
				mTouches[mTouchCount].mTimeStamp = timeStamp;
				
				mTouchCount++;
			}
		}

		public void reset() 
		{
			mTouchCount = 0;
		}
	}

	/**
	 * Native code receives the ordinal, from 0 for INVALID to 5 for CANCELLED.
	 */
	public enum TouchPhase
	{
		INVALID,
		BEGAN,
		MOVED,
		STATIONARY,
		ENDED,
		CANCELLED
	}

	/**
	 * The write buffer is always the one after readIndex; adds, resets and swaps lock on this
	 * object, while the read buffer is used without the lock because writers only touch the other
	 * buffer.
	 */
	private class TouchSync 
	{
		private final static int MAX_INDICES = 2;
		private TouchBuffer[] buffers;
		private int readIndex;
		
		public TouchSync() 
		{
			buffers = new TouchBuffer[MAX_INDICES];
			
			for (int i = 0; i < MAX_INDICES; i++) 
			{
				buffers[i] = new TouchBuffer();
			}
			
			readIndex = 0;
		}
		
		public void addToWriteBuffer(int pointerID, int phase, float x, float y, int timeStamp) 
		{
			synchronized (this) 
			{
				int writeIndex = (readIndex + 1) % MAX_INDICES;
				buffers[writeIndex].addTouch(pointerID, phase, x, y, timeStamp);
			}
		}
		
		public TouchBuffer getReadBuffer() 
		{
			return buffers[readIndex];
		}
		
		public void resetBuffer() 
		{
			synchronized (this) 
			{
				int writeIndex = (readIndex + 1) % MAX_INDICES;
				buffers[writeIndex].reset();
			}
		}
		
		public void swapBuffer() 
		{
			synchronized (this) 
			{
				// The read buffer is emptied before it becomes the write buffer, so new touches
				// start from a count of zero.
				buffers[readIndex].reset();
				readIndex = (readIndex + 1) % MAX_INDICES;
			}
		}
	}

	private native void nativeInit();

	private native void nativeResetTouches();

	private native void nativeUpdateAccelerometer(float x, float y, float z);
	
	private native void nativeUpdateTouches(Touch[] touches, int touchCount);

	public DCInput() 
	{
		PhoenixApplication application = DCCore.getInstance().getApplication();

		touchSync = new TouchSync();
		sensorManager = (SensorManager)application.getSystemService(Context.SENSOR_SERVICE);
		accelerometerMode = AccelerometerMode.INVALID;
		display = ((WindowManager)application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		accelerometerListener = new SensorEventListener()
		{
			// Looked up lazily; readings are dropped until the core has a platform object.
			DCPlatform dcPlatform;
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) 
			{
			}
	
			@Override
			public void onSensorChanged(SensorEvent event) 
			{
				if (dcPlatform == null)
				{
					dcPlatform = DCCore.getInstance().getDCPlatform();
					
					if (dcPlatform == null)
					{
						return;
					}
				}
				
				// Maps device axes to screen axes for each rotation; at ROTATION_0 a reading (x,
				// y, z) goes out as (-y, x, z), while at ROTATION_270 it passes unchanged.
				switch (display.getRotation())
				{
					case Surface.ROTATION_0:
						nativeUpdateAccelerometer(-event.values[1], event.values[0], event.values[2]);
						break;
					case Surface.ROTATION_90:
						nativeUpdateAccelerometer(-event.values[0], -event.values[1], event.values[2]);
						break;
	 				case Surface.ROTATION_180:
	 					nativeUpdateAccelerometer(event.values[1], -event.values[0], event.values[2]);
						break;
					case Surface.ROTATION_270:
						nativeUpdateAccelerometer(event.values[0], event.values[1], event.values[2]);
						break;
					default:
						break;
				}
			}
		};

		linearAccelerationListener = new SensorEventListener()
		{
			// Running gravity estimate, kept between events and starting at zero.
			float[] lowPassValues = {0.0f, 0.0f, 0.0f};
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) 
			{
			}
	
			@Override
			public void onSensorChanged(SensorEvent event) 
			{
				// Low-pass filter the raw accelerometer values to estimate gravity
				lowPassValues[0] = lowPassValues[0] * 0.8f + event.values[0] * 0.19999999f;
				lowPassValues[1] = lowPassValues[1] * 0.8f + event.values[1] * 0.19999999f;
				lowPassValues[2] = lowPassValues[2] * 0.8f + event.values[2] * 0.19999999f;
				
				// The estimate keeps 80 percent of its old value and takes 20 percent of the
				// reading; a steady 10 on one axis gives 2, then 3.6, then 4.88, approaching 10.
				switch (accelerometerMode)
				{
					case GRAVITY:
					{
						// The event values are overwritten in place because accelerometerListener
						// reads its input from the event.
						event.values[0] = lowPassValues[0];
						event.values[1] = lowPassValues[1];
						event.values[2] = lowPassValues[2];
						
						accelerometerListener.onSensorChanged(event);
					}
					break; 
					case USER_ACCELERATION:
					{
						// Subtracting the gravity estimate leaves the change in motion; with the
						// steady 10 above, the forwarded values are 8, then 6.4.
						event.values[0] -= lowPassValues[0];
						event.values[1] -= lowPassValues[1];
						event.values[2] -= lowPassValues[2];
						
						accelerometerListener.onSensorChanged(event);
					}
					break; 
					// ROLL_PITCH_YAW and INVALID end here, so readings are filtered but not
					// forwarded.
					default:
						break;
				}
			}
		};
		
		nativeInit();
	}

	/**
	 * Setting INVALID stops resume from registering the listeners again.
	 */
	public void closeAccelerometer() 
	{
		sensorManager.unregisterListener(accelerometerListener);
		sensorManager.unregisterListener(linearAccelerationListener);
		accelerometerMode = AccelerometerMode.INVALID;
	}

	/**
	 * The mode is kept, so resume can register the same sensor again.
	 */
	public void pause(Activity activity) 
	{
		if (accelerometerMode != AccelerometerMode.INVALID)
		{
	        sensorManager.unregisterListener(accelerometerListener);
	        sensorManager.unregisterListener(linearAccelerationListener);
		}
	}

	public void processTouchEvent(MotionEvent event) 
	{
		if (core == null)
		{
			core = DCCore.getInstance();
		}
		
		int screenWidth = core.getScreenWidth();
		int screenHeight = core.getScreenHeight();

		int action_pointer_index = event.getActionIndex();
		int action_masked = event.getActionMasked();
        int timeStamp = (int)event.getEventTime();
        int pointerCount = event.getPointerCount();
        
        for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++)
        {
        	// Maps pixel coordinates to -1 to 1 across the screen; with width 1080, x of 0 gives
        	// -1, 540 gives 0 and 1080 gives 1.
        	float x = 2.0f * event.getX(pointerIndex) / screenWidth - 1.0f;
        	float y = 2.0f * event.getY(pointerIndex) / screenHeight - 1.0f;
        	
        	int pointer_id = event.getPointerId(pointerIndex);
        	TouchPhase touchPhase = TouchPhase.INVALID;

        	// Only the pointer named by the action index gets the action's phase; every other
        	// pointer in the same event is reported as MOVED.
        	if (pointerIndex == action_pointer_index)
        	{
        		switch (action_masked) 
        		{
    	    		case MotionEvent.ACTION_DOWN:
        			case MotionEvent.ACTION_POINTER_DOWN:
        				touchPhase = TouchPhase.BEGAN;
        				break;
    	    		case MotionEvent.ACTION_MOVE:
    	    			touchPhase = TouchPhase.MOVED;
    	    			break;
        			case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
				   		touchPhase = TouchPhase.ENDED;
						break;
    				case MotionEvent.ACTION_CANCEL:
				   		touchPhase = TouchPhase.CANCELLED;
				   		break;
        			// Any other action leaves the phase INVALID, ordinal 0.
        			default:
        				break;
        		}
        	}
        	else
        	{
        		touchPhase = TouchPhase.MOVED;
        	}
	            
			// Every pointer is queued on each event, so one event carrying three fingers adds
			// three touches.
			touchSync.addToWriteBuffer(pointer_id, touchPhase.ordinal(), x, y, timeStamp);
        }
	}

	/**
	 * Clears touches queued but not yet swapped in, as well as the native touch state.
	 */
	public void resetTouches() 
	{
		touchSync.resetBuffer();
		nativeResetTouches();
	}

	public void resume(Activity activity) 
	{
		if (accelerometerMode != AccelerometerMode.INVALID)
		{
			setupAccelerometer(accelerometerMode.ordinal());
		}
	}

	public void setupAccelerometer(int mode) 
	{
        // An index outside 0 to 3 throws here; the mode is stored before the sensor lookup, so
        // INVALID is recorded even though the default case returns without registering.
        accelerometerMode = AccelerometerMode.values()[mode];
        Sensor accelerometerSensor = null; 

        switch (accelerometerMode)
		{
			case GRAVITY:
				accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
				break;
			case USER_ACCELERATION:
				accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
				break;
			case ROLL_PITCH_YAW:
				accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				break;
			default:
				return;
		}

        if (accelerometerSensor != null) 
        {
        	sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        } 
        else 
        {
        	// Without the requested sensor, the raw accelerometer feeds the filtering listener,
        	// which derives gravity or user acceleration itself.
        	accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        	if (accelerometerSensor != null)
        	{
            	sensorManager.registerListener(linearAccelerationListener, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        	}
        }
	}

	public void updateTouches() 
	{
		touchSync.swapBuffer();

		TouchBuffer buffer = touchSync.getReadBuffer();

		// Native code is called only when the swapped-in buffer holds touches.
		if (buffer.mTouchCount > 0) 
		{
			nativeUpdateTouches(buffer.mTouches, buffer.mTouchCount);
		}
	}
}
