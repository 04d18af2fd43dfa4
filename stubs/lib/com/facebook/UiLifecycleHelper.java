// Stand-in for the Facebook Android SDK 3.x: keeps an active session and routes share dialog results.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper
{
	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall = null;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		if (Session.active == null)
		{
			Session.active = new Session(activity, null, callback);
		}
	}

	// Nothing is kept across the lifecycle
	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall)
	{
		this.pendingCall = pendingCall;
	}

	/**
	 * Only the request code is matched here, unlike the SDK, which also checks the call id and
	 * passes results on to the active Session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback)
	{
		if (pendingCall == null || requestCode != pendingCall.getRequestCode())
		{
			return;
		}
		FacebookDialog.PendingCall call = pendingCall;
		pendingCall = null;
		Bundle extras = data != null ? data.getExtras() : null;
		if (resultCode == Activity.RESULT_OK)
		{
			dialogCallback.onComplete(call, extras);
		}
		else
		{
			dialogCallback.onError(call, new FacebookException("Share dialog ended with result " + resultCode), extras);
		}
	}
}
