package com.garnerix.djpongpongremix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged in the assets and hands them to the callback on the main
 * thread. The asset file descriptor is closed when done.
 */
public class AssetMetadataTask
	extends
		TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;
	
	public AssetMetadataTask(final TrackInfoCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... params)
	{
		// Only the first descriptor is used; any further ones are neither read nor closed.
		final AssetFileDescriptor afd = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// The file is not a media file the retriever can read.
			return null;
		}
		finally
		{
			try
			{
				// The retriever is released before the descriptor is closed, and an IOException
				// from close is ignored, so the task still returns its result.
				retriever.release();
				afd.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	@Override
	protected void onPostExecute(final TrackInfo trackInfo)
	{
		// Runs on the main thread, and trackInfo is null when the asset could not be read.
		callback.onTrackInfo(trackInfo);
	}
}
