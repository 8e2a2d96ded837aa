package com.garnerix.djpongpongremix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track over HTTP and hands them to the callback on the main thread.
 */
public class HttpMetadataTask
	extends
		TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;
	
	public HttpMetadataTask(final TrackInfoCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected TrackInfo doInBackground(final String... params)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// With a header map, the retriever treats the string as a network URI.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// Unreachable address or a file the retriever can't read.
			return null;
		}
		finally
		{
			try
			{
				// A failing release is ignored so the tags already read are still returned.
				retriever.release();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	@Override
	protected void onPostExecute(final TrackInfo trackInfo)
	{
		// The callback also runs with null when the tags could not be read.
		callback.onTrackInfo(trackInfo);
	}
}
