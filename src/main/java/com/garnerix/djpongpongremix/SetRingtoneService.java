package com.garnerix.djpongpongremix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset of the
 * playlist folder, or the cached file of a downloaded remote track) into the shared folder for
 * that sound type, adds it to the MediaStore and makes it the default sound of the type. Replies
 * with the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.garnerix.djpongpongremix.SetRingtoneService.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.garnerix.djpongpongremix.extra.ERROR_MESSAGE";
	/** The shared cache file every screen selects in AudioCacheService; its map holds downloaded tracks. */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type extra, the track becomes the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);
		try
		{
			// The file name comes from the url. A track with the same last segment overwrites the
			// earlier copy in that folder.
			String name = Uri.parse(item.url).getLastPathSegment();
			File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
			// The result is ignored. If the folder can't be made, the copy fails when it opens the
			// output file.
			directory.mkdirs();
			File target = new File(directory,name);
			copy(openTrack(item,folder),target);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA,target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE,((item.title != null) && (item.title.length() > 0)) ? item.title : name);
			// The extension is what follows the last dot, lowercased: "Song.MP3" gives "mp3". With
			// no dot, lastIndexOf is -1 and the whole name is looked up. An unknown extension
			// stores a null type.
			values.put(MediaStore.MediaColumns.MIME_TYPE,MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
			values.put(MediaStore.MediaColumns.SIZE,target.length());
			values.put(MediaStore.Audio.AudioColumns.ARTIST,item.artist);
			// A type other than ringtone, notification or alarm goes to the ringtones folder with
			// all three flags false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM,type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC,false);
			// The content uri is picked from the path, so the row lands on the volume that holds
			// the file.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()),values);
			if (uri == null)
			{
				throw new IOException("MediaStore did not take " + target);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this,type,uri);
			// The platform ignores a uri whose type it can't read as audio, without an error.
			if (!(uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this,type))))
			{
				throw new IOException("Not accepted as default sound: " + uri);
			}
			broadcast(new Intent(BROADCAST_RINGTONE_SET));
		}
		catch (Exception e)
		{
			Intent error = new Intent(BROADCAST_ERROR);
			error.putExtra(EXTRA_ERROR_MESSAGE,String.valueOf(e.getMessage()));
			broadcast(error);
		}
	}

	/**
	 * Types other than notification and alarm fall back to the ringtones folder.
	 */
	private static String getDirectoryType(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return Environment.DIRECTORY_NOTIFICATIONS;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return Environment.DIRECTORY_ALARMS;
			}
			default:
			{
				return Environment.DIRECTORY_RINGTONES;
			}
		}
	}

	/** An asset track is read from the playlist folder; a remote one from its downloaded file. */
	private InputStream openTrack(AudioItem item,String folder) throws IOException
	{
		if (item.isAsset())
		{
			return getAssets().open(folder + "/" + item.url);
		}
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		// An empty path means the cache knows the url but has no file for it.
		if ((cacheMap == null) || (cacheMap.getPath(item.url).length() == 0))
		{
			throw new IOException("Not downloaded: " + item.url);
		}
		return new FileInputStream(cacheMap.getPath(item.url));
	}

	/**
	 * Closes both streams, the given input included, even when the copy fails.
	 */
	private static void copy(InputStream in,File target) throws IOException
	{
		try
		{
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer,0,count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	private void broadcast(Intent intent)
	{
		// Every category of an intent must be in a receiver's filter, so receivers of these
		// broadcasts have to list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
