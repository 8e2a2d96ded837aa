package com.garnerix.djpongpongremix;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. Screens, the cache service and its
 * helper services use it from several threads, so every access is synchronized. Every change is
 * told to statusListener; beyond maxSize the least recently used entries are dropped with their
 * files, and deleteCallback hears of each deletion.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, any entry a setter adds is evicted at once by changed(), and a file it names
	 * is deleted.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile MetadataLoader.StatusListener statusListener;
	volatile AudioCacheMap.DeleteCallback deleteCallback;
	private final int maxSize;
	/**
	 * Access order is on: get() moves an entry to the end, so iteration starts at the least
	 * recently used entry. containsKey() does not count as an access.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, AudioCacheMap.DeleteCallback deleteCallback)
	{
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	private CacheItem getOrCreate(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Drops the entries beyond maxSize, then tells the listener of the entry's new state.
	 */
	private void changed(String key)
	{
		CacheItem.CacheState state;
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
		synchronized (this)
		{
			// The state is read before eviction, so the listener still hears it when this entry is
			// evicted itself (maxSize 0).
			state = items.get(key).state;
			Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
			// maxSize counts entries. With maxSize 3 and 5 entries, the two least recently used
			// are dropped.
			while ((items.size() > maxSize) && iterator.hasNext())
			{
				evicted.add(iterator.next());
				iterator.remove();
			}
		}
		// Files are deleted and callbacks run outside the lock, so file I/O and listener code
		// never hold the map.
		for (Map.Entry<String, CacheItem> entry : evicted)
		{
			String path = entry.getValue().path;
			// An entry without a path has no file and is dropped without a callback.
			if (path.length() > 0)
			{
				File file = new File(path);
				// A file that is already gone counts as deleted.
				boolean success = !file.exists() || file.delete();
				// The volatile field is read once, so a concurrent change cannot clear it between
				// the check and the call.
				DeleteCallback callback = deleteCallback;
				if (callback != null)
				{
					callback.onDeleted(entry.getKey(), path, success);
				}
			}
		}
		MetadataLoader.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, state);
		}
	}

	/**
	 * Copies the other map's entries into this one; on the same key the other map's entry wins.
	 */
	public void merge(AudioCacheMap other)
	{
		// Only one map is locked at a time, so two maps merging into each other cannot deadlock.
		if ((other == null) || (other == this))
		{
			return;
		}
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other)
		{
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				// merge() calls neither changed() nor the listener, so the map can hold more than
				// maxSize entries until its next change.
				items.put(entry.getKey(), entry.getValue().copy());
			}
		}
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * Pinned: the entry's file is kept for offline play.
	 */
	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) && item.pinned;
	}

	public void setCached(String key, boolean cached)
	{
		synchronized (this)
		{
			getOrCreate(key).pinned = cached;
		}
		changed(key);
	}

	/**
	 * A copy of the entry, or an empty item for an unknown key.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item == null) ? CacheItem.empty() : item.copy();
	}

	public synchronized CacheItem.CacheState getState(String key)
	{
		CacheItem item = items.get(key);
		return (item == null) ? CacheItem.CacheState.NONE : item.state;
	}

	public void setState(String key, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			getOrCreate(key).state = state;
		}
		changed(key);
	}

	public void setProgress(String key, int progress)
	{
		synchronized (this)
		{
			getOrCreate(key).progress = progress;
		}
		changed(key);
	}

	public void setProgressState(String key, int progress, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			CacheItem item = getOrCreate(key);
			item.progress = progress;
			item.state = state;
		}
		changed(key);
	}

	/**
	 * The entry's file path, "" for an unknown key.
	 */
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return (item == null) ? "" : item.path;
	}

	public void setPath(String key, String path)
	{
		synchronized (this)
		{
			// Null is stored as "", so changed() and getTempPath() can call length() without a
			// null check.
			getOrCreate(key).path = (path == null) ? "" : path;
		}
		changed(key);
	}

	/**
	 * Where a download of the entry is written until it is complete.
	 */
	public String getTempPath(String key)
	{
		String path = getPath(key);
		// For example, ".../audio_cache/k1_song.mp3" gives ".../audio_cache/k1_song.mp3.tmp".
		return (path.length() == 0) ? "" : path + ".tmp";
	}

	/**
	 * The folder downloads go to, in the app's private files.
	 */
	public String getCacheDir()
	{
		Context context = ConnectivityUtil.getContext();
		return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/**
	 * A path in getCacheDir() no file uses yet, named after the URI's last segment.
	 */
	public String createPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		// getLastPathSegment() decodes the segment. For example, "my%20song.mp3" becomes "my
		// song.mp3", which is stored as "my_song.mp3".
		name = ((name == null) || (name.length() == 0)) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		long stamp = System.currentTimeMillis();
		File file;
		do
		{
			// The prefix is the time in ms in base 36, raised by one until neither the file nor
			// its .tmp exists.
			file = new File(getCacheDir(), Long.toString(stamp++, 36) + "_" + name);
		}
		while (file.exists() || new File(file.getPath() + ".tmp").exists());
		return file.getAbsolutePath();
	}

	/**
	 * Writes the entries as a JSON array, the format read() takes back.
	 */
	void write(OutputStream out) throws IOException, JSONException
	{
		JSONArray array = new JSONArray();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();
				object.put("key", entry.getKey());
				object.put("path", item.path);
				object.put("pinned", item.pinned);
				object.put("state", item.state.name());
				object.put("progress", item.progress);
				array.put(object);
			}
		}
		// The stream is left open for the caller to close.
		out.write(array.toString().getBytes("UTF-8"));
	}

	/**
	 * Reads the entries write() wrote, and closes the stream.
	 */
	void read(InputStream in) throws IOException, JSONException
	{
		JSONArray array = new JSONArray(Playlist.readText(in));
		synchronized (this)
		{
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				// Keys already present are updated in place, so reading into a filled map merges
				// into it. No eviction or listener call follows.
				CacheItem item = getOrCreate(object.getString("key"));
				item.path = object.optString("path");
				item.pinned = object.optBoolean("pinned");
				// A missing "key" throws JSONException; a state name Kind does not know throws
				// IllegalArgumentException.
				item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
				item.progress = object.optInt("progress");
			}
		}
	}
}
