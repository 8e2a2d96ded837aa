package com.garnerix.djpongpongremix;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen, its current track and its repeat and shuffle modes.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}
	
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}
	
	public enum LoadMode
	{
		AUTOMATIC
	}
	
	/**
	 * Why the playlist moves on: MANUAL for the next button, COMPLETED at the end of a track.
	 */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}
	
	/**
	 * Source of every shuffle.
	 */
	private static Random random = new Random();
	
	/**
	 * Name of the class that owns the playlist (its screen), so isSameAs tells screens apart.
	 */
	public String id;
	public String name;
	/**
	 * Asset folder the urls of asset items are relative to.
	 */
	public String folder;
	public String title;
	public String description;
	public String subtitle;
	public String artwork;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	
	private final List<AudioItem> items;
	
	/**
	 * Play order of the item indexes while shuffling; made by the first shuffle.
	 */
	private int[] order;
	
	/**
	 * -1 means there is no current track.
	 */
	private int currentIndex = -1;
	
	/**
	 * The list is kept as given, not copied.
	 */
	Playlist(final List<AudioItem> $items)
	{
		items = $items;
	}
	
	/**
	 * Starts a new random sequence for the following shuffles.
	 */
	public static void reset()
	{
		random = new Random();
	}
	
	/**
	 * @return true when an entry of the arrays is a remote playlist, which the playlist manager
	 *         must expand into its tracks.
	 */
	public static boolean isExpandable(final Context $context, final int $typesRes, final int $filesRes)
	{
		final Resources res = $context.getResources();
		final String[] types = res.getStringArray($typesRes);
		final String[] files = res.getStringArray($filesRes);
		// Stops at the shorter of the two arrays.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (AudioItem.Kind.fromType(types[i]) == AudioItem.Kind.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}
	
	public int size()
	{
		return items.size();
	}
	
	public boolean isValidIndex(final int $index)
	{
		return $index >= 0 && $index < items.size();
	}
	
	/**
	 * @return true for the index of the current track, the one play, pause and stop act on.
	 */
	public boolean isPlayableIndex(final int $index)
	{
		return isValidIndex($index) && $index == currentIndex;
	}
	
	/**
	 * @return the item, or null for an index out of range.
	 */
	public AudioItem getItem(final int $index)
	{
		return isValidIndex($index) ? items.get($index) : null;
	}
	
	public String getUrl(final int $index)
	{
		final AudioItem item = getItem($index);
		return item != null ? item.url : null;
	}
	
	public int getCurrentIndex()
	{
		return currentIndex;
	}
	
	public void setCurrentIndex(final int $index)
	{
		currentIndex = $index;
	}
	
	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}
	
	public int indexOf(final AudioItem $item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).matches($item))
			{
				return i;
			}
		}
		return -1;
	}
	
	public int indexOf(final String $url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Items without a url are skipped, and a null url never matches.
			if (items.get(i).url != null && items.get(i).url.equals($url))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Moves to the next track in play order.
	 * 
	 * @return false when there is none: the end was reached with repeat off (the current index
	 *         stays). With ONE_TRACK a completed track is played again.
	 */
	public boolean advance(final AdvanceReason $reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		// ONE_TRACK repeats only on completion; the next button still moves on. It needs a valid
		// current track.
		if (repeatMode == RepeatMode.ONE_TRACK && $reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex))
		{
			return true;
		}
		// With no current track, positionOf gives -1, so playback starts at the first track in
		// play order.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size())
		{
			if (repeatMode == RepeatMode.OFF)
			{
				// Leaves currentIndex unchanged.
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}
	
	/**
	 * Moves to the previous track in play order; from the first one it wraps to the last unless
	 * repeat is off.
	 * 
	 * @return false when there is no previous track.
	 */
	public boolean playPrevious()
	{
		if (items.isEmpty())
		{
			return false;
		}
		// With no current track, the position is -2 and is handled like the first track.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			// Wraps with both ONE_TRACK and ALL_TRACKS.
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}
	
	/**
	 * Makes a new random play order, led by the current track.
	 */
	public void shuffle()
	{
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
		{
			// Inside-out Fisher–Yates shuffle: index i goes to a random slot j ≤ i, and the entry
			// found there moves to i. This gives every order with equal chance.
			final int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		for (int i = 0; i < order.length; i++)
		{
			// Moves the current track to the front so shuffling does not jump away from it. With
			// no current track (-1), the drawn order stays as it is.
			if (order[i] == currentIndex)
			{
				order[i] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}
	
	/**
	 * @return the position of an item index in play order, -1 if none.
	 */
	private int positionOf(final int $index)
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return isValidIndex($index) ? $index : -1;
		}
		// The order is redrawn when it is missing or the item count has changed. The redraw puts
		// the current track first.
		if (order == null || order.length != items.size())
		{
			shuffle();
		}
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == $index)
			{
				return i;
			}
		}
		return -1;
	}
	
	private int indexAt(final int $position)
	{
		// In sequential mode a position is the item index itself.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[$position] : $position;
	}
	
	/**
	 * @return true for the same playlist (the same owner), whatever its entries.
	 */
	public boolean isSameAs(final Playlist $other)
	{
		// A null id never matches, not even another null id.
		return $other != null && id != null && id.equals($other.id);
	}
	
	/**
	 * @return true when both hold the same tracks in the same order.
	 */
	public boolean sameEntries(final Playlist $other)
	{
		if ($other == null || $other.size() != size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).matches($other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @return true for the same playlist with the same tracks at the same current track.
	 */
	public boolean isEquivalent(final Playlist $other)
	{
		return isSameAs($other) && sameEntries($other) && currentIndex == $other.currentIndex;
	}
	
	/**
	 * The state of an expansion or a load, which the playlist manager asks about and cancels.
	 */
	abstract static class Task
	{
		/**
		 * Set to CANCELLED from another thread to drop the work.
		 */
		public volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;
		
		public boolean isPending()
		{
			return state == PlaylistFile.LoaderState.PENDING;
		}
		
		public boolean isRunning()
		{
			return state == PlaylistFile.LoaderState.RUNNING;
		}
		
		public boolean isCancelled()
		{
			return state == PlaylistFile.LoaderState.CANCELLED;
		}
	}
	
	/**
	 * Builds playlists from the four track arrays (files, titles, descriptions, types): directly
	 * on a screen, or expanding remote playlist entries into their tracks in a playlist manager.
	 */
	public static class PlaylistExpander
		extends
			Task
	{
		/**
		 * Asset folder of the tracks; becomes the playlist's folder.
		 */
		public String path;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Becomes the playlist id.
		 */
		public String ownerClassName;
		public String title;
		public String description;
		public String subtitle;
		public String artwork;
		
		private final String name;
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		private volatile HttpURLConnection connection;
		private Playlist expandedPlaylist;
		
		public PlaylistExpander(final Context $context)
		{
			// The id is the full class name; name is the simple one.
			this($context.getClass().getName(), $context.getClass().getSimpleName());
		}
		
		public PlaylistExpander(final String $id, final String $name)
		{
			ownerClassName = $id;
			name = $name;
		}
		
		public PlaylistExpander setResources(final Context $context, final int $filesRes, final int $titlesRes, final int $descriptionsRes, final int $typesRes)
		{
			final Resources res = $context.getResources();
			files = res.getStringArray($filesRes);
			titles = res.getStringArray($titlesRes);
			descriptions = res.getStringArray($descriptionsRes);
			types = res.getStringArray($typesRes);
			return this;
		}
		
		/**
		 * @return the playlist of the entries as they are (none without resources).
		 */
		public Playlist build()
		{
			final List<AudioItem> items = new ArrayList<>();
			// files sets the count; shorter arrays give null for the missing fields.
			for (int i = 0; i < files.length; i++)
			{
				items.add(entry(files, titles, descriptions, types, i));
			}
			return build(items);
		}
		
		private Playlist build(final List<AudioItem> $items)
		{
			final Playlist playlist = new Playlist($items);
			playlist.id = ownerClassName;
			playlist.name = name;
			playlist.folder = path;
			playlist.title = title;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.artwork = artwork;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}
		
		private static AudioItem entry(final String[] $files, final String[] $titles, final String[] $descriptions, final String[] $types, final int $i)
		{
			return new AudioItem(at($titles, $i), at($descriptions, $i), $files[$i], AudioItem.Kind.fromType(at($types, $i)));
		}
		
		private static String at(final String[] $array, final int $i)
		{
			return $i < $array.length ? $array[$i] : null;
		}
		
		/**
		 * Replaces each remote playlist entry by the tracks its .m3u or .pls list names, read
		 * over HTTP. Runs on the calling thread; {@link #cancel()} stops it from another one.
		 * 
		 * @return this; {@link #getExpandedPlaylist()} is null if a list could not be read or the
		 *         expansion was cancelled.
		 */
		public PlaylistExpander expand(final String[] $files, final String[] $titles, final String[] $descriptions, final String[] $types)
		{
			// Runs at most once. A second call, or one after cancel(), returns without changes.
			if (state != PlaylistFile.LoaderState.PENDING)
			{
				return this;
			}
			state = PlaylistFile.LoaderState.RUNNING;
			final List<AudioItem> items = new ArrayList<>();
			try
			{
				// The state is checked before each entry, so a cancel stops the expansion between
				// lists.
				for (int i = 0; i < $files.length && state == PlaylistFile.LoaderState.RUNNING; i++)
				{
					final AudioItem entry = entry($files, $titles, $descriptions, $types, i);
					if (entry.kind == AudioItem.Kind.PLAYLIST)
					{
						readList(entry, items);
					}
					else
					{
						items.add(entry);
					}
				}
				// A cancelled expansion leaves expandedPlaylist null and the state CANCELLED.
				if (state == PlaylistFile.LoaderState.RUNNING)
				{
					expandedPlaylist = build(items);
					state = PlaylistFile.LoaderState.DONE;
				}
			}
			catch (final IOException e)
			{
				// An IOException caused by cancel()'s disconnect leaves the state CANCELLED, not
				// FAILED.
				if (state == PlaylistFile.LoaderState.RUNNING)
				{
					e.printStackTrace();
					state = PlaylistFile.LoaderState.FAILED;
				}
			}
			return this;
		}
		
		/**
		 * Adds the tracks of a remote .pls ("[playlist]", FileN/TitleN/LengthN) or .m3u (urls,
		 * optional "#EXTINF:length,title") list. A length below 0 marks a live stream.
		 */
		private void readList(final AudioItem $entry, final List<AudioItem> $items) throws IOException
		{
			final URL base = new URL($entry.url);
			// Splitting on "\r?\n" accepts both CRLF and LF line ends.
			final String[] lines = fetch(base).split("\r?\n");
			final Map<Integer, String[]> tracks = new TreeMap<>();
			// A .pls list is recognised only by "[playlist]" on its first line.
			final boolean pls = lines.length > 0 && lines[0].trim().equalsIgnoreCase("[playlist]");
			String[] next = new String[3];
			for (final String raw : lines)
			{
				final String line = raw.trim();
				// The key is the text before the first '='; a line without '=' gives an empty key.
				// It is lowercased so "File1" matches.
				final String key = line.substring(0, Math.max(line.indexOf('='), 0)).toLowerCase(Locale.US);
				if (pls && key.matches("(file|title|length)[0-9]+"))
				{
					// Stripping the letters leaves the number: "file12" gives 12. The TreeMap then
					// sorts tracks by number, so File2 comes before File10 whatever the line
					// order.
					final Integer number = Integer.valueOf(key.replaceAll("[a-z]", ""));
					if (!tracks.containsKey(number))
					{
						tracks.put(number, new String[3]);
					}
					// The first letter picks the slot: f is 0 (url), t is 1 (title), l is 2
					// (length). The value is the text after '='.
					tracks.get(number)["ftl".indexOf(key.charAt(0))] = line.substring(key.length() + 1).trim();
				}
				else if (line.regionMatches(true, 0, "#EXTINF:", 0, 8) && line.indexOf(',') > 0)
				{
					next[1] = line.substring(line.indexOf(',') + 1).trim();
					next[2] = line.substring(8, line.indexOf(',')).trim().split("\\s")[0];
				}
				else if (!pls && line.length() > 0 && !line.startsWith("#"))
				{
					next[0] = line;
					// Keyed by count so m3u tracks keep their file order.
					tracks.put(tracks.size(), next);
					next = new String[3];
				}
			}
			for (final String[] track : tracks.values())
			{
				// A .pls number with a title or length but no FileN is dropped.
				if (track[0] != null)
				{
					final boolean live = track[2] != null && track[2].startsWith("-");
					// An empty or missing title falls back to the entry's title.
					final String trackTitle = track[1] != null && track[1].length() > 0 ? track[1] : $entry.title;
					// Relative urls are resolved against the list's own URL.
					$items.add(new AudioItem(trackTitle, $entry.description, new URL(base, track[0]).toString(), live ? AudioItem.Kind.LIVE : AudioItem.Kind.REMOTE));
				}
			}
		}
		
		private String fetch(final URL $url) throws IOException
		{
			final HttpURLConnection conn = (HttpURLConnection)$url.openConnection();
			// Published before connecting so cancel() can close a connect or read that is waiting.
			connection = conn;
			try
			{
				// 15 s limits for the connect and for each read, so a silent server cannot hold
				// the expansion forever.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + $url);
				}
				return readText(conn.getInputStream());
			}
			finally
			{
				connection = null;
				conn.disconnect();
			}
		}
		
		public Playlist getExpandedPlaylist()
		{
			return expandedPlaylist;
		}
		
		/**
		 * Stops an expansion: a pending one never starts, a running one ends at its next step or
		 * its open connection is closed.
		 */
		public void cancel()
		{
			// The state is set before the disconnect so the resulting IOException is taken as a
			// cancel.
			state = PlaylistFile.LoaderState.CANCELLED;
			final HttpURLConnection conn = connection;
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
	
	/**
	 * A playlist saved as JSON in the app's private files, with the time it was saved.
	 */
	public static class PlaylistFile
		extends
			Task
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}
		
		/**
		 * When the file was saved (ms since the epoch).
		 */
		public long timestamp;
		
		private Playlist playlist;
		private JSONObject json;
		
		public PlaylistFile()
		{
		}
		
		public PlaylistFile(final Playlist $playlist)
		{
			playlist = $playlist;
		}
		
		/**
		 * @return true when the file was read but does not hold a playlist.
		 */
		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}
		
		/**
		 * @throws java.io.FileNotFoundException
		 *             when there is no such file.
		 */
		public void load(final Context $context, final String $filename) throws IOException
		{
			// Any state other than CANCELLED, including DONE, lets the file be read again.
			if (state == LoaderState.CANCELLED)
			{
				return;
			}
			state = LoaderState.RUNNING;
			final String text = readText($context.openFileInput($filename));
			try
			{
				json = new JSONObject(text);
				// A file without "timestamp" counts as FAILED.
				timestamp = json.getLong("timestamp");
				finish(LoaderState.DONE);
			}
			catch (final JSONException e)
			{
				json = null;
				finish(LoaderState.FAILED);
			}
		}
		
		private void finish(final LoaderState $state)
		{
			// Only a RUNNING task finishes, so a cancel during the read stays CANCELLED.
			if (state == LoaderState.RUNNING)
			{
				state = $state;
			}
		}
		
		/**
		 * @return the loaded playlist, or null when none was loaded.
		 */
		public Playlist toPlaylist(final Context $context)
		{
			if (json == null)
			{
				return null;
			}
			final List<AudioItem> items = new ArrayList<>();
			final JSONArray array = json.optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); i++)
			{
				final JSONObject item = array.optJSONObject(i);
				final AudioItem audioItem = new AudioItem(text(item, "title"), text(item, "description"), text(item, "url"), AudioItem.Kind.fromType(text(item, "kind")));
				audioItem.album = text(item, "album");
				audioItem.artist = text(item, "artist");
				audioItem.year = text(item, "year");
				items.add(audioItem);
			}
			final Playlist loaded = new Playlist(items);
			loaded.id = text(json, "id");
			loaded.name = text(json, "name");
			loaded.folder = text(json, "folder");
			loaded.title = text(json, "title");
			loaded.description = text(json, "description");
			loaded.subtitle = text(json, "subtitle");
			loaded.artwork = text(json, "artwork");
			// An unknown mode name throws IllegalArgumentException.
			loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			loaded.currentIndex = json.optInt("currentIndex", -1);
			final JSONArray order = json.optJSONArray("order");
			// A saved order is used only if its length matches the items; otherwise positionOf
			// draws a new one on first use.
			if (order != null && order.length() == items.size())
			{
				loaded.order = new int[order.length()];
				for (int i = 0; i < order.length(); i++)
				{
					loaded.order[i] = order.optInt(i);
				}
			}
			return loaded;
		}
		
		private static String text(final JSONObject $object, final String $name)
		{
			// Both an absent key and JSON null give null.
			return $object.isNull($name) ? null : $object.optString($name);
		}
		
		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(final Context $context, final String $filename) throws IOException
		{
			state = LoaderState.RUNNING;
			final String text;
			try
			{
				final JSONArray items = new JSONArray();
				for (final AudioItem item : playlist.items)
				{
					// org.json drops a key whose value is null, so null fields are left out of the
					// file and read back as null through text().
					items.put(new JSONObject().put("title", item.title).put("description", item.description).put("url", item.url).put("album", item.album).put("artist", item.artist).put("year", item.year).put("kind", item.kind.name()));
				}
				// The timestamp changes only once the JSON has been built.
				timestamp = System.currentTimeMillis();
				final JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder);
				saved.put("title", playlist.title).put("description", playlist.description).put("subtitle", playlist.subtitle).put("artwork", playlist.artwork);
				saved.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex).put("items", items);
				if (playlist.order != null)
				{
					final JSONArray order = new JSONArray();
					for (final int index : playlist.order)
					{
						order.put(index);
					}
					saved.put("order", order);
				}
				text = saved.toString();
			}
			catch (final JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces an existing file of that name.
			final OutputStream out = $context.openFileOutput($filename, Context.MODE_PRIVATE);
			try
			{
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			finally
			{
				out.close();
			}
			state = LoaderState.DONE;
		}
	}
	
	static String readText(final InputStream $in) throws IOException
	{
		try
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = $in.read(buffer)) > 0;)
			{
				bytes.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever charset the source declares.
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			// The stream is always closed, including when reading fails.
			$in.close();
		}
	}
}
