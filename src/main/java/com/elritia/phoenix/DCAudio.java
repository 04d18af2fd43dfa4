/*
 * Keeps Android audio focus and the native audio engine in step. On pause it gives up focus and
 * pauses native audio. Native audio resumes from update, either on the first update or at least
 * 100 ms after resume. musicActive tracks whether another player, such as the user's own music, is
 * playing, and every change is reported to native code. Focus is requested only when no other
 * music is active, and a permanent focus loss is treated as the user starting music.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

public class DCAudio implements AudioManager.OnAudioFocusChangeListener
{
	private native void nativeInit();
	private native void nativePause();
	private native void nativeResume();
	private native void nativeUserMusicState( boolean state );

	private AudioManager audioManager = null;
	private boolean firstUpdate = true;
	private boolean musicActive = false;
	private long resumeTimestamp = 0;


	public DCAudio()
	{
		PhoenixApplication app = DCCore.getInstance().getApplication();
		
		audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		
		resumeTimestamp = 0;
	}
	
	/**
	 * Takes focus only when no other player is active, so the game does not interrupt the user's
	 * music. nativeResume runs in either case.
	 */
	private void syncMusicState()
	{
		// sync user music state
		musicActive = audioManager.isMusicActive();
		if (!musicActive)
		{
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
		}
		
		// sync user music state with the core
		nativeUserMusicState( musicActive );
		
		// resume audio
		nativeResume();
	}
	
	public void pause( Activity activity )
	{
		audioManager.abandonAudioFocus(this);
		nativePause();
	}
	
	public void resume( Activity activity )
	{
		// Only records the time; the actual resync is left to update. A timestamp of 0 means no
		// resync is pending.
		resumeTimestamp = System.currentTimeMillis();
	}
	
	public void update( Activity activity )
	{
		// have we updated audio for the first time?
		if (firstUpdate)
		{
			firstUpdate = false;
			
			syncMusicState();
		}

		// sync music state after specified time from resume
		if (resumeTimestamp != 0)
		{
			// Example: after a resume at 5000 ms, a frame at 5040 waits, and a frame at 5110
			// passes the 100 ms check and resyncs.
			if (System.currentTimeMillis() - resumeTimestamp >= 100)
			{
				resumeTimestamp = 0;
				
				syncMusicState();
			}
		}
		
		// update user music state
		if (musicActive)
		{
			// Once the other player stops, focus is taken back and native code is told the user's
			// music has ended.
			if (!audioManager.isMusicActive())
			{
				musicActive = false;
				audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
				nativeUserMusicState(false);
			}
		}
	}
	
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
			break;
			
		// A permanent loss is read as another player taking over, so it is reported as user music.
		case AudioManager.AUDIOFOCUS_LOSS:
			musicActive = true;
			nativeUserMusicState(true);
			break;
			
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			break;
			
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			break;
		}
	}
}
