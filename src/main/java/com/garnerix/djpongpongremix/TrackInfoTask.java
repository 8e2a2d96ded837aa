package com.garnerix.djpongpongremix;

import android.os.AsyncTask;

/**
 * Background fetch of the information the track info dialog shows: station statistics of a live
 * stream or the tags of a track file. The screen keeps the running task so it can cancel it.
 */
public abstract class TrackInfoTask<P, R>
	extends
		AsyncTask<P, Void, R>
{
}
