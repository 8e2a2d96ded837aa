package com.garnerix.djpongpongremix;

/**
 * What a screen keeps of the bound cache service (AudioCacheService implements it), and the
 * listener the cache map tells of every change of an entry.
 */
public interface MetadataLoader
{
	interface StatusListener
	{
		/**
		 * Receives the new state of the entry stored under key.
		 */
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
