/*
 * Runs each start request as a download on a single background thread while cancel requests are
 * answered on the main thread: a cancel records its time in cancelTimes, which download checks
 * before and during the transfer, and closes runningConnection when that request is the one in
 * progress. The main thread counts queued requests and stops the service when the count returns to
 * zero, so the service lives only while downloads are waiting or running.
 */
package com.garnerix.djpongpongremix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a remote track over HTTP into the path AudioCacheService chose, one request at a time,
 * and reports DOWNLOADING, PROGRESS and then exactly one of DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts. The file is written to path + ".tmp" and renamed when complete, so a failed or
 * cancelled download leaves no file. A CANCEL request is handled at once, not behind the queue.
 */
public class FileDownloader extends Service
{
	private static final String PREFIX = "com.garnerix.djpongpongremix.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.garnerix.djpongpongremix.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.garnerix.djpongpongremix.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garnerix.djpongpongremix.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "com.garnerix.djpongpongremix.extra.TIMESTAMP";
	private static final String EXTRA_AUTOPLAY = "com.garnerix.djpongpongremix.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.garnerix.djpongpongremix.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_OVERWRITE = "com.garnerix.djpongpongremix.extra.OVERWRITE";
	private static final String EXTRA_ACCEPT_HEADER = "com.garnerix.djpongpongremix.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garnerix.djpongpongremix.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.garnerix.djpongpongremix.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.garnerix.djpongpongremix.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.garnerix.djpongpongremix.extra.ERROR_MESSAGE";

	/**
	 * One thread, so downloads run strictly in the order they were requested and runningUri and
	 * runningConnection describe at most one transfer.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Time of the last cancel per URI: a request made before it is cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * Set by the worker thread and read by onStartCommand on the main thread, hence volatile.
	 */
	private volatile String runningUri;
	private volatile HttpURLConnection runningConnection;
	/**
	 * Only touched on the main thread: onStartCommand runs there and each decrement is posted
	 * through handler.
	 */
	private int queued;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Started only, never bound.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if ((intent != null) && "com.garnerix.djpongpongremix.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null)
			{
				// A cancel without its own time uses now, so every request already made for this
				// URI counts as cancelled.
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
				// Closing the connection ends a read that is waiting on the server.
				HttpURLConnection connection = runningConnection;
				if ((connection != null) && fromUri.equals(runningUri))
				{
					connection.disconnect();
				}
			}
		}
		else if (intent != null)
		{
			// Counted before execute so the check below does not stop the service while this
			// request waits.
			queued++;
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					download(intent);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Stops only when the last queued download has reported; a request
							// started in between keeps the service alive.
							queued--;
							if (queued == 0)
							{
								stopSelf();
							}
						}
					});
				}
			});
		}
		// Reached with a zero count after a cancel while nothing is queued, so a lone cancel does
		// not leave the service running.
		if (queued == 0)
		{
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		executor.shutdown();
		super.onDestroy();
	}

	/**
	 * A request made at or before the URI's last cancel is dropped; e.g. request 1000 and cancel
	 * 1500 is cancelled, a new request at 2000 is not.
	 */
	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(fromUri);
		return (cancelTime != null) && (timestamp <= cancelTime);
	}

	private void download(Intent request)
	{
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		// A request without a time reads as 0, so any recorded cancel for its URI drops it.
		long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		File file = new File(toPath);
		File tempFile = new File(toPath + ".tmp");
		String result = "DOWNLOADED";
		String errorMessage = null;
		if (isCancelled(fromUri, timestamp))
		{
			result = "CANCELLED";
		}
		else if (request.getBooleanExtra(EXTRA_OVERWRITE, false) || !file.exists())
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection)(new URL(fromUri).openConnection());
				String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
				if (accept != null)
				{
					connection.setRequestProperty("Accept", accept);
				}
				// Published before getResponseCode so a cancel can disconnect even while the
				// connection is still being made.
				runningUri = fromUri;
				runningConnection = connection;
				int responseCode = connection.getResponseCode();
				String contentType = connection.getContentType();
				ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + responseCode + " " + fromUri);
				}
				if ((contentType != null) && (unacceptableTypes != null))
				{
					for (String type : unacceptableTypes)
					{
						// The list entries must be lowercase to match; e.g. "text/html;
						// charset=UTF-8" is rejected by an entry "text/html".
						if (contentType.toLowerCase(Locale.ROOT).startsWith(type))
						{
							throw new IOException("Unacceptable content type " + contentType + " " + fromUri);
						}
					}
				}
				// getContentLength gives -1 when the server sends no length, so a total of 0 means
				// unknown.
				long totalBytes = Math.max(0, connection.getContentLength());
				send("DOWNLOADING", request, null);
				long progressBytes = 0;
				// Starting at 0 makes the first chunk report at once, then at most one PROGRESS
				// every 500 ms.
				long reportTime = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(tempFile);
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						if (isCancelled(fromUri, timestamp))
						{
							throw new IOException("Cancelled " + fromUri);
						}
						out.write(buffer, 0, count);
						progressBytes += count;
						if (System.currentTimeMillis() - reportTime >= 500)
						{
							reportTime = System.currentTimeMillis();
							Intent progress = new Intent();
							progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
							progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
							send("PROGRESS", request, progress);
						}
					}
				}
				finally
				{
					out.close();
					in.close();
				}
				// The final name appears only with the complete file; a reader never sees a
				// partial one under path.
				if (!tempFile.renameTo(file))
				{
					throw new IOException("Unable to write " + toPath);
				}
			}
			catch (IOException | RuntimeException e)
			{
				// A cancel that closed the connection surfaces as an IOException, so the cancel
				// record decides between CANCELLED and ERROR.
				result = isCancelled(fromUri, timestamp) ? "CANCELLED" : "ERROR";
				errorMessage = e.getMessage();
			}
			finally
			{
				// Cleared before disconnecting so a late cancel does not close a connection of the
				// next request.
				runningConnection = null;
				runningUri = null;
				if (connection != null)
				{
					connection.disconnect();
				}
				// After a successful rename there is nothing left to delete; otherwise this drops
				// the partial file.
				tempFile.delete();
			}
		}
		Intent reply = new Intent();
		if ("DOWNLOADED".equals(result))
		{
			reply.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
			reply.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent)(request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
		}
		else if ("ERROR".equals(result))
		{
			reply.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		send(result, request, reply);
	}

	/**
	 * Sends the result with the request's URI, path and cache file name.
	 */
	private void send(String result, Intent request, Intent reply)
	{
		// The reply may already carry result extras; the request's identifying extras are added to
		// it.
		Intent intent = (reply == null) ? new Intent() : reply;
		intent.setAction(PREFIX + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
