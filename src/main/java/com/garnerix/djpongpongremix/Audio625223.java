/*
 * Shows one audio playlist, plays it through a bound AudioService, and offers per-track cache,
 * ringtone, share and track-info actions. On creation the playlist is either built at once from
 * resource arrays or requested from Audio625223_PlaylistManager, which loads or expands it and
 * reports back by local broadcast to PlaylistManagerReceiver; that receiver installs it in the
 * adapter and hands it to the audio service. onStart binds the audio and cache services and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters, so the
 * two calls must stay paired. Playback state returns through AudioServiceReceiver broadcasts and a
 * one-second progress runnable, while context-menu group ids route row actions to the cache
 * service, the ringtone service, share intents or the track-info dialogs filled by async tasks.
 */
package com.garnerix.djpongpongremix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnerix.djpongpongremix.Playlist.AdvanceReason;
import com.garnerix.djpongpongremix.Playlist.RepeatMode;
import com.garnerix.djpongpongremix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row and
 * context-menu listener for PlaylistAdapter, so row taps arrive in onTrackSelected and each row's
 * long-press menu is built by populateContextMenu.
 */
public class Audio625223 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.RowContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until serviceConnection connects; most controls check it and do nothing while it is
     * null, and onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Set true in onServiceConnected and false on disconnect or in onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested so onStart does not bind a second time while one is
     * outstanding; only onStop clears it.
     */
    private boolean serviceBinding = false;

    /**
     * Reference to the bound cache service; context actions fall back to explicit intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Holds the same object as audioCacheService while connected and is cleared when the cache
     * service disconnects.
     */
    private MetadataLoader cacheObserver;

    private SeekBar seekBar;

    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved with
     * the instance state and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created with the activity, so it posts to the thread that built the activity; dialog changes
     * coming from lookup callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * True when the resource arrays describe a playlist that the manager service must expand; such
     * a playlist is then loaded from and saved to the JSON file through the manager.
     */
    private boolean playlistExpandable;

    /**
     * Set while a configuration change retains the instance and cleared again on the next onPause.
     */
    private boolean retainingInstance;

    /**
     * When true, track 0 is started as soon as both playlist and service are available;
     * refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean playPending;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
     * once, by whichever of refreshAdapter or onServiceConnected first finds both playlist and
     * service present, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private PlaylistRefreshTask cacheTask;

    /**
     * The refresh item whose action view is expanded to show loading progress; null when the menu
     * is not yet built or refresh is not offered.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and survives
     * recreation through the saved state.
     */
    private boolean refreshNeeded;

    /**
     * Records a startRefresh request made before the menu existed, so onCreateOptionsMenu can
     * start the progress then; also saved across recreation.
     */
    private boolean startProgressPending;

    /**
     * The playlist shown in the list; onServiceConnected may replace it with the instance the
     * service already holds, after which both share one object.
     */
    private Playlist playlist;

    private static boolean debugEnabled = true;

    /**
     * One checker shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the text instead
     * of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the transport buttons and time texts; the default is white with alpha 0xDF, about
     * 87 percent opaque, until applyColors sets it.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Tint for the shuffle and repeat indicators when the mode is off; applyColors derives it from
     * primaryColor through the toolbar theme.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Controls whether the ringtone entry appears in the row menu and is acted on when chosen; the
     * next three flags do the same for their own entries.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true the share item is pinned to the toolbar with its own icon; when false it is
     * removed from the options menu.
     */
    private boolean shareShowAsAction = true;

    /**
     * -1 means not yet resolved; onCreate fills it with the accent color, and it is passed to
     * getShareLabel when a share text falls back to the app label.
     */
    int themeColor = -1;

    /**
     * Last swatch color applied as the controls' background.
     */
    int toolbarColor;

    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Toggled by blinker on each tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent activity can be reached, passing the tag
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625223_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved state, then chooses how the playlist is
        // obtained: wait for a manager load already running, ask the manager to load the saved
        // file, or build it at once from resources.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625223_activity_title);
        // The stub may already be gone when the view is recreated, hence the null check; with
        // NO_ID as inflated id the inflated root keeps the id its own layout gives it instead of
        // taking the stub's id.
        ViewStub musicWidget = (ViewStub) findViewById(R.id.music_controls);
        if (musicWidget != null) {
            musicWidget.setLayoutResource(R.layout.music_controls);
            musicWidget.setInflatedId(View.NO_ID);
            View layout = musicWidget.inflate();
            if (layout == null) {
                musicWidget.setVisibility(View.GONE);
            }
        }

        // Reuses a button already looked up; setPlayPauseVisible performs the same lazy lookup, so
        // both must use the same ids.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is expected in audio_main, as it is used without a null check; fixed
        // size lets it skip relayout when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean showTrackInfo = false;
        boolean getTrackInfo = false;

        // Restores the track-info dialog state and the header text. A non-null saved pendingItem
        // means a lookup was running when the state was saved; together with showingTrackInfo it
        // forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is written to the view at once so the header does not flash the
            // default text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no track is started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so a pending play never carries over from an earlier
        // instance.
        playPending = false;

        // When the manager service is still loading for an earlier instance no second request is
        // made; the result still arrives through PlaylistManagerReceiver once it is registered in
        // onStart.
        boolean busyLoading = Audio625223_PlaylistManager.isBusyLoading(this);

        if (busyLoading) {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed here; after recreation it is
                // already restored from the bundle, together with refreshNeeded.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625223_track_types, R.array.Audio625223_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean expanding = Audio625223_PlaylistManager.isExpanding(this);
            if (expanding) {
                // If the running work is an expansion, the refresh progress is shown; startRefresh
                // only records the request when the menu does not exist yet.
                startRefresh();
            }
        } else {
            // With no load running, an expandable playlist is requested from the saved JSON file
            // and arrives later by broadcast, while a plain one is built synchronously below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625223_track_types, R.array.Audio625223_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis;
                // A max age of 0 forces a reload while a track-info lookup is shown or pending.
                // Otherwise a cached playlist up to one day old is accepted.
                if (showingTrackInfo || getTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The expander is filled with the resource arrays and the stored shuffle and
                // repeat modes, so the new playlist starts in the modes the user last chose;
                // ownerClassName ties it to this activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio625223/playlist_3";
                expander = expander.setResources(this, R.array.Audio625223_track_files, R.array.Audio625223_track_titles, R.array.Audio625223_track_descriptions, R.array.Audio625223_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Builds or updates the adapter and may start a pending autoplay, which only
                // happens once the service is also bound.
                refreshAdapter();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.garnerix.djpongpongremix.R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdHelper.showBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 makes applyColors take the tint from the toolbar theme; onToolbarSwatchReady may call
        // it again later with a swatch tint.
        applyColors(-1);
    }

    /**
     * Tints the player controls. Play, pause, previous and next buttons and the time and title
     * texts use primaryColor; the shuffle and repeat indicators use secondaryColor.
     * tintColor of -1 means the color is read from the theme.
     */
    private void applyColors(int tintColor) {
        // When the theme attribute does not resolve (id 0), primaryColor keeps its previous value,
        // the default white on first use.
        if (tintColor == -1) {
            int id = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeHelper.getPrimaryColor(ThemeHelper.createTheme(this, id));
            }
        } else {
            primaryColor = tintColor;
        }

        // The secondary color starts equal to the primary one and is replaced by the theme's
        // tinted variant only when the toolbar theme resolves.
        secondaryColor = primaryColor;

        int id = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeHelper.getTintedColor(ThemeHelper.createTheme(this, id), primaryColor);
        }

        // These locals shadow the playButton and pauseButton fields; the fields are left
        // untouched.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        // A color of -1 means no swatch background, so only the tint is applied; a tint of -1 in
        // turn makes applyColors read the theme again.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(tintColor);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on every start, so a preference changed elsewhere applies on
        // return.
        playerType = PodcastPreferences.load(this);

        // Binds only when neither bound nor already binding. The intent carries the START action
        // and player type 0; BIND_AUTO_CREATE creates the service if it is not running, and the
        // result arrives in serviceConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.garnerix.djpongpongremix.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service also starts a PlaylistRefreshTask from cacheConnection once
        // connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start and stop cycle holds exactly one registration of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED");
            filter.addAction("com.garnerix.djpongpongremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garnerix.djpongpongremix.broadcast.POSITION_CHANGED");
            filter.addAction("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED");
            filter.addAction("com.garnerix.djpongpongremix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garnerix.djpongpongremix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        IntentFilter filter;
        // Listens for the manager's load, save, expand and error results; the action names are
        // prefixed with this activity's name, so another activity's manager results are not
        // matched.
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a bound service this shows the idle state; onServiceConnected calls it again
        // once the service is available.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist reacts on restart: status EXPANDED runs the expansion again,
        // SAVED reloads the file accepting a copy up to one day old, and any other status leaves
        // the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio625223_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are written on every pause and the position is read
        // back by refreshAdapter.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved when leaving unless the manager is already saving, which avoids
        // two saves at once.
        if (playlistExpandable) {
            if (!Audio625223_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        // The task works directly on this activity's fields, so it is cancelled before the
        // services it reads are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when bound or while a bind is pending. Both flags are cleared together so that
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBinding = serviceBound = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering mirrors the registration in onStart; nulling the fields lets the next
        // onStart register fresh receivers.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes updateControls and setTrackTitle look them up again on
        // the next start, and stops progressRunnable from rescheduling, since it needs seekBar.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any pending request.
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled so its callback does not act on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys written here are the ones onCreate reads back. The scroll offset is taken from
        // the live dialog only while it is shown; otherwise no offset is stored and onCreate
        // restores 0.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Requests expansion from the manager service. A playlist built without resources is
        // placed in the manager's static slot first, and the intent supplies the resource-array
        // ids and file name, asking for the result to be saved after expanding.
        Intent intent = new Intent("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625223_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio625223/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist pendingPlaylist = expander.build();
        Audio625223_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625223_track_files);
        intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625223_track_titles);
        intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625223_track_descriptions);
        intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625223_track_types);
        intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME", "Audio625223_playlist.json");
        intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver and calls stopRefresh.
        startRefresh();
    }

    private void refreshAdapter() {
        // Creates the adapter on first use and otherwise only swaps in the current playlist, then
        // restores the saved scroll position and handles a pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625223);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay waits until both the playlist and the service exist; if either is missing,
        // autoPlayTrack stays set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getCurrentPlaylist();
                boolean isSameAs = playlist.isSameAs(p);
                // The track starts only when the service is preparing, or is paused on a different
                // playlist. Example: autoPlayTrack 3 with the service paused on another list plays
                // track 3; with the service already playing this list nothing restarts, and either
                // way autoPlayTrack goes back to -1.
                if (audioService.isPreparing() || (audioService.isPaused() && !isSameAs)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playPending) {
                Playlist p = audioService.getCurrentPlaylist();
                boolean isSameAs = playlist.isSameAs(p);
                if (audioService.isPreparing() || (audioService.isPaused() && !isSameAs)) {
                    playTrackAt(0);
                }
            } else {
                // With no request pending, playPending is left unchanged.
                return;
            }
            playPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index even when nothing can play; playback starts only when the
     * adapter has an item at that position and the service is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // positions in this list.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.playAction(), null, this, audioService.getClass());
            i.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", position);
            startService(i);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected updates the controls; otherwise they are updated now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private SharedPreferences getActivityPrefs() {
        // A private preferences file shared by the activity's shuffle and repeat settings,
        // separate from getPreferences, which holds the list position.
        return getSharedPreferences("com.garnerix.djpongpongremix.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(RepeatMode newMode, String message) {
        // The mode is applied to the service, the local playlist and the icon, then persisted with
        // commit, which writes synchronously; a toast appears only when message is non-empty, and
        // the menu paths pass null.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(ShuffleMode newMode, String message) {
        // Turning shuffle on reshuffles the local playlist at once.
        Playlist p = null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            p = audioService.getCurrentPlaylist();
        }

        // The service's playlist is shuffled too, unless sameEntries reports it has the same
        // entries as the local one, or when there is no local playlist; when both names refer to
        // one object it is not shuffled twice.
        if (p != null) {
            p.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !p.sameEntries(playlist) : true) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private RepeatMode getRepeatMode() {
        // The stored value is used first. loadRepeatMode returns a value whenever preferences
        // exist, defaulting to OFF, so the playlist and service fallbacks are reached only when no
        // preferences are available.
        RepeatMode value = loadRepeatMode();
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = RepeatMode.OFF;
            }
        }
        return value;
    }

    private ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored value, then the playlist, then the service, then
        // SEQUENTIAL.
        ShuffleMode value = loadShuffleMode();
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        RepeatMode newMode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            // A missing key yields "OFF". valueOf throws IllegalArgumentException if the stored
            // text is not a RepeatMode constant name.
            String saved = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            newMode = RepeatMode.valueOf(saved);
        }
        return newMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode newMode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            // A missing key yields "SEQUENTIAL"; the setting is stored under PLAYLIST_MODE, not a
            // shuffle key.
            String saved = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            newMode = Playlist.ShuffleMode.valueOf(saved);
        }
        return newMode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The default 0 scrolls to the top when no position was saved.
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, such as with an empty
            // list, and is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the scroll
                        // position when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // continues pausing.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either forced into the toolbar with its icon or removed entirely.
        if (shareShowAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; keeping a reference lets
        // startRefresh expand its action view, and a request recorded before the menu existed is
        // replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio items are checked from the stored modes, so they
        // match changes made with the indicator buttons.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                // Starts from "off", so a mode that matches no case still checks a valid item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding so the list returns to the same place
            // once the new playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // handled stays false for both shuffle items, so these items are also passed on to the
            // superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            // The repeat items take effect only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.share: {
                // Share text comes from the service's track if it has one: listening_to with the
                // title, plus the URL when the item shows it. Otherwise it comes from the local
                // current item through describeItem. Example: title "Song" and a shown URL "U"
                // give listening_to("Song") followed by " U".
                String s = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // A title equal to the no_track placeholder is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.showsUrl()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            s += playingItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    s = describeItem(currentItem);
                }

                // With nothing to describe, the text falls back to listening_to with the app's
                // share label.
                if (s.length() == 0) {
                    String appName = AppUtils.getShareLabel(this, themeColor);
                    s = getString(R.string.listening_to, appName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(share);
                handled = true;
            }
            break;

            case R.id.stop: {
                // Stop is sent as a service intent, so the service stops even if it is no longer
                // bound.
                if (audioService != null) {
                    Intent i = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
            }
            break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service's current playlist is the same as this one by isSameAs, whatever
        // the playback state; despite the name, a paused or stopped service also counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog and is offered only for a real item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with telephony, as isPhone reports.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache entries for a remote file, by its cache state: 19 delete the kept file, 13
            // cancel its download, else 11 download and play, 12 download. Then 14 stream or 15
            // play, or for the track being played 16 pause, 17 stop and 18 rewind to the start.
            if (item != null) {
                // Without a bound cache service an empty CacheItem stands in, so the pinned reads
                // below never see null.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.url) : CacheItem.empty();
                if (audioCacheService != null && item.isRemote() && !item.kind.isLive()) {
                    if (cacheItem.pinned) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                // A row counts as current only when this playlist is on the service, the position
                // is playable and the service is playing or paused.
                boolean current = isCurrentPlaylistPlaying() && playlist.isPlayableIndex(position) && (audioService.isPlaying() || audioService.isPaused());
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                } else if (item.kind.isLive() || (item.isRemote() && !cacheItem.pinned)) {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                } else {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (current) {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    /**
     * Remember across permission dialogs, the settings screen and the callbacks which sound type
     * (1 ringtone, 2 notification, 3 alarm) and which track were asked for; -1 means none, and
     * every outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored by populateContextMenu; an id of -1 goes straight
        // to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();

            switch (group) {
                // Groups 1 to 3 need two permissions in turn: system write-settings first, then
                // external storage; requestWriteSettingsPermission resumes the chain through
                // onActivityResult.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;

                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;

                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;

                // The share text for a row uses describeItem and falls back to the app label when
                // the item yields nothing; errors show a long toast and no intent is started.
                case 4: {
                    if (shareEnabled) {
                        String text = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                text = describeItem(ai);

                                if (text.length() == 0) {
                                    String appName = AppUtils.getShareLabel(this, themeColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;

                case 6: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // pendingItem must be set before showDialog, since onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = ai;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                // Download-and-play applies only to remote, non-live items. A PLAY intent for this
                // row is wrapped in a PendingIntent and handed over with the download, directly
                // when the cache service is bound or through a DOWNLOAD intent with the autoplay
                // extras otherwise.
                case 11: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (ai.isRemote() && !ai.kind.isLive()) {
                                // Fresh request codes keep each PendingIntent distinct, since
                                // PendingIntents whose intents differ only in extras would
                                // otherwise match.
                                int intentId = IdGenerator.nextId();
                                Playlist p = playlist;
                                String trackTitle = ai.title;
                                Intent playIntent = new Intent("com.garnerix.djpongpongremix.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);
                                if (p != null) {
                                    playIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_ID", p.id);
                                }
                                playIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_MANAGER_PREFIX", Audio625223_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.garnerix.djpongpongremix.extra.TITLE", trackTitle);
                                }
                                // The play intent also carries a PendingIntent for loading this
                                // activity's playlist file, along with the playlist id and the
                                // manager's action prefix.
                                Intent loadIntent = Audio625223_PlaylistManager.createLoadIntent(this, "Audio625223_playlist.json");
                                PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                playIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_LOAD_INTENT", loadPending);
                                PendingIntent pending = PendingIntent.getService(this, intentId, playIntent, 0);
                                if (pending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(ai.url, false, true, pending);
                                    } else {
                                        Intent downloadIntent = new Intent("com.garnerix.djpongpongremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI", ai.url);
                                        downloadIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY_INTENT", pending);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

                // Plain download, again only for remote, non-live items; it falls back to a
                // DOWNLOAD intent with autoplay false when the cache service is not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (ai.isRemote() && !ai.kind.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(ai.url);
                                } else {
                                    Intent downloadIntent = new Intent("com.garnerix.djpongpongremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI", ai.url);
                                    downloadIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; without one this item does nothing.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.url);
                            }
                        }
                    }
                }
                break;

                case 14: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop act only when this playlist is on the service and the position is
                // playable; they are sent as service intents.
                case 16: {
                    if (audioService != null) {
                        Playlist p = audioService.getCurrentPlaylist();
                        boolean doIt = playlist != null && playlist.isSameAs(p) && playlist.isPlayableIndex(position);
                        if (doIt) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                }
                break;

                case 17: {
                    if (audioService != null) {
                        Playlist p = audioService.getCurrentPlaylist();
                        boolean doIt = playlist != null && playlist.isSameAs(p) && playlist.isPlayableIndex(position);
                        if (doIt) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                }
                break;

                // Rewind: for the current playlist the service seeks to 0 and the stored progress
                // is reset; otherwise only the cache's stored progress is reset. The list is
                // redrawn whenever either happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getCurrentPlaylist();
                        boolean doIt = playlist != null && playlist.isSameAs(p) && playlist.isPlayableIndex(position);
                        if (doIt) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            }
                            doIt = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            doIt = true;
                        }
                        if (doIt) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached copy, directly when bound or through a DELETE intent
                // otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ai.url);
                            } else {
                                Intent deleteIntent = new Intent("com.garnerix.djpongpongremix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI", ai.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;

                default:
                    // Unknown groups go to the superclass; every known group returns true even
                    // when its checks let nothing happen.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request, then sets the sound at once if storage permission is held. Otherwise it
     * asks, first showing a confirmation when the system recommends a rationale; the answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons, so the button id decides: OK asks the
                        // system with the stored request code, and anything else drops the
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio625223.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                            break;

                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), click, cancel);
                // Returns so that the direct request below is not made while the rationale dialog
                // is open.
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            switch (requestCode) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
    }

    /**
     * The same click listener is given to both buttons; the cancel listener covers back presses
     * and taps outside the dialog.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener click, final DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .setOnCancelListener(cancel)
                .create()
                .show();
        return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes match those stored by requestStoragePermissionAndSet. An empty
        // grantResults array, which the system gives when the request is interrupted, sets
        // nothing.
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The stored request is cleared after every result, including codes passed to the
        // superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        // OK opens the system write-settings screen for this package with request code 50;
        // onActivityResult then continues with the storage step, and any other outcome drops the
        // stored request.
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garnerix.djpongpongremix"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), click, cancel);
        return;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install time, so it counts
        // as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Ids for the activity's managed dialogs, used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The inflated info view; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's text sections and are saved and restored with the
     * instance state; an empty or null section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while a lookup runs and cleared by the result
     * handlers or a cancel.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * True while the info dialog is meant to be visible; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose stats failed with code -3 or -1; volatile so a write from
     * one thread is seen by readers on another.
     */
    volatile String lastBadUrl;

    /**
     * Clears the pending lookup at once, then posts the UI work through the handler so it runs on
     * the handler's thread whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StationInfo.empty() is compared by reference, so only the shared empty
                    // instance counts as no info.
                    if (info != null && info != StationInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A station description is appended to the title after a blank line; for
                        // example title "Radio" and description "Jazz" give "Radio", an empty
                        // line, then "Jazz".
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stats section lists, one per line, online or offline (info.online
                        // nonzero means online), current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrack(item.url);
                }
            });
        }
    }

    /**
     * True when uri is non-null and differs from lastBadUrl. Live stats are fetched only for such
     * URIs; otherwise empty info is shown directly.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The Activity builds each managed dialog once and reuses it until removeDialog;
                // the inflated view is kept so onPrepareDialog can fill it on every showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog builds a new one; with no task running, the dialog is
                // only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View heading;
                View line;
                TextView text;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section's heading, divider and text are shown together when its
                // string is non-empty and hidden together otherwise; the same pattern repeats for
                // album, year, stats and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view; it is restored only when there is a description to show.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starting the lookup happens here, when the progress dialog is prepared.
            AudioItem item = pendingItem;
            if (item != null) {
                // Live items fetch station stats, unless their URL last failed, in which case
                // empty info is shown at once.
                if (item.kind.isLive()) {
                    if (isNewTrack(item.url)) {
                        pendingItem = item;
                        OnlineStatsCallback callback = new OnlineStatsCallback(this, item);
                        OnlineStatsTask onlineTask = new OnlineStatsTask(callback);
                        pendingTask = onlineTask;
                        onlineTask.execute(new String[]{item.url});

                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }

                } else {
                    // Other items read tags: from the app's assets when the item is an asset,
                    // otherwise over HTTP; all paths report back to MetadataCallback.
                    pendingItem = item;
                    MetadataCallback callback = new MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
                        pendingTask = metadataTask;
                        try {
                            String address = item.url;
                            String folder;
                            // A dialog restored after a turn is prepared before the list is back;
                            // the asset is then not found and the item's own details are shown.
                            folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // A playlist folder is prefixed to the asset name; for example
                                // folder "music" and URL "a.mp3" open "music/a.mp3".
                                address = folder + "/" + address;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(address);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            e.printStackTrace();

                            // On an open failure the pending state is cleared first, then
                            // AssetLoadFailure is posted to show the item's own title and
                            // description.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                AssetLoadFailure runnable = new AssetLoadFailure(this, item);
                                handler.post(runnable);
                            }
                        }

                    } else {
                        HttpMetadataTask metadataTask = new HttpMetadataTask(callback);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    }
                }

            } else if (handler != null) {
                // With no pending item, for example when the dialog is restored without one,
                // NoItemRunnable removes it and shows a toast.
                handler.post(new NoItemRunnable(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 returns from the write-settings screen. If permission is now held and a
            // request is remembered, the storage step follows; otherwise the request is dropped.
            case 50: {
                boolean hasWriteSettingsPermission = canWriteSettings();
                if (hasWriteSettingsPermission) {
                    if (permissionRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for a ringtone a phone; only then is SetRingtoneService started with the
        // item, the playlist folder and the type, and its reply reaches SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(position)) {
                    ai = playlist.getItem(position);
                }
                if (ai != null) {
                    if (ai.kind.isLive()) {
                        String s = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String s = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Any type other than the three RingtoneManager types throws, so callers must pass
                // one of those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out; for example, title "A",
     * album "B", no artist, year "1999" gives "A (B, 1999)". Without a title it uses the URI. A
     * non-empty result is wrapped in the listening_to string; an empty one is left to the
     * caller's fallback.
     */
    private String describeItem(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesized part is emitted only when at least one of artist, album or
                // year is present, joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";

                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";

                } else {
                    s = title;
                }

                // The URL is appended after a space only for items whose showsUrl is true.
                if (item.showsUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }

            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    s = item.url;
                }
            }
        }

        if (s.length() > 0) {
            s = getString(R.string.listening_to, s);
        }
        return s;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this playlist to the service and starts the local current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                Intent i = new Intent(audioService.playAction(), null, this, audioService.getClass());
                i.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.prev) {
            // Previous and next go through the service when this playlist is on it; otherwise only
            // the local index moves and the list is redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.playPrevious();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    private void startRefresh() {
        // Expanding the refresh item's action view shows progress; without the item yet, the
        // request is stored for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when there is no menu item, so a stored request does not start progress
        // later.
        startProgressPending = false;
    }

    private void updateControls() {
        // The seek bar is looked up again on each call, since onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The bar is enabled only when this playlist is on the service; otherwise the idle
            // state below is shown.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached, no
                    // text is set, or the text is the no_track placeholder, so newer broadcast
                    // text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means unknown and is shown as 0:00; the same rule applies
                    // to the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The progress runnable starts one second later and keeps rescheduling
                        // itself while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is on the
                        // service; the time text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());

            } else {
                // Idle state: disabled bar at 0, play button shown, both times 0:00, the no_track
                // title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinker();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the JSON file, accepting a saved copy up to maxAgeMillis old;
        // the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
        // an expansion.
        Intent intent = new Intent("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.action.LOAD", null, this, Audio625223_PlaylistManager.class);
        intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME", "Audio625223_playlist.json");
        intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The intent names only the file, so the playlist to save is placed in the manager's
        // static slot first.
        Intent intent = new Intent("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.action.SAVE", null, this, Audio625223_PlaylistManager.class);
        intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME", "Audio625223_playlist.json");
        Audio625223_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, carrying over the track the service is on.
    private void syncServicePlaylist(Playlist source) {
        // With no playlist on the service, the source is installed directly. Otherwise, when the
        // service's list is not equivalent to ours but is the same list, the source takes the
        // service's current index, found again by item and then by URL if the service's own index
        // is -1 or points at another track. A different list makes the method return without
        // installing anything.
        if (audioService != null && source != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.isSameAs(source)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            // Example: the service is on a track with URL U at its index 4, while
                            // the freshly loaded source has U at index 2, so the source's current
                            // index becomes 2.
                            index = source.indexOf(ai);
                            if (index == -1) {
                                index = source.indexOf(ai.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the source, including -1, leaves the source's
                    // current index as it was.
                    if (source.isValidIndex(index)) {
                        source.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows show the right state.
                source.playerState = audioService.getState();
            }
            audioService.setPlaylist(source);
            audioService.trackIndex = 0;
        }
    }

    private boolean hasCachedFile(String fileName) {
        // A cache file counts only when the cache service is bound, the path is non-empty and the
        // file exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only when playing on this playlist,
        // play otherwise.
        final boolean shouldShowPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Shuffle on uses the primary tint and off uses the secondary one; the icon is the
            // same in both.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK use the primary tint
            // and OFF the secondary tint.
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeHelper.getThemeColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line above, so the primary tint is
                    // what shows.
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no title view is found, so it can be saved and compared
        // later.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinker() {
        // Acts only when the time view has been looked up, and leaves it visible so a pause blink
        // never stops with the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The controller runs this on each tick while started; it is started when playback pauses on
     * this playlist and stopped on play, prepare or stop.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState pb = audioService.getState();
                if (pb == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getCurrentPlaylist();
                // A service with no or an empty playlist gets this one, while one already holding
                // the same list is adopted, so this activity and the service share one object and
                // the adapter is pointed at it; any other playlist on the service is left alone.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A pending autoplay, from the launch intent or playPending, is started now that
                // the service is available.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                } else if (playPending) {
                    playTrackAt(0);
                    playPending = false;
                }
            }
            // The indicators are refreshed from the stored modes once the service can also supply
            // them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to AudioBinder as for the audio service. The cache file is set
            // and loadAndMergeDelete is called with this activity's own file name before the
            // refresh task reads any cache state.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheBound = true;
            cacheObserver = audioCacheService;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadAndMergeDelete("Audio625223_cache.dat");
            // A new refresh task runs on every connection, reconciling cache state for the current
            // list.
            cacheTask = new PlaylistRefreshTask();
            cacheTask.activity = Audio625223.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms while the service plays and stops once it pauses,
            // stops, or onStop has dropped seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed as is; setProgress clamps it to the bar's
                        // minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Its onReceive does nothing for any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts are ignored unless this playlist is on the service, so another
            // activity's playback does not change these controls.
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.garnerix.djpongpongremix.extra.STATE");
                int playerType = intent.getIntExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Preparing already shows the pause button and resets the position, before
                        // playback actually begins.
                        setPlayPauseVisible(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    case Playing: {
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlinker();
                    }
                    break;

                    case Paused: {
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinker();
                        // On stop the title is cleared, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                // Every state change redraws the rows, which show per-track playback state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.garnerix.djpongpongremix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.garnerix.djpongpongremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.garnerix.djpongpongremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.garnerix.djpongpongremix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service is stopped,
                // non-empty text is replaced by a blank, unless the title already shows no_track.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);

            } else if ("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.garnerix.djpongpongremix.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garnerix.djpongpongremix.extra.ERROR_MESSAGE");
                // A service error message replaces the title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles each track's cache state with connectivity and the service's current item. Pins
     * are dropped unless the network is allowed and the file is present; queued items download when allowed; stale
     * PLAYING or STREAMING markers become STOPPED. The result tells onPostExecute whether the list
     * needs a redraw.
     */
    final class PlaylistRefreshTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads and writes through this reference
         * from its background thread.
         */
        Audio625223 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean networkAllowed = ConnectivityUtil.isNetworkAllowed();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());

                    AudioItem currentItem;
                    // The current item is taken from the service only when this playlist is on it;
                    // otherwise AudioItem.none() is used for the comparison.
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }

                    CacheItem cacheItem;
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel in onStop stops it
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.url;
                            boolean isCurrentItem = playlistItem.matches(currentItem);
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(networkAllowed && activity.hasCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAllowed && activity.hasCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                // The state comes from the snapshot read above, so a change just
                                // made by setItemState is not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.kind.isLive()) {
                                        activity.audioCacheService.requestDownload(playlistItem.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The item the service is on is marked STREAMING, PLAYING or PAUSED
                            // whether or not the cache already tracks it.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and DOWNLOADED reconciliation runs;
                    // no playback states are touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.url;
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(networkAllowed && activity.hasCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAllowed && activity.hasCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return needsRefresh;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean needsRefresh = ((Boolean) o).booleanValue();
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the local one. onService is computed first, against the
            // old playlist: true when the service has none or holds the same list.
            if ("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist p = null;
                Playlist result = null;

                boolean onService = false;

                if (audioService != null) {
                    p = audioService.getCurrentPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        onService = true;
                    }
                }

                // The stored modes are read before the swap and applied to the new playlist, so a
                // load does not reset the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's most recently loaded or expanded playlist; it is not cleared, so a
                // second broadcast applies the same playlist again.
                result = Audio625223_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist is written back through the manager.
                    savePlaylist();

                    // The service receives the new list when it had none or held the old one;
                    // otherwise syncServicePlaylist has already decided.
                    if (onService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState pb = audioService.getState();
                        if (pb == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }

            } else if ("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built by expanding the resources.
                expandPlaylist();

            } else if ("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, minus the save and the control update; the manager
                // was asked to save after expanding, and the refresh progress is stopped.
                Playlist p = null;
                Playlist result = null;

                boolean onService = false;

                if (audioService != null) {
                    p = audioService.getCurrentPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        onService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                result = Audio625223_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (onService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefresh();

            } else if ("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.garnerix.djpongpongremix.Audio625223.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, stopping the progress; saving and loading
                    // errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_SAVING: {
                        }
                        break;

                        case ERROR_LOADING: {
                        }
                        break;

                        case ERROR_EXPANDING: {
                            stopRefresh();
                        }
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither the success nor the error action changes anything here.
            String action = intent.getAction();

            if ("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.garnerix.djpongpongremix.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Forwards a station-stats result to the owning activity; it holds a strong reference to the
     * activity and the item for as long as the task keeps it.
     */
    static final class OnlineStatsCallback
    implements OnlineStatsTask.ResultListener
    {
        final Audio625223 owner;
        final AudioItem item;

        OnlineStatsCallback(Audio625223 instance, AudioItem theItem)
        {
            this.owner = instance;
            this.item = theItem;
        }

        @Override
        public final void onTrackLoaded(StationInfo stationInfo)
        {
            // showTrackInfo posts the UI work to the handler, so this may be called from any
            // thread.
            this.owner.showTrackInfo(this.item, stationInfo);
        }

        @Override
        public final void onError(String url, int errorCode)
        {
            switch (errorCode)
            {
            // Only error codes -3 and -1 keep the failing stream's URL, storing it in lastBadUrl. All
            // other codes are ignored.
            case -3:
            case -1:
                this.owner.lastBadUrl = url;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Fills the info dialog from a tag lookup's result, with no stats section.
     */
    static final class MetadataCallback
    implements TrackInfoCallback
    {
        final Audio625223 owner;
        final AudioItem item;

        MetadataCallback(Audio625223 instance, AudioItem theItem)
        {
            this.owner = instance;
            this.item = theItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            final Audio625223 local = this.owner;
            final AudioItem item = this.item;

            // The getting-info dialog is removed before the track-info dialog is shown below.
            local.removeDialog(DIALOG_GETTING_TRACK_INFO);
            local.trackInfoScrollY = 0;
            // The title always comes from the playlist item, not the tags; a null info leaves
            // artist, album and year empty, which hides those sections.
            local.trackInfoTitle = item.title;
            if (info != null)
            {
                local.trackInfoArtist = info.artist;
                local.trackInfoAlbum = info.album;
                local.trackInfoYear = info.year;
            }
            else
            {
                local.trackInfoArtist = "";
                local.trackInfoAlbum = "";
                local.trackInfoYear = "";
            }
            local.trackInfoShoutcast = "";
            local.trackInfoDescription = item.description;

            local.showingTrackInfo = true;

            // The lookup is over: the pending task and item are cleared, as showTrackInfo does.
            local.pendingTask = null;
            local.pendingItem = null;
            // showDialog runs onPrepareDialog, which fills the views from the fields above.
            local.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when an asset could not be opened; shows the item's own title and description with
     * the other sections empty. The pending task and item were already cleared before it was
     * posted.
     */
    static final class AssetLoadFailure implements Runnable
    {
        final Audio625223 owner;
        final AudioItem item;

        AssetLoadFailure(Audio625223 instance, AudioItem theItem)
        {
            this.owner = instance;
            this.item = theItem;
        }

        @Override
        public final void run()
        {
            final Audio625223 local = this.owner;
            final AudioItem item = this.item;

            local.removeDialog(DIALOG_GETTING_TRACK_INFO);
            local.trackInfoScrollY = 0;

            local.trackInfoTitle = item.title;
            local.trackInfoArtist = "";
            local.trackInfoAlbum = "";
            local.trackInfoYear = "";
            local.trackInfoShoutcast = "";
            local.trackInfoDescription = item.description;

            local.showingTrackInfo = true;

            local.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item.
     */
    static final class NoItemRunnable implements Runnable
    {
        final Audio625223 owner;

        NoItemRunnable(Audio625223 instance)
        {
            this.owner = instance;
        }

        @Override
        public final void run()
        {
            final Audio625223 local = this.owner;

            // The getting-info dialog is removed first, then a long toast tells the user that track
            // info could not be fetched.
            local.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(local,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
