/*
 * Tracks HTTP requests by integer id and reports their results to native code from a polling loop.
 * request starts a connection and stores it under the next id, status and cancel look it up, and
 * pump, called repeatedly, checks each connection's state, passes the body or the failure to
 * native code when asked to, and removes finished entries, after which their ids report as errors.
 */
package com.elritia.phoenix;

import android.util.SparseArray;

import java.util.ArrayList;

public class DCHttpManager 
{
	private SparseArray<DCHttpConnection> connections;
	private ArrayList<Integer> finishedIds;
	private int nextId;
	
	public DCHttpManager() 
	{
		connections = new SparseArray<DCHttpConnection>();
		finishedIds = new ArrayList<Integer>();
		nextId = 0;

		nativeInit();
	}
	
	private native void nativeInit();

	private native void nativeOnConnectionComplete(int connectionId, byte[] receivedData, int receivedDataLength);

	private native void nativeOnConnectionFailed(int connectionId);
	
	/**
	 * Returns the license state from the core's licensing object, or 0 when the core or its
	 * licensing object is not yet available.
	 */
	public static int requestConnect()
	{
		DCCore dcCore = DCCore.getInstance();
		
		if (dcCore != null)
		{
			DCLicensing dcLicensing = dcCore.getDCLicensing();
			
			if (dcLicensing != null)
			{
				return dcLicensing.getLicenseState();
			}
		}
		
		return 0;
	}
	
	/**
	 * Removes the connection without a native callback; its thread runs on and its result is
	 * discarded.
	 */
	public void cancel(int connectionId)
	{
		DCHttpConnection dcConnection = connections.get(connectionId);

		if (dcConnection != null)
		{
			dcConnection.stop();
			connections.remove(connectionId);
		}
	}
	
	public void pump()
	{
		// Finished ids are collected and removed after the loop, since removing from the
		// SparseArray while walking it by index would shift later entries and skip them.
		for (int i = 0, l = connections.size(); i < l; i++)
		{
			int connectionId = connections.keyAt(i);
			DCHttpConnection dcConnection = connections.get(connectionId);
			
			if (dcConnection != null)
			{
				switch (dcConnection.getState())
				{
					case CONNECTION_ERROR:
					case CONNECTION_FINISHED_FAILED:
					{
						// Timed-out connections land here too; the flag makes a still-running
						// thread record failure if it has not yet reached its check.
						dcConnection.stop();
						
						if (dcConnection.shouldCallNative())
						{
							nativeOnConnectionFailed(connectionId);
						}
						
						finishedIds.add(connectionId);
					}
					break;
							
					case CONNECTION_FINISHED_SUCCESS:
					{
						if (dcConnection.shouldCallNative())
						{
							// The array may be longer than the body, so native code gets the
							// length alongside it.
							nativeOnConnectionComplete(connectionId, dcConnection.getReceivedData(), dcConnection.getReceivedDataLength());
						}
						
						dcConnection.clear();
						
						finishedIds.add(connectionId);
					}
					break;
	
					default:
						break;
				}
			}
		}
		
		if (!finishedIds.isEmpty())
		{
			for (Integer value : finishedIds)
			{
				connections.remove(value);
			}
			
			finishedIds.clear();
		}
	}
	
	public int request(String url, int method, byte[] requestHeaders, byte[] requestBody, int timeoutMillis, boolean callNative)
	{
		// Ids start at 0 and rise with each request, so one manager does not reuse an id.
		int connectionId = nextId++;
		
		DCHttpConnection dcConnection = new DCHttpConnection(connectionId, url, method, requestHeaders, requestBody, timeoutMillis, callNative);
		dcConnection.start();
		
		connections.put(connectionId, dcConnection);
		
		return connectionId;
	}
	
	public int status(int connectionId)
	{
		DCHttpConnection dcConnection = connections.get(connectionId);
		// Unknown or already removed ids answer -1, the same value as a connection error.
		return dcConnection != null ? dcConnection.getState().getValue() : DCHttpConnection.ConnectionState.CONNECTION_ERROR.getValue();
	}
}
