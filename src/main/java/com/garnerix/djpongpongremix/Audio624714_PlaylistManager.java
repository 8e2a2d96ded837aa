package com.garnerix.djpongpongremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading, expanding and saving playlists.
 */
public class Audio624714_PlaylistManager extends IntentService
{
	// 
	// Static constants.
	// 
	
	/**
	 * Constant for the SharedPreferences filename.
	 */
	protected static final String PREFS_NAME = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager";
	
	/**
	 * Name of the worker thread passed to IntentService.
	 */
	private static final String NAME = "Audio624714_PlaylistManager";
	public static final String ACTION_PREFIX = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".";
	public static final String ACTION_LOAD = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".action.LOAD";
	public static final String ACTION_SAVE = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".action.SAVE";
	public static final String ACTION_EXPAND = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".action.EXPAND";
	public static final String ACTION_CANCEL = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".action.CANCEL";
	/**
	 * The extras use a different prefix from the actions, without "Audio624714". Both sides must
	 * use these constants, not rebuilt strings.
	 */
	public static final String EXTRA_FILENAME = "com.garnerix.djpongpongremix.PlaylistManager" + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garnerix.djpongpongremix.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager" + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager" + ".extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnerix.djpongpongremix.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.garnerix.djpongpongremix.PlaylistManager" + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.garnerix.djpongpongremix.PlaylistManager" + ".extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.garnerix.djpongpongremix.Audio624714.PlaylistManager" + ".broadcast.ERROR";
	
	// 
	// Instance variables.
	// 
	
	/**
	 * The object that is loading or saving the playlist file.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * The object that is expanding the playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The current Playlist object.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loading and expanding can be cancelled by client code using {@link #ACTION_CANCEL}.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Broadcasts messages to be received by the clients of this service.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Keeps track of which operation is or was in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// 
	// Constructors.
	// 
	
	/**
	 * Zero-argument constructor required by the system.
	 */
	public Audio624714_PlaylistManager()
	{
		super(Audio624714_PlaylistManager.NAME);
	}
	
	/**
	 * Stores the playlist in memory, so any loaded playlist can be shared with other classes.
	 * 
	 * @param $loadedPlaylist
	 *            - a Playlist object, or null to reset.
	 */
	static void setCurrentPlaylist(final Playlist $loadedPlaylist)
	{
		currentPlaylist = $loadedPlaylist;
	}
	
