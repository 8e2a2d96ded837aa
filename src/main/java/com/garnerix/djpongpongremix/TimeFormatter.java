package com.garnerix.djpongpongremix;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter
{
	public static String format(int millis)
	{
		// Integer division drops the rest: 3,725,400 ms is 3725 s and gives "1:02:05", and 59,999
		// ms gives "0:59". Negative input gives negative parts.
		int totalSeconds = millis / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0)
		{
			return String.format(Locale.US,"%d:%02d:%02d",hours,minutes,seconds);
		}
		return String.format(Locale.US,"%d:%02d",minutes,seconds);
	}
}
