/*
 * Keeps one audio cache map in memory as the current map, tied by name to a cache file, and drives
 * separate helper services that save and load those files, download entries, delete them and
 * record downloads into other cache files. Requests arrive through onStartCommand, a binder or
 * public methods, and results come back as local broadcasts that four inner receivers turn into
 * map updates and this service's own broadcasts. A static registry maps file names to maps so a
 * map stays reachable by name across switches. currentFileName, savingFileName and loadingFileName
 * block duplicate saves and loads, and lastChangedTime against lastSavedTime tells whether a save
 * is due. Each download handed to the downloader raises activeDownloads and keeps the service in
 * the foreground; each result lowers the count, and at zero the current map is saved if changed
 * and the foreground notification removed.
 */
package com.garnerix.djpongpongremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements MetadataLoader {

    /**
     * Registry of maps keyed by cache file name, shared by every instance because it is static.
     * putCacheMap creates it on first use, so getCacheMap returns null before any map has been
     * put. As a ConcurrentHashMap it holds no null values, which is why putCacheMap removes the
     * entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file the current map belongs to. While it is empty, setCacheFile carries
     * the in-memory map over to the first chosen name instead of saving it first.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty. startSaving skips a second request for the same name,
     * and the saver receiver only acts on results whose name matches it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. startLoading skips a repeat request for it, and the
     * loader receiver clears it when the result for that name arrives.
     */
    private String loadingFileName;
    /**
     * When not empty, the saver receiver starts loading this name as soon as the pending save
     * ends, whatever its outcome. startLoading and the loader receiver clear it once that name is
     * loading or loaded.
     */
    private String queuedLoadName = "";

    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Count of downloads handed to the downloader while the service is in the foreground. Example:
     * two enqueued downloads give 2; the first result lowers it to 1 and the service stays in the
     * foreground; the second lowers it to 0, so the map is saved if changed and stopForeground
     * runs. Every decrement clamps at 0.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Created once and reused, so every progress update rebuilds the same notification under the
     * same id instead of posting a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs with a download in flight. It is created lazily and set back to null whenever a removal
     * empties it, so a null set simply means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Compared by hasUnsavedChanges. Each status change and each adopted load stamps
     * lastChangedTime, and a matching SAVED result stamps lastSavedTime. Example: a change at 1000
     * and a save stamped at 1200 mean no unsaved changes; a further change at 1500 makes a save
     * due again.
     */
    private long lastChangedTime;
    private long lastSavedTime;

    /**
     * Handed to every map the service adopts, so deletions the map reports become a DELETED
     * broadcast or an ERROR broadcast whose localized message contains the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
            }
        }
    };
    /**
     * Built with a maximum size of 1024, the same value getDefaultMaxSize returns. The field
     * initializer runs before onCreate, which attaches the status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(1024, this.deleteCallback);

    private MetadataLoader.StatusListener statusListener;

    /**
     * Runs for each state change of the current map: it marks the map as changed, broadcasts
     * STATUS_CHANGE with the state's enum name and the file, then forwards the change to
     * statusListener when one is set. The STATUS_CHANGE action string is not one of the public
     * constants, so receivers must match the literal.
     */
    private MetadataLoader.StatusListener cacheStatusListener = new MetadataLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            // Stamped before broadcasting, so any receiver reacting to the change already sees
            // hasUnsavedChanges return true.
            lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garnerix.djpongpongremix.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * Sets up the notification channel, the current map and the four receivers. Each receiver
     * stays registered until onDestroy unregisters it and sets the field back to null.
     */
    public void onCreate() {
        IntentFilter intentFilter;
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android 8.0 and later a notification must name an existing channel. The id
        // audio_cache must match the one in getNotificationBuilder; the channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced by a fresh one so the service never works
        // on that shared instance; the listener is then attached whichever map is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(1024, deleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Receives all five outcomes of FileDownloader. With LocalBroadcastManager these
        // broadcasts stay inside this process.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.garnerix.djpongpongremix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garnerix.djpongpongremix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garnerix.djpongpongremix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garnerix.djpongpongremix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garnerix.djpongpongremix.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.garnerix.djpongpongremix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garnerix.djpongpongremix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garnerix.djpongpongremix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first save of any name passes the
                // duplicate check in startSaving.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.garnerix.djpongpongremix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garnerix.djpongpongremix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garnerix.djpongpongremix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches started-service requests by action. Save and load fall back to currentFileName
     * when the extra is missing or empty; if both are empty, startSaving and startLoading ignore
     * the request. START_NOT_STICKY means the system does not restart the service on its own after
     * killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: no FILENAME extra while currentFileName is setA saves setA; an explicit
            // setB saves setB regardless of the current name.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // Without EXTRA_ONLY_IF_CHANGED the save always starts; with it, the save starts only
            // when a change is newer than the last save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCacheFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            startLoading((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0) ? currentFileName : fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The download parameters come straight from the intent extras, with overwrite and
            // autoplay defaulting to false and the autoplay PendingIntent possibly null.
            enqueueDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new AudioBinder built around this service instance.
        return new AudioBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    /**
     * Raises the active count once per call and reuses a single notification id, so one foreground
     * notification stands for all running downloads.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when a change is newer than the last save; an empty current
     * name makes startSaving do nothing.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveCacheFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Starts the saver only for a non-empty name, a non-null map and a name not already being
     * saved. Example: while a save of a is in flight a second request for a is ignored, but a
     * request for b replaces savingFileName, after which the result for a no longer matches and is
     * dropped by the saver receiver.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so getCacheMap finds
            // it by that name from then on.
            putCacheMap(fileName, cacheMap);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            // On Android 8.0 and later a service started with startForegroundService must call
            // startForeground promptly or the system stops it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores a null or empty name; a null map removes the entry for that name instead of storing
     * it.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                    return;
                }
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Uses the same duplicate guard as startSaving. Clearing a matching queuedLoadName keeps the
     * saver receiver from starting the same load a second time.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * Asks the loader to load a file only so it can be merged into the current map and then
     * deleted. Names marked not found and the current name are skipped. It leaves loadingFileName
     * untouched, so it neither blocks nor is blocked by a regular load.
     */
    public final void loadAndMergeDelete(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Registers the outgoing map under its name before saving it, so switching back later finds it
     * in memory through setCurrentCache instead of loading from disk.
     */
    private void persistCurrent() {
        putCacheMap(currentFileName, cacheMap);
        saveCacheFile(currentFileName);
    }

    /**
     * Switches to the map registered for fileName, or, if none is registered, starts loading that
     * file and registers a new empty map for it (with shouldMerge, the in-memory map instead).
     * With shouldMerge, the previous map's entries go into the chosen map. currentFileName is
     * always updated last, even when a load is still pending.
     */
    private void setCurrentCache(String fileName, boolean shouldMerge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);

        if (cacheMap == null) {
            // When merging, the existing in-memory map is kept and registered under the new name,
            // so entries collected before any file was chosen carry over to it.
            if (!shouldMerge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(1024, deleteCallback);
            }
            this.cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, this.cacheMap);
            // When LOADED later arrives for this name while it is still current, the loader
            // receiver calls this method again with shouldMerge, so whichever map is then
            // registered under the name takes in the entries made in the meantime.
            startLoading(fileName);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = cacheStatusListener;
            // Merging is skipped when both references are the same map, so a map is never merged
            // into itself.
            if (shouldMerge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Does nothing for the name already current. With no current name the existing map is kept for
     * the new name; otherwise the current map is saved under its own name first and the new name
     * gets its registered map or a fresh one. Example: current empty with three items, set a, and
     * a keeps those items; current a, set b, and a is saved before b becomes current. After
     * onDestroy the map is null, so the switch goes straight to setCurrentCache without saving.
     */
    public final void setCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(fileName, true);
                    return;
                }
                persistCurrent();
            }
            setCurrentCache(fileName, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so equal timestamps count as saved; both start at 0, so a new instance
        // reports no unsaved changes.
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Like the other broadcast helpers, this sends through LocalBroadcastManager, so only
     * receivers in this process get it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the item is cached and its file still exists, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for delete failures and downloader errors that carry a message; FILE holds the key or
     * URI concerned.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the flag notfound_ plus the key in the private AudioCacheService preferences; apply
     * writes it in the background. Null or empty keys are ignored.
     */
    private static void setNotFound(Context context, String key) {
        SharedPreferences.Editor editor;
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty key and for a key that was never marked;
     * loadAndMergeDelete uses it to skip names already merged or not found.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }

    /**
     * Receivers are unregistered first so no late result touches this instance. Because the saver
     * receiver is already gone, the result of the save started below is never received here.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrentIfChanged();
        // The map may still be reachable through the static registry, so its listener and callback
        // are cleared to stop it calling into this destroyed instance.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void addPending(String fromURI) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromURI);
    }

    /**
     * Null-safe on both the set and the URI; a null set means nothing is pending.
     */
    final boolean isPending(String fromURI) {
        return this.pendingDownloads != null && fromURI != null && this.pendingDownloads.contains(fromURI);
    }

    /**
     * Shorthand for a download that neither overwrites nor autoplays.
     */
    public final boolean requestDownload(String fromURI) {
        return enqueueDownload(fromURI, false, false, null);
    }

    /**
     * The builder uses the audio_cache channel created in onCreate. setOnlyAlertOnce keeps
     * repeated progress updates from alerting again, and setOngoing keeps the user from swiping
     * the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to the downloader; returns false when there is no map, the URI is null or empty, or
     * no connection is available. Example: a cached item whose file was removed from disk falls
     * through to a new download when online.
     */
    public final boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        Notification notification;
        if (isPending(fromURI)) {
            return true;
        }
        if (this.cacheMap != null && fromURI != null && fromURI.length() > 0) {
            String itemPath;
            // With overwrite set, the cached copy is not checked and a fresh download always
            // starts when online.
            if (!overwrite && this.cacheMap.isCached(fromURI)) {
                itemPath = this.cacheMap.getPath(fromURI);
                if (new File(itemPath).exists()) {
                    // The state is set back to READY, which stamps a change, before announcing
                    // that the file is already present.
                    this.cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(fromURI, itemPath);
                    return true;
                }
            }
            if (ConnectivityUtil.isAvailable()) {
                Intent intent;
                // QUEUED is set before the downloader starts so cancelDownload accepts the URI
                // right away.
                this.cacheMap.setState(fromURI, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if needed; the result is not checked, and the
                // download path is created whether or not it already existed.
                new File(this.cacheMap.getCacheDir()).mkdirs();
                itemPath = this.cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, itemPath);
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra(EXTRA_TO_PATH, this.cacheMap.getPath(fromURI));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tagging the request with the current cache file name lets the downloader
                // receiver tell later results for this file apart from results for a file that is
                // no longer current.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                // The Accept header asks for any audio type, and text/html is sent as the one
                // unacceptable response type.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                // The service goes to the foreground and the active count is raised only for a
                // download handed to the downloader, whose result lowers it again.
                notification = this.getNotificationBuilder().setContentText("").build();
                // The service enters the foreground before the downloader starts, and the URI is
                // marked pending only after it has been started.
                showForegroundNotification(notification);
                startService(intent);
                addPending(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The outcome comes back as the
     * downloader's CANCELLED broadcast, which updates the state and the active count.
     */
    public final void cancelDownload(String fromURI) {
        Intent intent;
        if (this.cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getState(fromURI);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                intent = new Intent("com.garnerix.djpongpongremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is null or empty, no connection is available or
     * the item is not cached; otherwise it returns true even though the deletion itself finishes
     * later and may fail.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        if (this.cacheMap == null || fromURI == null || fromURI.length() <= 0 || !ConnectivityUtil.isAvailable() || !this.cacheMap.isCached(fromURI)) {
            return false;
        }
        String path = this.cacheMap.getPath(fromURI);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // On success the item is marked uncached and READY and DELETED is broadcast; on
                // failure an error carries a message containing the path.
                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public final void onDeleteFinished(boolean result) {
                        if (result) {
                            cacheMap.setCached(fromURI, false);
                            cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                            broadcastDeleted(fromURI, path);
                            return;
                        }
                        broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, new Object[]{path}));
                    }
                }).execute(new String[]{path});
            } else {
                // The file is already gone, so the item is just marked uncached and READY, with no
                // broadcast.
                this.cacheMap.setCached(fromURI, false);
                this.cacheMap.setState(fromURI, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * After onDestroy the map is null, and this and the getters below fall back to an empty
     * string, CacheItem.empty() or false.
     */
    public final String getCachePath() {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheDir();
        }
        return "";
    }

    public final CacheItem getCacheItem(String fromURI) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    public final boolean isItemPresent(String fromURI) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(fromURI);
        }
        return false;
    }

    public final boolean isItemCached(String fromURI) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(fromURI);
        }
        return false;
    }

    /**
     * Pinning maps directly onto the map's cached flag.
     */
    public final void setItemPinned(String fromURI, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(fromURI, pinned);
        }
    }

    public final void setItemProgress(String fromURI, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromURI, progress);
        }
    }

    public final void setItemState(String fromURI, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(fromURI, state);
        }
    }

    /**
     * Passes the added progress and the new state to the map in one call.
     */
    public final void setItemProgressState(String fromURI, int additionalProgress, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressState(fromURI, additionalProgress, state);
        }
    }

    public final String getItemPath(String fromURI) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromURI);
        }
        return "";
    }

    public final String getTempPath(String fromURI) {
        if (this.cacheMap != null) {
            return this.cacheMap.getTempPath(fromURI);
        }
        return "";
    }

    /**
     * Actions handled by onStartCommand; START and SET_ITEM lead to no work there.
     */
    public static final String ACTION_START = "com.garnerix.djpongpongremix.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.garnerix.djpongpongremix.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.garnerix.djpongpongremix.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.garnerix.djpongpongremix.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.garnerix.djpongpongremix.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.garnerix.djpongpongremix.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager.
     */
    public static final String BROADCAST_DOWNLOADING = "com.garnerix.djpongpongremix.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.garnerix.djpongpongremix.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.garnerix.djpongpongremix.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.garnerix.djpongpongremix.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.garnerix.djpongpongremix.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.garnerix.djpongpongremix.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.garnerix.djpongpongremix.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.garnerix.djpongpongremix.AudioCache.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.garnerix.djpongpongremix.extra.FILENAME";
    public static final String EXTRA_FILE = "com.garnerix.djpongpongremix.extra.FILE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.garnerix.djpongpongremix.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.garnerix.djpongpongremix.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.garnerix.djpongpongremix.extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY = "com.garnerix.djpongpongremix.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.garnerix.djpongpongremix.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TO_PATH = "com.garnerix.djpongpongremix.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.garnerix.djpongpongremix.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.garnerix.djpongpongremix.extra.STATUS";

    /**
     * Extras used only between this service and its helper services and their result broadcasts.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garnerix.djpongpongremix.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.garnerix.djpongpongremix.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.garnerix.djpongpongremix.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.garnerix.djpongpongremix.extra.TOTAL_BYTES";
    private static final String EXTRA_OVERWRITE = "com.garnerix.djpongpongremix.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.garnerix.djpongpongremix.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garnerix.djpongpongremix.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.garnerix.djpongpongremix.extra.KEY";
    private static final String EXTRA_PATH = "com.garnerix.djpongpongremix.extra.PATH";

    /**
     * Handles the results of AudioCacheLoader. Results are only acted on when they match the
     * current file, the load in flight or a merge-and-delete request.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete path. Example: current main and LOADED for old with the
                    // flag: the map registered as old takes in main's entries, becomes the current
                    // map under main, old's file is deleted, old is marked not found and dropped
                    // from the registry, and the change stamp makes the next save write the merged
                    // map as main. Nothing happens when no map is registered for old.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
                        } else {
                            AudioCacheMap audioCacheMap = getCacheMap(filename);
                            if (audioCacheMap != null) {
                                if (audioCacheMap != null) {
                                    audioCacheMap.deleteCallback = deleteCallback;
                                    audioCacheMap.statusListener = cacheStatusListener;
                                    if (audioCacheMap != cacheMap && cacheMap != null) {
                                        audioCacheMap.merge(cacheMap);
                                    }
                                    cacheMap = audioCacheMap;
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is kept.
                                File cacheFile = getFileStreamPath(filename);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public final void onDeleteFinished(boolean result) {
                                        }
                                    }).execute(new String[] {cachePath});
                                }
                                setNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                lastChangedTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        setCurrentCache(filename, true);
                        if (filename.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    setNotFound(AudioCacheService.this, filename);
                    return;
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                    return;
                }
            } else if ("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheSaver. Each outcome counts only when its name equals
     * savingFileName, then clears that guard and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnerix.djpongpongremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSavedTime is the time the result is received. Example: a change stamped
                    // at 1000 and SAVED received at 1300 mean hasUnsavedChanges stays false until
                    // a change stamped after 1300.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.garnerix.djpongpongremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.garnerix.djpongpongremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads finished for a cache file
     * other than the current one. SAVED may trigger autoplay and always broadcasts DOWNLOADED;
     * each outcome releases an active download only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnerix.djpongpongremix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // caught so the remaining bookkeeping still runs.
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is no longer available
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is sent before the count drops, so listeners hear of the file
                        // before any save or foreground stop.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.garnerix.djpongpongremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                return;
            } else if (!"com.garnerix.djpongpongremix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                return;
            } else {
                // An error is handled like a cancel: the pending entry and its active slot are
                // released and nothing is broadcast.
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }
                if (isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. An event is accepted when it was requested under the current
     * cache file name or its URI is in the current map; accepted events update the map's state,
     * relay a broadcast and, for final outcomes, release an active download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Intent relayIntent;
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was requested while the current file was already current,
            // since enqueueDownload tags each request with currentFileName.
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.garnerix.djpongpongremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.contains(fromURI))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI covers downloads this instance did not enqueue, so their
                    // final result also releases a slot.
                    addPending(fromURI);
                    relayIntent = new Intent();
                    relayIntent.setAction(BROADCAST_DOWNLOADING);
                    relayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    relayIntent.putExtra(EXTRA_FROM_URI, fromURI);
                    relayIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(relayIntent);
                    return;
                }
                return;

            } else if ("com.garnerix.djpongpongremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked cached before its state changes, so listeners told of
                        // DOWNLOADED already see it as cached.
                        cacheMap.setCached(fromURI, true);
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is no longer available
                                }
                            }
                        }
                        // Decided before the URI leaves the pending set, because after removal
                        // isPending would be false and the active count would never drop.
                        boolean isPending = isCurrent || isPending(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, path);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, the updater service records
                    // it in that file, receiving all original extras plus the key and path. A
                    // missing file name, URI or path skips the hand-off.
                    if (!isCurrent) {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (!(filename == null || filename.isEmpty()
                            || fromURI == null || fromURI.isEmpty()
                            || toPath == null || toPath.isEmpty())) {
                            relayIntent = new Intent("com.garnerix.djpongpongremix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                relayIntent.putExtras(intent.getExtras());
                            }
                            relayIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            relayIntent.putExtra(EXTRA_KEY, fromURI);
                            relayIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, relayIntent);
                        }
                    }
                }
                return;
            } else if ("com.garnerix.djpongpongremix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.contains(fromURI))) {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String toFileName = "";
                    if (toPath != null) {
                        // Keeps only the last path segment for the notification text. Example:
                        // /data/cache/ab12.mp3 gives ab12.mp3, x\y.mp3 gives y.mp3, and a path
                        // with no separator is used whole.
                        int separatorIndex = toPath.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = toPath.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            toFileName = toPath.substring(separatorIndex + 1);
                        } else {
                            toFileName = toPath;
                        }
                    }
                    // Updates the same notification id used by startForeground, so progress
                    // replaces the foreground notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(toFileName).setProgress((int) totalBytes, (int) progressBytes, false).build());
                    return;
                }
                return;
            } else if ("com.garnerix.djpongpongremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.contains(fromURI))) {
                    // The state becomes CANCELLED, and the active slot is released only when the
                    // URI belongs to the current file or is pending.
                    cacheMap.setState(fromURI, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.garnerix.djpongpongremix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.contains(fromURI))) {
                    // A message from the downloader is relayed with the URI; without one the
                    // generic error is sent.
                    cacheMap.setState(fromURI, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(fromURI, errorMessage);
                    }
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Matches the maximum size of 1024 this class passes to every new AudioCacheMap.
     */
    static int getDefaultMaxSize() {
        return 1024;
    }
}
