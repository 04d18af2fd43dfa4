/*
 * Tells the player, with a short Toast on the UI thread, that Google Play Games signed them in.
 */
package com.elritia.phoenix;

import android.widget.Toast;

public final class SignInHelper
{
	private final DCSocialGoogle socialGoogle;

	public SignInHelper(final DCSocialGoogle socialGoogle)
	{
		this.socialGoogle = socialGoogle;
	}

	public void onSignedIn()
	{
		final String name = socialGoogle.getScoringCurentPlayerDisplayName();
		DCCore.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(DCCore.getInstance().getApplication(), "Signed in as " + name, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
