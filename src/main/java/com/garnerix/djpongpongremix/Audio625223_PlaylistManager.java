/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept in a field and also committed to private SharedPreferences,
 * so other components can poll it through the static getStatus helpers without a service instance.
 * A load reads a Playlist.PlaylistFile, rejects it if it is older than the requested max age, and
 * makes the result the shared static current playlist. An expand builds a new playlist from the
 * current one plus four string-array resources, can then save it, and replaces the current
 * playlist. Outcomes go out as local broadcasts carrying the filename, playlist id or status name,
 * and a cancel request reaches the worker's objects from the main thread through onStartCommand.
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

/**
 * Background service that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audio625223_PlaylistManager extends IntentService {

    //  ACTIONS
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Each action is the shared prefix plus a suffix, so the intents built by createLoadIntent and
     * the string compares in onHandleIntent use the same values.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    //  EXTRAS
    private static final String EXTRA_FILENAME                      ="com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys are fixed literals with their own prefix, not built from getActionPrefix, so
     * senders and receivers must use these exact strings.
     */
    private static final String EXTRA_FILES_RES_ID                  ="com.garnerix.djpongpongremix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                 ="com.garnerix.djpongpongremix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID           ="com.garnerix.djpongpongremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID            ="com.garnerix.djpongpongremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING          ="com.garnerix.djpongpongremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS             ="com.garnerix.djpongpongremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID                   ="com.garnerix.djpongpongremix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                        ="com.garnerix.djpongpongremix.PlaylistManager.extra.STATUS";

    /**
     *  Broadcasts
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Every broadcast carries CATEGORY_DEFAULT and is sent only through LocalBroadcastManager, so
     * only receivers registered in this process for the matching action get it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /*  PREFS  */
    private static final String PREFS_NAME = getActionPrefix().substring(0,(getActionPrefix().length()-1));;
    /**
     * The preferences file name is the action prefix with its trailing dot removed, and the status
     * is stored under this one key, so each setStatus overwrites the previous value.
     */
    private static final String PREF_STATUS = "STATUS";

    /*  Members  */
    private LocalBroadcastManager broadcastManager;

    /** The Playlist most recently loaded or expanded.
     *  This may be non-null even when not busy saving or loading. */
    private static Playlist currentPlaylist = null;
    /**
     * These are volatile because onStartCommand runs on the main thread and must see the loader,
     * saver or expander the worker thread is using in order to cancel it. The same holds for the
     * cancelled flag it sets.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * This is the last value given to setStatus. The error and not-loaded broadcasts read their
     * status name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio625223_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio625223_PlaylistManager");
    }

    /**
     * Static. Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives this service instance and is shared with
        // any caller of getCurrentPlaylist.
        currentPlaylist = playlist;
    }
    /**
     * Static. Returns the playlist most recently loaded or expanded; may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager is ready when
        // onHandleIntent first sends.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override public void onDestroy() {
        // While the status is SAVING, playlistFile holds the object writing the file and is left
        // untouched. Otherwise a load that is pending or running is marked cancelled by setting
        // its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if( playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            // The expander is cancelled while it is still running or waiting to run; a finished
            // result is left alone.
            if ( playlistExpander.isRunning() || playlistExpander.isPending() ) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel request right away, outside the worker thread, so that the
     * playlist currently loading or expanding can be stopped.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // The flag is never reset on this instance, so any load or expand intent still
                // queued behind the cancel also ends as cancelled.
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is also queued for onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set first, so isBusyLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to one day. createLoadIntent
                // always sends 0, which accepts any age.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS/*milliseconds*/);
                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast even if a playlist was
                    // returned. An expander left over from an earlier expand that was cancelled
                    // also makes this branch run.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled())||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // This covers NOT_FOUND, STALE and ERROR_LOADING, as set by
                        // loadPlaylistFile. The status name in the extra tells the receiver which
                        // one occurred.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename is reported as a loading error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable shadows the static field. It is read once, so a playlist set
                // elsewhere during the expand is not used.
                Playlist currentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    String id = currentPlaylist.id;

                    // A missing resource id extra arrives as 0, and getStringArray throws
                    // Resources.NotFoundException for 0, so all four ids must be sent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, an empty filename gives false whatever the extra says, and an
                    // absent extra gives false. A null filename passes the empty check, and
                    // savePlaylist then ends in ERROR_SAVING.
                    boolean saveFileAfterExpanding =
                            (!("".equals(filename)))  // if not an empty string
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    //  expanding is a long-running task, so we must stop if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            //  kept in a field so that a cancel request can reach it
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist takes its title, description, subtitle,
                                // artwork and asset folder from the playlist being expanded.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.subtitle = currentPlaylist.subtitle;
                                expander.artwork = currentPlaylist.artwork;
                                expander.path = currentPlaylist.folder;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getExpandedPlaylist();
                            }
                        }
                    }
                    // A cancel takes precedence over any result the expander returned.
                    if( playlistExpander != null && playlistExpander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out and before the current playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveFileAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist (nothing loaded or set yet), the error goes out
                    // without a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, /*id*/null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  handled in onStartCommand
            }
        }
    }
    /**
     * Loads the playlist from the given file.
     * Returns null if the file is missing, stale, cancelled or could not be read.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is stored in the field before load runs, so a cancel from onStartCommand can
        // mark it while it reads.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the age is measured from when this load
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // The caller reports a cancel.
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    // For example, with a max age of 86,400,000 ms, a file stamped 2 hours earlier
                    // has an age of 7,200,000 and loads as FRESH. One stamped 25 hours earlier, or
                    // with a timestamp in the future (negative age), is marked STALE.
                    long playlistAge = now - playlistFile.timestamp;
                    // a max age of 0 or less accepts a file of any age
                    if (maxAgeMilliSecs > 0L && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for a cancel
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // The playlist stays null, and onHandleIntent sends a not-loaded broadcast
                // carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the field means onDestroy and cancel now see the saver, and the
                // earlier loader can no longer be reached.
                playlistFile = new Playlist.PlaylistFile(playlist);
                if (playlistFile != null) {
                    try{
                        playlistFile.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        // Returning here skips the shared error path below.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // This is reached for a null playlist, a null or empty filename, or an IOException from
        // save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the stored value are updated together, so broadcasts and getStatus agree.
        saveStatus(PREF_STATUS,status);
    }
    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(prefKey, status.name());
                // commit writes synchronously on the worker thread, so a reader calling getStatus
                // right after sees the new value.
                e.commit();
            }
        }
    }
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = null;
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        // getStatus reads the stored value rather than the instance field, so it works from any
        // component with a context, even when no service instance exists.
        prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // If no status has been stored yet, UNKNOWN is returned.
        if (prefs != null && (prefs.contains(PREF_STATUS))) {
            String stname = prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name());
            st = PlaylistStatus.valueOf(stname);
        }
        return st;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        // EXPANDING also counts as busy saving, since an expand request can end with a save.
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }
    static Intent createLoadIntent(Context context, String filename) {
        // This builds an explicit intent for this service with ACTION_LOAD. Passing it to
        // startService queues a load.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio625223_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts a file of any age
        i.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return i;
    }
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller runs setStatus before calling this, and
        // every caller in this class does so.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    public static String getActionPrefix() {
        // The prefix ends with a dot; action and broadcast names append to it, and PREFS_NAME
        // strips the dot.
        return "com.garnerix.djpongpongremix.Audio625223.PlaylistManager.";
    }
}
