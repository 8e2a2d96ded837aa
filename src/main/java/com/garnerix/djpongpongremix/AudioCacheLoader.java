/*
 * Runs on the IntentService worker thread, one request at a time. The map is registered only after
 * the whole file has been read without error, so a failed or partial read never replaces a map
 * already registered under that name. The reply's action is the fixed prefix plus the result word,
 * and the merge-and-delete flag is echoed unchanged (false when absent) for the receiver to act
 * on.
 */
package com.garnerix.djpongpongremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.garnerix.djpongpongremix.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.garnerix.djpongpongremix.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
		try
		{
			map.read(openFileInput(fileName));
			AudioCacheService.putCacheMap(fileName, map);
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from CacheState.valueOf in read() when the file names
			// a state the enum lacks.
			result = "ERROR";
		}
		Intent reply = new Intent("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, fileName);
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
