package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;

/**
 * The game's application: holds the activity that hosts the game, which PhoenixActivity sets on
 * create and again on every resume.
 */
public class PhoenixApplication extends Application
{
	private Activity activity = null;

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
}
