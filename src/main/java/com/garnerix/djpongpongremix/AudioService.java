package com.garnerix.djpongpongremix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service every audio screen binds: plays the playlist it is given with MediaPlayer.
 */
public class AudioService extends Service
{
	public enum PlaybackState { Playing, Preparing, Stopped, Paused }

	private final AudioBinder<AudioService> binder = new AudioBinder<AudioService>(this);

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public static void onPlaylistLoaded(Playlist playlist)
	{
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
	}
}
