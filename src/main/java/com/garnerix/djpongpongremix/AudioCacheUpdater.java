package com.garnerix.djpongpongremix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks the entry
 * downloaded and pinned in that file's map (loading the file when no map is registered) and
 * writes the file, in the foreground. Answers SAVED, with the autoplay extras of the download, or
 * ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garnerix.djpongpongremix.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.garnerix.djpongpongremix.extra.KEY";
	private static final String EXTRA_PATH = "com.garnerix.djpongpongremix.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.garnerix.djpongpongremix.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.garnerix.djpongpongremix.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Uses the same foreground notification id as AudioCacheSaver, so both show as one
		// notification.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				// The map is loaded once and registered, so later updates and saves of this file
				// build on the same entries.
				map = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
				try
				{
					map.read(openFileInput(fileName));
				}
				catch (FileNotFoundException e)
				{
					// no file yet: the entry starts it
				}
				// Registered even when no file existed yet; save() below creates the file.
				AudioCacheService.putCacheMap(fileName, map);
			}
			// The path is set before the state, so a listener hearing DOWNLOADED can already read
			// the path. Each setter notifies separately.
			map.setPath(key, path);
			map.setCached(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// Written here directly, without going through AudioCacheSaver, so the updater does
			// not depend on a second service run.
			AudioCacheSaver.save(this, fileName, map);
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.garnerix.djpongpongremix.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_KEY, key);
		reply.putExtra(EXTRA_PATH, path);
		reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		// The autoplay extras are handed back, so the receiver can start the finished download.
		reply.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent)(intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
