/*
 * A background service that loads, expands and saves playlists on a worker thread, reporting each
 * outcome through local broadcasts and recording its progress as a status in SharedPreferences.
 * Callers start it with an action intent (createLoadIntent builds the load one), and
 * onHandleIntent dispatches to loading through Playlist.PlaylistFile, expanding through
 * Playlist.PlaylistExpander, or saving. Results are published through the static currentPlaylist,
 * which load and expand replace and which expand and save read, and through AudioService
 * callbacks. Cancel requests bypass the queue in onStartCommand on the main thread by marking the
 * active loader or expander cancelled.
 */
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

public class Audio624716_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the loader for a load or the writer for a save; volatile because onStartCommand and
	 * onDestroy read it on the main thread while the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request on the main thread and read by the worker after a load or before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	// The playlist most recently loaded or expanded.
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status, sent as EXTRA_STATUS in the not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// also stored as STATUS in SharedPrefs
	
	/**
	 * The prefix that every ACTION_ and BROADCAST_ name below begins with, so receivers can match
	 * these names.
	 */
	public static String getActionPrefix() {
		return "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.";
	}
	private final static String PREFS_NAME = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	private final static String ACTION_LOAD = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.action.CANCEL";

	private final static String BROADCAST_LOADED = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_NOT_LOADED = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_SAVED = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_EXPANDED = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = "com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.ERROR";
	
	// Parameters of intent with ACTION_LOAD
	private final static String EXTRA_FILENAME = "com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.garnerix.djpongpongremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Parameters of intent with ACTION_EXPAND
	private final static String EXTRA_FILES_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.garnerix.djpongpongremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Results passed back in broadcasts
	private final static String EXTRA_STATUS = "com.garnerix.djpongpongremix.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so the playlist is shared across service instances and other classes in the package.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		Audio624716_PlaylistManager.currentPlaylist = aPlaylist;
	}
	static Playlist getCurrentPlaylist() {
		return Audio624716_PlaylistManager.currentPlaylist;
	}

	public Audio624716_PlaylistManager() {
		super("Audio624716_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so its file is written; otherwise a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// With no filename, the error broadcast goes out with status ERROR_LOADING, and a
				// null filename adds no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel seen after the load wins over any result, even a loaded playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					}
					else {
						// Reached for STALE, NOT_FOUND, ERROR_LOADING or a cancelled loader;
						// receivers tell them apart by the status extra.
						broadcastNotLoaded(filename);
					}
				}
				
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				boolean saveAfterExpanding = false;

				Playlist playlist = Audio624716_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Kept so the error broadcasts still name the playlist the request was for.
					String originalPlaylistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only when the filename is not the empty string;
					// savePlaylist also rejects a null or empty filename.
					if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before any resource work so a cancel arriving while this intent was
					// queued ends it early.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before expanding so a cancel arriving on the
							// main thread can reach this expander.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes the playlist's metadata so the expanded
								// playlist keeps the same title, artwork and folder.
								expander.title = playlist.title;
								expander.subtitle = playlist.subtitle;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.path = playlist.folder;
								expandedPlaylist = expander.expand(files, titles, descs, trackTypes).getExpandedPlaylist();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then broadcastExpanded makes the expanded
						// playlist current and notifies receivers.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);
						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at the time this intent is handled.
				savePlaylist(Audio624716_PlaylistManager.currentPlaylist, filename);				
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand().
				return;
			}
		}
		// Unrecognised Intent (or null), ignore.
	}

	/**
	 * Returns the playlist only when the file loads without failure and is fresh; otherwise it
	 * returns null and the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					// A failed load yields no playlist.
					if (!loader.hasFailed()) {
						long millisecondsSinceSave = nowMillis - loader.timestamp;
						// A max age of 0 or less disables the age check. With the one-day default
						// of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE, and so is one
						// whose timestamp lies in the future, since the difference is then
						// negative.
						if (maxAgeMillis <= 0 || (millisecondsSinceSave >= 0 && millisecondsSinceSave <= maxAgeMillis)) {
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Every failure path, whether a null playlist, a null or empty filename, or an IOException,
	 * ends at ERROR_SAVING with an error broadcast; success returns early after broadcasting
	 * SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this,  filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Set/get status. Saving it in SharedPrefs lets other components find out whether
	// loading/expanding/saving is going on.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREF_STATUS, newStatus);
	}
	
	private void storeStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit() writes synchronously, so the stored status is in place before the
				// method returns.
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper con) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
				                                                       PlaylistStatus.UNKNOWN.name()));
			}
		}
		return stat;
	}
	/**
	 * These helpers read only the stored status, so they work from any component without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper con) {
		return (getStatus(con) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = getStatus(con);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = getStatus(con);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Sets the max age to 0, which loadPlaylist treats as no age limit, so any successfully read
	 * file counts as FRESH.
	 */
	static Intent createLoadIntent(Context con, String filename) {
		Intent intent = new Intent(Audio624716_PlaylistManager.ACTION_LOAD,
                null, con, Audio624716_PlaylistManager.class);
		intent.putExtra(Audio624716_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio624716_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before the broadcast is sent, so a receiver calling
		// getCurrentPlaylist sees the new one.
		Audio624716_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio624716_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
