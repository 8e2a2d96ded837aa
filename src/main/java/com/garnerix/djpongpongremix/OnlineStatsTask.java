package com.garnerix.djpongpongremix;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the status page of a live stream's server (Shoutcast 2: "/stats?sid=1&json=1" on the
 * stream's host, a JSON object) into a StationInfo. The listener hears the result, or an error
 * with the stream URL and a code: the HTTP status, -1 when the page could not be read, -3 when it
 * held no statistics.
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
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
	 */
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
			connection = (HttpURLConnection) new URL(new URL(url), "/stats?sid=1&json=1").openConnection();
			statusCode = connection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK)
			{
				// statusCode keeps the HTTP status, which the listener receives.
				return null;
			}
			final JSONObject stats = new JSONObject(Playlist.readText(connection.getInputStream()));
			// A missing numeric field throws JSONException, which gives -3. servertitle is
			// optional and reads as "" when absent.
			return new StationInfo(stats.getInt("currentlisteners"), stats.getInt("streamstatus"), stats.getInt("peaklisteners"), stats.getInt("maxlisteners"), stats.getInt("uniquelisteners"), stats.getInt("bitrate"), stats.optString("servertitle"));
		}
		catch (JSONException e)
		{
			statusCode = -3;
			return null;
		}
		catch (IOException e)
		{
			// A malformed stream URL is an IOException too, so it also gives -1.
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
