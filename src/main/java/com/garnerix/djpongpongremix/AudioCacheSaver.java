package com.garnerix.djpongpongremix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a file name to that file in the
 * app's private files, in the foreground, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.garnerix.djpongpongremix.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notification the saver and the updater show while they write a cache file.
	 */
	static Notification createNotification(Context context)
	{
		// Uses the "audio_cache" channel, which must exist on Android 8 and later for the
		// notification to show.
		return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setShowWhen(false).build();
	}

	/**
	 * Writes the map to the file, replacing what it held.
	 */
	static void save(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException
	{
		// MODE_PRIVATE truncates the file first, so a write that fails midway leaves a partial
		// file.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try
		{
			map.write(out);
		}
		finally
		{
			// Closed even when writing fails.
			out.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Goes to the foreground before the queued work runs, so the write can finish in the
		// background. The updater uses the same notification id.
		startForeground(R.id.audio_cache_notification, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Only a map registered with AudioCacheService can be saved; for any other name the file
		// is left untouched and ERROR is answered.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				save(this, fileName, map);
				result = "SAVED";
			}
			catch (IOException | JSONException e)
			{
			}
		}
		Intent reply = new Intent("com.garnerix.djpongpongremix.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy()
	{
		// IntentService stops itself once its queue is empty, and the notification goes with it.
		stopForeground(true);
		super.onDestroy();
	}
}
