package com.garnerix.djpongpongremix;

/**
 * One entry of the audio cache map: the file a remote track was downloaded to, whether it is kept
 * for offline play (pinned), its download or playback state and its stored playback position.
 */
public class CacheItem
{
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR }

	public boolean pinned;
	public String path = "";
	public CacheItem.CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * A fresh entry: not pinned, empty path, state NONE, progress 0.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	/**
	 * Copies field by field, so changing the copy leaves this entry as it is.
	 */
	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.pinned = pinned;
		item.path = path;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
