/*
 * Reads the saved playback mode from the default shared preferences, giving STREAM when none is
 * stored.
 */
package com.garnerix.djpongpongremix;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's stored playback preferences.
 */
public class PodcastPreferences
{
	private static final String KEY_PLAYBACK_MODE = "playback_mode";

	public static PlaybackMode load(Context context)
	{
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_MODE,PlaybackMode.STREAM.name());
		// A stored name that matches no PlaybackMode constant makes valueOf throw
		// IllegalArgumentException.
		return PlaybackMode.valueOf(mode);
	}
}
