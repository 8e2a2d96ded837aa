/*
 * Runs playlist jobs one at a time on a background thread and reports each outcome as a local
 * broadcast. A load reads a playlist file, rejects it when it is too old, and puts the result in a
 * static slot. An expand builds a fuller playlist from that slot plus four string-array resources,
 * then replaces the slot with it. A save writes the slot, or the freshly expanded playlist, to a
 * file. Every step records a status in a field and in shared preferences, which the static query
 * helpers read. Cancel intents are acted on in onStartCommand, so they reach a job that is already
 * running.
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

public class Audio625208_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus also mirrors it into shared preferences.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * The file object of the current load or save; the main thread may set its state to CANCELLED
	 * while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set once by a cancel intent; the load and expand paths check it after their work returns.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so a playlist loaded by one service instance is still there for a later expand or
	 * save, even after the service has stopped itself between jobs.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist playlist) { Audio625208_PlaylistManager.loadedPlaylist = playlist; }
	static Playlist getLoadedPlaylist() { return Audio625208_PlaylistManager.loadedPlaylist; }

	public Audio625208_PlaylistManager()
	{
		super("Audio625208_PlaylistManager");
	}

	@Override
    public void onCreate() 
	{
    	super.onCreate();
    	// All the broadcast helpers use this, so none of them may run before onCreate.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// While status is SAVING the file object is not cancelled, so a write in progress is left
    	// to finish; a load or an expansion is cancelled.
    	if ((this.status != PlaylistStatus.SAVING) && ((this.storage != null) && (this.storage.isRunning() || this.storage.isPending())))
    		this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
    		this.expander.cancel();

    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
    	// so a cancel handled here takes effect without waiting in the queue.
    	if ((intent != null) && Audio625208_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
    	{
    		this.cancelled = true;

    		if (this.storage != null)
    			this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    		if (this.expander != null)
    			this.expander.cancel();

    		stopSelf();
    	}

    	// The cancel intent is still queued and reaches onHandleIntent, where that branch does
    	// nothing.
    	return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();

    		if (Audio625208_PlaylistManager.ACTION_LOAD.equals(action))
    		{
    			String playlistFilename;
    			Playlist playlist;
    			long freshnessLimit;

    			this.setStatus(PlaylistStatus.LOADING);
    			playlistFilename = intent.getStringExtra(Audio625208_PlaylistManager.EXTRA_FILENAME);
    			// Defaults to one day when the extra is missing. A value of 0 or
    			// less turns the age check off.
    			freshnessLimit = intent.getLongExtra(Audio625208_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

    			// A null name gives an error broadcast with no filename extra, because
    			// broadcastError skips null; an empty name is still attached.
    			if ((playlistFilename == null) || "".equals(playlistFilename))
    			{
        			this.setStatus(PlaylistStatus.ERROR_LOADING);
        			this.broadcastError(playlistFilename, null);
        			return;
    			}

    			playlist = this.loadPlaylist(playlistFilename, freshnessLimit);

    			// Any of the three cancel signals turns the result into CANCELLED_LOADING, even
    			// when a playlist was produced.
    			if (this.cancelled || ((this.storage != null) && this.storage.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
    			{
    				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    				this.broadcastError(playlistFilename, null);
    				return;
    			}

    			if (playlist != null)
    			{
					final Intent broadcast = new Intent();

					broadcast.setAction(Audio625208_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers that call
					// getLoadedPlaylist see the new playlist.
					Audio625208_PlaylistManager.setLoadedPlaylist(playlist);

					broadcast.putExtra(Audio625208_PlaylistManager.EXTRA_FILENAME, playlistFilename);
					broadcast.putExtra(Audio625208_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

    				this.broadcastManager.sendBroadcast(broadcast);

    				return;
    			}

				final Intent broadcast = new Intent();

				broadcast.setAction(Audio625208_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) so
				// receivers can tell why the load failed.
				broadcast.putExtra(Audio625208_PlaylistManager.EXTRA_STATUS, this.status.name());
				broadcast.putExtra(Audio625208_PlaylistManager.EXTRA_FILENAME, playlistFilename);

				this.broadcastManager.sendBroadcast(broadcast);
    		}
    		else if (Audio625208_PlaylistManager.ACTION_EXPAND.equals(action))
    		{
    			Playlist loadedPlaylist;
    			Playlist expandedPlaylist = null;

				this.setStatus(PlaylistStatus.EXPANDING);
    			// Expansion only works on what a previous load or expand left in the static slot;
    			// with nothing there it ends as ERROR_EXPANDING.
    			loadedPlaylist = Audio625208_PlaylistManager.getLoadedPlaylist();

    			if (loadedPlaylist == null)
    			{
    				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    				this.broadcastError(null, null);
    				return;
    			}

    			final String playlistId = loadedPlaylist.id;

    			// Missing extras default to 0; each id must name an existing string-array
    			// resource, since getStringArray throws Resources.NotFoundException otherwise and
    			// nothing here catches it.
    			final int filesResId = intent.getIntExtra(Audio625208_PlaylistManager.EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(Audio625208_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(Audio625208_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int typesResId = intent.getIntExtra(Audio625208_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

    			final String playlistFilenameToSave = intent.getStringExtra(Audio625208_PlaylistManager.EXTRA_FILENAME);
    			// A missing filename is null, which passes this check, so with the flag set
    			// savePlaylist gets null and ends in ERROR_SAVING with an error broadcast.
    			final boolean savePlaylistAfterExpanding = !"".equals(playlistFilenameToSave) 
    					&& intent.getBooleanExtra(Audio625208_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

    			if (this.cancelled)
    			{
    				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				this.broadcastError(null, playlistId);
    				return;
    			}
    			else
    			{
    				final Resources resources = this.getResources();
    				String[] files;
    				String[] titles;
    				String[] descriptions;
    				String[] types;

    				if (resources == null)
    					expandedPlaylist = null;
    				else
    				{
        				// The expander takes its id, name and metadata from the loaded playlist,
        				// and the four resource arrays are passed to expand together.
        				this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

        				if (this.expander == null)
        					expandedPlaylist = null;
        				else
        				{
            				files = resources.getStringArray(filesResId);
                			titles = resources.getStringArray(titlesResId);
                			descriptions = resources.getStringArray(descriptionsResId);
                			types = resources.getStringArray(typesResId);

                			this.expander.title = loadedPlaylist.title;
                			this.expander.description = loadedPlaylist.description;
                			this.expander.subtitle = loadedPlaylist.subtitle;
                			this.expander.artwork = loadedPlaylist.artwork;
                			this.expander.path = loadedPlaylist.folder;

                			expandedPlaylist = this.expander.expand(files, titles, descriptions, types).getExpandedPlaylist();
        				}
    				}
    			}

				// Checked after the expansion, so a cancel that arrived while it ran wins over its
				// result.
				if ((this.expander != null) && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);

    				// AudioService is told about the expanded playlist before any broadcast goes
    				// out.
    				AudioService.onPlaylistExpanded(expandedPlaylist);

    				if (expandedPlaylist != null)
    				{
						final Intent broadcast = new Intent();

						broadcast.setAction(Audio625208_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the slot means a later SAVE action writes the expanded
						// playlist, not the one first loaded.
						Audio625208_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
						broadcast.putExtra(Audio625208_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						this.broadcastManager.sendBroadcast(broadcast);
    				}

    				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
    				// to SAVED or ERROR_SAVING.
    				if (savePlaylistAfterExpanding)
    					this.savePlaylist(expandedPlaylist, playlistFilenameToSave);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
    			}
    		}
    		else if (Audio625208_PlaylistManager.ACTION_SAVE.equals(action))
    		{
    			this.setStatus(PlaylistStatus.SAVING);
    			// Saves whatever sits in the static slot; an empty slot or a missing filename ends
    			// as ERROR_SAVING.
    			this.savePlaylist(Audio625208_PlaylistManager.getLoadedPlaylist(), 
    					intent.getStringExtra(Audio625208_PlaylistManager.EXTRA_FILENAME));
    		}
    		else if (Audio625208_PlaylistManager.ACTION_CANCEL.equals(action))
    		{
    			// handled in onStartCommand()
    		}
    	}
    }

	/**
	 * Returns a playlist only for a fresh file, and otherwise null with status STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load returns null with the status still LOADING, and the caller
	 * then spots the cancel.
	 */
	private Playlist loadPlaylist(String playlistFilename, long freshnessLimit)
	{
    	Playlist playlist = null;

		this.storage = new Playlist.PlaylistFile();
		if (this.storage != null)
		{
			try
			{
    			long now;
				long age;

				// Taken before the read, so the age is measured from when loading started.
				now = System.currentTimeMillis(); // timestamp UTC
				this.storage.load(this, playlistFilename);

				if (!this.storage.isCancelled() && !this.storage.hasFailed())
				{
					// For example, with the default limit of 86,400,000 ms, a timestamp 90,000,000
					// ms old is STALE, and one 1,000 ms in the future gives an age of -1,000 and
					// is also STALE. A limit of 0 accepts any age.
					age = now - this.storage.timestamp;

					// too old, or dated in the future
					if ((freshnessLimit > 0L) && ((age < 0L) || (age > freshnessLimit)))
						this.setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = this.storage.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// AudioService is notified here on the worker thread, before the caller
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.storage.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fe)
			{
    			this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * Success sends a saved broadcast and returns early; null or empty input and any IOException
	 * all fall through to ERROR_SAVING and an error broadcast. Assigning storage here points
	 * cancel and onDestroy at this writer.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
			;
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistFile(playlist);

			if (this.storage == null)
				return;
			else
			{
				try
				{
					this.storage.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					return;
				}
				catch (IOException ie)
				{
					ie.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The field and the persisted value are updated together, so the in-memory checks and
	 * getStatus agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences sp 
			= this.getSharedPreferences(Audio625208_PlaylistManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

		if (sp != null)
		{
			final SharedPreferences.Editor e = sp.edit();

			if (e != null)
			{
				e.putString(key, value.name());
				// commit writes synchronously, so other components calling getStatus see the new
				// status once this returns.
				e.commit();
			}
		}
	}

	/**
	 * Reads the persisted status and gives UNKNOWN when none has been stored yet; valueOf throws
	 * IllegalArgumentException for a stored name the enum lacks.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp 
			= context.getSharedPreferences(Audio625208_PlaylistManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

		if ((sp != null) && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return(status);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return(Audio625208_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Treats EXPANDING as loading too, while isBusy counts SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = Audio625208_PlaylistManager.getStatus(context);

		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusy(ContextWrapper context)
	{
		final PlaylistStatus status = Audio625208_PlaylistManager.getStatus(context);

		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		final Intent intent 
			= new Intent(Audio625208_PlaylistManager.ACTION_LOAD, null, context, Audio625208_PlaylistManager.class);

		intent.putExtra(Audio625208_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 turns off the staleness check, unlike the one-day default used when
		// this extra is absent.
		intent.putExtra(Audio625208_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return(intent);
	}

	private void broadcastSaved(String filename)
	{
		final Intent intent 
			= new Intent();

		intent.setAction(Audio625208_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio625208_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String playlistFilename, String playlistID)
	{
		final Intent intent 
			= new Intent();

		intent.setAction(Audio625208_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell an error from a cancellation and see
		// which step it came from.
		intent.putExtra(Audio625208_PlaylistManager.EXTRA_STATUS, this.status.name());

		if (playlistFilename != null)
			intent.putExtra(Audio625208_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		if (playlistID != null)
			intent.putExtra(Audio625208_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shared by the action and broadcast names; the extras use their own prefix built from a
	 * different string.
	 */
	public static String getActionPrefix() { return("com.garnerix.djpongpongremix.Audio625208.PlaylistManager."); }

	public static final String ACTION_LOAD = Audio625208_PlaylistManager.getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = Audio625208_PlaylistManager.getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = Audio625208_PlaylistManager.getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = Audio625208_PlaylistManager.getActionPrefix() + "action.CANCEL";

	/**
	 * Name of the preferences file; the status is stored in it under the key "STATUS".
	 */
	private static final String SHARED_PREFERENCES_KEY = "com.garnerix.djpongpongremix.Audio625208.PlaylistManager";

	public static final String BROADCAST_PLAYLIST_LOADED = Audio625208_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio625208_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio625208_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = Audio625208_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = Audio625208_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME = "com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.garnerix.djpongpongremix.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garnerix.djpongpongremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnerix.djpongpongremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.garnerix.djpongpongremix.PlaylistManager.extra.STATUS";
}
