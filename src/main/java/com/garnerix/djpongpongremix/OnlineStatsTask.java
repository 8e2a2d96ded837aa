package com.garnerix.djpongpongremix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page ("/7.html") of a live stream's server into a StationInfo. The page's body
 * holds "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,song".
 * The listener hears the result, or an error with the stream URL and a code: the HTTP status, -1
 * when the page could not be read, -3 when it held no statistics.
 */
public class OnlineStatsTask
	extends
		TrackInfoTask<String, StationInfo>
{
	public interface ResultListener
	{
		void onTrackLoaded(StationInfo stationInfo);
		
		void onError(String url, int statusCode);
	}
	
	private final ResultListener listener;
	private String url;
	private int statusCode;
	
	public OnlineStatsTask(final ResultListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected StationInfo doInBackground(final String... params)
	{
		url = params[0];
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			statusCode = connection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			final InputStream in = connection.getInputStream();
			final byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
			{
				page.write(buffer, 0, n);
			}
			in.close();
			final String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 6)
			{
				statusCode = -3;
				return null;
			}
			final int[] values = new int[6];
			for (int i = 0; i < 6; i++)
			{
				values[i] = Integer.parseInt(fields[i].trim());
			}
			return new StationInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields.length > 6 ? fields[6].trim() : "");
		}
		catch (NumberFormatException e)
		{
			statusCode = -3;
			return null;
		}
		catch (IOException e)
		{
			statusCode = -1;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	@Override
	protected void onPostExecute(final StationInfo stationInfo)
	{
		if (stationInfo != null)
		{
			listener.onTrackLoaded(stationInfo);
		}
		else
		{
			listener.onError(url, statusCode);
		}
	}
}
