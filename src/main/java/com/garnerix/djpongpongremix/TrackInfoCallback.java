package com.garnerix.djpongpongremix;

/**
 * Receives the tags read from a track on the main thread; the argument is null when none could be
 * read.
 */
public interface TrackInfoCallback
{
	/**
	 * Null means nothing could be read. A file without these tags gives a TrackInfo with null
	 * fields.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
