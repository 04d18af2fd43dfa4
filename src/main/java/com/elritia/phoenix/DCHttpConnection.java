/*
 * Runs one HTTP request on its own thread and holds the outcome for polling. The constructor
 * stores the request and creates the thread, start records the start time and launches run, and
 * run opens the connection, sends any body, reads the whole response into a growing buffer, then
 * publishes the result by writing the volatile state last. Callers poll getState, which turns a
 * still-running request into an error once the timeout has passed, and read the body only after
 * success; stop only sets a flag that run checks once, after the response code arrives.
 */
package com.elritia.phoenix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCHttpConnection implements Runnable 
{
	/**
	 * The integer values are what callers see through getValue; -1 marks an error, including a
	 * request that has timed out.
	 */
	public enum ConnectionState
	{
		CONNECTION_ERROR(-1),
		CONNECTION_IN_PROGRESS(0),
		CONNECTION_FINISHED_FAILED(1),
		CONNECTION_FINISHED_SUCCESS(2);
		
		private final int value;
		
		private ConnectionState(int value)
		{
			this.value = value;
		}

		public final int getValue() 
		{
			return value;
		}
	}
	
	/**
	 * Ordinal order matters because the constructor picks the method by index, so 0 is NONE, 1
	 * POST, 2 GET and 3 PUT.
	 */
	public enum HttpMethod
	{
		METHOD_NONE("NONE"),
		METHOD_POST("POST"),
		METHOD_GET("GET"),
		METHOD_PUT("PUT");

		private final String value;
		
		private HttpMethod(String value)
		{
			this.value = value;
		}

		public final String getValue() 
		{
			return value;
		}
	}

	private final int connectionId;
	private final String url;
	private final HttpMethod method;
	private final byte[] requestHeaders;
	private final byte[] requestBody;
	private int timeoutMillis;
		
	/**
	 * Volatile and written at the end of run, after receivedData and receivedDataLength, so a
	 * thread that reads state first and sees success also sees the finished buffer.
	 */
	private volatile ConnectionState state;
	/**
	 * Usually longer than the response; only the first receivedDataLength bytes are body.
	 */
	private byte[] receivedData;
	private int receivedDataLength;
	private long startTime;
	private volatile boolean stopped;
	private boolean callNative;
	
	private Thread thread;
	
	public DCHttpConnection(int connectionId, String url, int methodIndex, byte[] requestHeaders, byte[] requestBody, int timeoutMillis, boolean callNative)
	{
		state = ConnectionState.CONNECTION_IN_PROGRESS;

		this.connectionId = connectionId;
		this.url = url;
		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException here, before any thread
		// exists.
		this.method = HttpMethod.values()[methodIndex];
		this.requestHeaders = requestHeaders;
		this.requestBody = requestBody;
		this.timeoutMillis = timeoutMillis;
		
		receivedData = null;
		receivedDataLength = 0;
		stopped = false;
		this.callNative = callNative;
		
		thread = new Thread(this);
	}

	/**
	 * Drops the body buffer and the thread reference once the body has been handed on; getState
	 * still reports the last state.
	 */
	public void clear()
	{
		receivedData = null;
		receivedDataLength = 0;
		thread = null;
	}
	
	public int getID()
	{
		return connectionId;
	}
	
	public byte[] getReceivedData()
	{
		switch (state)
		{
			case CONNECTION_FINISHED_SUCCESS:
				return receivedData;	
			default:
				return null;
		}
	}

	public int getReceivedDataLength()
	{
		switch (state)
		{
			case CONNECTION_FINISHED_SUCCESS:
				return receivedDataLength;	
			default:
				return 0;
		}
	}
	
	public ConnectionState getState()
	{
		// A request still running when the timeout expires reads as an error even though run keeps
		// going; with timeoutMillis 5000 and a start at time t, every call from t+5000 on returns
		// CONNECTION_ERROR.
		return (state == ConnectionState.CONNECTION_IN_PROGRESS && isTimeout()) ? ConnectionState.CONNECTION_ERROR : state;
	}
	
	public boolean isTimeout()
	{
		// Relies on startTime set by start; before start it is zero, so the elapsed time is the
		// whole clock value and the request reads as timed out.
		long timeOutDiff = System.currentTimeMillis() - startTime;
		return timeOutDiff >= timeoutMillis;
	}
	
	@Override
	public void run()
	{
		URL requestUrl = null;
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		
		try
		{
			requestUrl = new URL(url);
			connection = (HttpURLConnection)requestUrl.openConnection();
			
			// The same value bounds connecting and each read separately, so a slow transfer can
			// take longer than timeoutMillis in total.
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod(method.getValue());
			
			if (requestHeaders != null) 
			{
			    Pattern headerPattern = Pattern.compile("");
			    Matcher matcher = headerPattern.matcher(new String(requestHeaders));
			    
			    while (matcher.find())
			    {
			    	connection.addRequestProperty(matcher.group(1), matcher.group(2));
			    }			    
			}
			
			// doOutput and the body must be set before getResponseCode, which is what sends the
			// request.
			if (requestBody != null)
			{
				connection.setDoOutput(true);
				connection.addRequestProperty("Content-Length", "" + requestBody.length);
				outputStream = connection.getOutputStream();
				outputStream.write(requestBody);
				outputStream.flush();
			}
			
			// Stays -1 if getResponseCode throws, so the error stream branch is taken below.
			int httpCode = -1;
			
			try
			{
				httpCode = connection.getResponseCode();
			}
			catch (Exception e)
			{
			}
		
			// This is the only check of stopped; a stop after this point does not interrupt
			// reading.
			if (stopped)
			{
				state = ConnectionState.CONNECTION_FINISHED_FAILED;
			}
			else
			{
				// Any code other than 200 reads the error stream instead, and that body is still
				// stored as a success; if the error stream is null, read throws and the catch
				// records failure.
				if (httpCode == HttpURLConnection.HTTP_OK) 
				{
					inputStream = connection.getInputStream();
				}
				else 
				{
					inputStream = connection.getErrorStream();
				}
	
				int bufferSize = 4096;
				receivedData = new byte[bufferSize];
				int offset = 0;
				int remainder = bufferSize;
				int dataRead = 0;
	
				// Read until end of stream, growing the buffer by bufferSize whenever it fills up
			    while (true)
		    	{
			    	dataRead = inputStream.read(receivedData, offset, remainder);
	
			        if (dataRead < 0)
		        	{
			            break;
			        }
		
			        offset += dataRead;
			        remainder -= dataRead;
	
			        // Example: once 4096 bytes fill the buffer, a new 8192-byte array takes the
			        // copy and another 4096 bytes of room; it grows by 4096 each time it fills.
			        if (remainder <= 0)
			        {
			            byte[] resizedBuffer = new byte[offset + bufferSize];
			        	System.arraycopy(receivedData, 0, resizedBuffer, 0, offset);
			            receivedData = resizedBuffer;
			            
			        	remainder = bufferSize;
			        }
		        }
	
			    receivedDataLength = offset;
	
			    inputStream.close();
		
				// Written after the buffer and length so readers of the volatile state see both
				// complete.
				state = ConnectionState.CONNECTION_FINISHED_SUCCESS;
			}
		}
		catch (Exception e)
		{
			// Any exception while connecting, writing or reading ends here, so state does not stay
			// IN_PROGRESS after such a failure.
			state = ConnectionState.CONNECTION_FINISHED_FAILED;
		}
		finally
		{
			// Streams are closed and the connection released whatever the outcome; the input
			// stream may be closed a second time here, and close errors are ignored.
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (Exception e)
				{
				}
			}

			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
				}
			}

			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	public boolean shouldCallNative()
	{
		return callNative;
	}
	
	/**
	 * Must be called once; Thread.start throws IllegalThreadStateException on a second call.
	 */
	public void start()
	{
		startTime = System.currentTimeMillis();
		thread.start();
	}
	
	/**
	 * Sets a flag only; it neither interrupts the thread nor closes the connection.
	 */
	public void stop()
	{
		stopped = true;
	}
}