	/**
	 * Gets the current Playlist object (if any).
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// 
	// Override methods from IntentService.
	// 
	
	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		// The service is being created.
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// The service is no longer used and is being destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// Cancel any load still in progress, unless saving.
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// Cancel any expansion still in progress.
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent $intent, final int $flags, final int $startId)
	{
		if ($intent != null)
		{
			final String action = $intent.getAction();
			
			// Cancel is handled on the calling thread in onStartCommand, not queued, so it can
			// stop work running on the worker thread. It still passes to super and reaches
			// onHandleIntent, where nothing is done.
			if (ACTION_CANCEL.equals(action))
			{
				// Synchronous task. Just cancel any tasks in-progress.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stop the service.
				stopSelf();
			}
		}
		
		return super.onStartCommand($intent, $flags, $startId);
	}
	
	/**
	 * Intent service method to run on a single worker thread in a FIFO queue.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent $intent)
	{
		if ($intent != null)
		{
			final String action = $intent.getAction();
			
			// A load request.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = $intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = $intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				final Playlist loadedPlaylist;
				
				// No playlist filename. Nothing to do.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Try to load the playlist file.
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel is checked after loading; a cancelled load is reported as an error even
				// if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null)
				{
					// Broadcast the results of the loading action.
					if (loadedPlaylist != null)
					{
						// Notify UI about new playlist.
						final Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Share and broadcast the loaded playlist's data with the other classes in the app.
						Audio624714_PlaylistManager.currentPlaylist = loadedPlaylist;
						
						// Include other info that may be useful.
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						
						broadcaster.sendBroadcast(responseIntent);
					}
				}
				else
				{
					// No playlist could be loaded. Notify client.
					final Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells clients why nothing was loaded, for example STALE or
					// NOT_FOUND, as set by loadPlaylist.
					responseIntent.putExtra(EXTRA_STATUS, status.name());
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(responseIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist sourcePlaylist = Audio624714_PlaylistManager.currentPlaylist;
				if (sourcePlaylist == null)
				{
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = sourcePlaylist.id;
				// Resource IDs of the string arrays that describe the tracks.
				final int filesResId = $intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = $intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = $intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = $intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = $intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist later rejects it and broadcasts
				// ERROR_SAVING.
				final boolean bSave = (!"".equals(filename) && $intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				final Playlist expandedPlaylist;
				Resources res = null;
				
				// The cancelled flag is never reset on this instance, so every later expand in the
				// same instance is reported as cancelled.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else if (sourcePlaylist == null || (res = getResources()) == null)
				{
					expandedPlaylist = null;
				}
				else
				{
					this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (this.expander != null)
					{
						// Hand the source playlist's details to the expander.
						this.expander.title = sourcePlaylist.title;
						this.expander.description = sourcePlaylist.description;
						this.expander.subtitle = sourcePlaylist.subtitle;
						this.expander.artwork = sourcePlaylist.artwork;
						this.expander.path = sourcePlaylist.folder;
						// A resource ID of 0 (the default when an extra is missing) makes
						// getStringArray throw.
						expandedPlaylist = this.expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).getExpandedPlaylist();
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				
				// The expander field may still hold one from an earlier intent when no new
				// expander was created.
				if (this.expander != null && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let the audio service know the playlist was expanded.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						// Notify UI about new playlist.
						final Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Share and broadcast the expanded playlist with the other classes in the app. Include other info that may be useful.
						Audio624714_PlaylistManager.currentPlaylist = expandedPlaylist;
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcaster.sendBroadcast(responseIntent);
					}
					
					// Save the expanded playlist if the caller asked for it.
					if (bSave)
					{
						// Saving runs after the broadcast, so clients may see EXPANDED before the
						// file is written.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist sourcePlaylist = Audio624714_PlaylistManager.currentPlaylist;
				final String filename = $intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sourcePlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Only used with onStartCommand.
			}
		}
	}
	
	// 
	// Instance methods.
	// 
	
	/**
	 * Loads a playlist file and converts it into a Playlist object.
	 * 
	 * @param $playlistFilename
	 *            - pathname of file.
	 * @param $maxAgeMillisecs
	 *            - maximum age that playlist file can be before being considered out of date.
	 * @return the loaded playlist.
	 */
	private Playlist loadPlaylist(final String $playlistFilename, final long $maxAgeMillisecs)
	{
		// The loader field is reassigned for each load so onDestroy and cancel can reach the
		// current one.
		loader = new Playlist.PlaylistFile();
		
		Playlist loadedPlaylist;
		if (loader != null)
		{
			try
			{
				// Load the playlist file.
				// Set the now time, so it can be used to check if the playlist file is out-of-date.
				final long nowTime = System.currentTimeMillis();
				loader.load(this, $playlistFilename);
				
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Playlist load was cancelled, or there was an error loading the playlist file.
					// The caller reports a cancel.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					loadedPlaylist = null;
				}
				else
				{
					// Check if playlist file is out of date.
					final long timeDiff = nowTime - loader.timestamp;
					// A timestamp in the future (negative difference) also counts as stale. For
					// example, with a max age of 86400000 and a difference of 90000000, the
					// playlist is rejected.
					if ($maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > $maxAgeMillisecs))
					{
						// Too old, so no playlist is returned.
						setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					}
					else
					{
						// Get the Playlist object from the loaded file.
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// A missing file is a distinct status, so clients can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
				loadedPlaylist = null;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loadedPlaylist = null;
			}
		}
		else
		{
			loadedPlaylist = null;
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Saves the given Playlist object to the given file.
	 * 
	 * @param $playlist
	 *            - source Playlist object.
	 * @param $playlistFileName
	 *            - filename of playlist to save to.
	 */
	private void savePlaylist(final Playlist $playlist, final String $playlistFileName)
	{
		// A null playlist, null filename or empty filename skips saving and falls through to the
		// error broadcast.
		if ($playlist != null && $playlistFileName != null && !"".equals($playlistFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile($playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, $playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved($playlistFileName);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached on invalid input or an IOException; a successful save has already returned.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError($playlistFileName, null);
	}
	
	/**
	 * @param $status
	 *            - the status of the operation in progress.
	 */
	private void setStatus(final PlaylistStatus $status)
	{
		status = $status;
		// Every status change is written with a synchronous commit, so other components reading
		// the preferences see it at once.
		persistStatus(STATUS, $status);
	}
	
	/**
	 * Persists a status under the given key.
	 * 
	 * @param $key
	 *            - the SharedPreferences key to store the status under.
	 * @param $status
	 *            - the status to store.
	 */
	private void persistStatus(final String $key, final PlaylistStatus $status)
	{
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString($key, $status.name());
				
				// Persist the changes.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gets the last stored status of this service.
	 * 
	 * @param $data
	 *            - the context wrapper used to read the preferences.
	 * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper $data)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = $data.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			// valueOf throws if the stored string is not a PlaylistStatus name.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Returns whether a playlist is being expanded.
	 * 
	 * @param $data
	 *            - the context wrapper used to read the preferences.
	 * @return true if expanding, otherwise false.
	 */
	static boolean isExpanding(final ContextWrapper $data)
	{
		return getStatus($data) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether a playlist is being loaded or expanded.
	 * 
	 * @param $data
	 *            - the context wrapper used to read the preferences.
	 * @return true if loading or expanding, otherwise false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper $data)
	{
		final PlaylistStatus s = getStatus($data);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether a playlist is being saved or expanded.
	 * 
	 * @param $data
	 *            - the context wrapper used to read the preferences.
	 * @return true if saving or expanding, otherwise false.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper $data)
	{
		final PlaylistStatus s = getStatus($data);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an {@link Intent} for loading a playlist.
	 * 
	 * @param $context
	 *            - the current Context or Activity.
	 * @param $playlistFilename
	 *            - playlist local filename.
	 * @return the Intent.
	 */
	static Intent createLoadIntent(final Context $context, final String $playlistFilename)
	{
		final Intent intent = new Intent(Audio624714_PlaylistManager.ACTION_LOAD, null, $context, Audio624714_PlaylistManager.class);
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_FILENAME, $playlistFilename);
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		// Return the Intent.
		return intent;
	}
	
	/**
	 * Broadcasts that a playlist was saved.
	 * 
	 * @param $playlistFileName
	 *            - filename the playlist was saved to.
	 */
	private void broadcastSaved(final String $playlistFileName)
	{
		final Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, $playlistFileName);
		
		broadcaster.sendBroadcast(responseIntent);
	}
	
	/**
	 * Broadcasts an error message with the current status.
	 * 
	 * @param $playlistFileName
	 *            - filename of the playlist, or null.
	 * @param $playlistId
	 *            - ID of the playlist, or null.
	 */
	private void broadcastError(final String $playlistFileName, final String $playlistId)
	{
		final Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Include the filename and playlist ID, if given.
		if ($playlistFileName != null)
		{
			responseIntent.putExtra(EXTRA_FILENAME, $playlistFileName);
		}
		if ($playlistId != null)
		{
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, $playlistId);
		}
		
		broadcaster.sendBroadcast(responseIntent);
	}
	
	/**
	 * Returns the prefix used by Intent actions in this class.
	 * 
	 * @return the action prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	// 
	// Global constants.
	// 
	
	/**
	 * The SharedPreferences key storing the status of the last operation.
	 */
	private static final String STATUS = "STATUS";
}
