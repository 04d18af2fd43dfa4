package com.elritia.phoenix.ads;

import android.app.Activity;

/**
 * An advertising network that DMAdvertising hands the back button and the activity lifecycle to.
 */
public interface Provider
{
	/**
	 * @return true when the provider consumed the press
	 */
	boolean backPressed();

	void destroy(Activity activity);

	void pause(Activity activity);

	void resume(Activity activity);

	void start(Activity activity);

	void stop(Activity activity);

	void update(Activity activity);
}
