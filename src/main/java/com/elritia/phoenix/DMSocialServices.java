/*
 * Base of the platform's social (scoring) services. DCCore forwards the Android lifecycle to it,
 * the engine calls the scoring members, and the natives tell the engine of sign-in and sign-out.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

public abstract class DMSocialServices
{
	protected native void nativeScoringSignedIn();
	protected native void nativeScoringSignedOut();

	public abstract String getScoringCurentPlayerDisplayName();
	public abstract String getScoringCurrentPlayerID();
	public abstract String getScoringLastPlayerID();
	public abstract boolean isScoringSignedIn();
	public abstract boolean isScoringSigningIn();
	public abstract boolean isScoringSupported();
	public abstract void scoringSignIn(boolean explicit);
	public abstract void scoringSignOut();

	// Lifecycle hooks: nothing to do here; services override what they need.
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void destroy(Activity activity)
	{
	}

	public void pause(Activity activity)
	{
	}

	public void resume(Activity activity)
	{
	}

	public void start(Activity activity)
	{
	}

	public void stop(Activity activity)
	{
	}

	public void update(Activity activity)
	{
	}
}
