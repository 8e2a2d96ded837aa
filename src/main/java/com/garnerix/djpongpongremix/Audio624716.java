/*
 * Runs an audio playlist screen: tracks show in a RecyclerView, and button taps, menu picks and
 * row actions become start intents for a bound AudioService. Connections to AudioService and
 * AudioCacheService and three local broadcast receivers are set up in onStart and released in
 * onStop, so most service calls sit behind null checks. Audio624716_PlaylistManager loads, expands
 * and saves the playlist, and its broadcasts replace the shared playlist field and pass it back to
 * the service. Service broadcasts drive the seek bar, time labels, title and play or pause button.
 * Row menus open track info dialogs, cache downloads and sound settings.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * refreshList passes this to the PlaylistAdapter three times, so row taps reach onTrackSelected
 * and row context menus are built through populateContextMenu, while onClick handles every player
 * button.
 */
public class Audio624716 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.RowContextMenuListener {
   private static boolean initialized = true;
   /**
    * The field is static, so one checker is shared by every instance of this activity;
    * isParentReachable asks it about the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }
   
   /**
    * Parent class names come from the activity_000_classes string array, so changing the parents
    * means editing that resource rather than this code.
    */
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   /**
    * Analytics labels: the type is the fixed string "Audio", and the title is the localized
    * activity title, the same string set on the toolbar in onCreate.
    */
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio624716_activity_title);
   }
   
   /**
    * Switches read by the base class: a toolbar is shown, no custom window color is handled here,
    * and this screen is not a detail page.
    */
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   protected boolean isDetailActivity() {
      return false;
   }
   
   /**
    * The audio_main layout must contain R.id.recycler, because onCreate calls methods on that view
    * without a null check; the player controls are looked up with null checks.
    */
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   
   /**
    * -1 marks the accent color as not yet resolved; onCreate fills it once from AppUtils, and both
    * share paths pass it to AppUtils.getShareLabel.
    */
   int accentColor = -1;
   
   /**
    * The list the adapter shows. Load and expand broadcasts replace it, and onServiceConnected
    * swaps in the service's own instance when isSameAs reports the same list, so both sides then
    * hold one object.
    */
   private Playlist playlist;
   /**
    * Last text shown in the title view. Several paths compare it with the no_track string to
    * decide whether to overwrite it, and it survives recreation under the StatusText key.
    */
   private String statusText;

   /**
    * Cached views filled lazily by their setters. onStop nulls seekBar and titleView so the next
    * call finds them again, and playTrack nulls titleView so the status is refreshed from the
    * service.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Root of the track info dialog, inflated in onCreateDialog for dialog 2. The trackInfo fields
    * below hold its content and are saved and restored with the instance state, so a recreated
    * dialog can be refilled.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Item whose details are being fetched while progress dialog 3 is up; it is saved as
    * GettingTrackInfo so a recreated activity can start the fetch again from onPrepareDialog.
    */
   AudioItem pendingInfoItem;
   /**
    * The running fetch, cancelled in onDestroy and when the progress dialog is cancelled.
    */
   TrackInfoTask infoTask;
   /**
    * URL of a live stream whose stats request failed with status -3 or -1; onPrepareDialog skips
    * the fetch for that URL and shows empty stats. It is written from OnlineStatsListener.onError.
    */
   volatile String lastBadUrl;

   /**
    * playlistExpandable says whether the track resources need Audio624716_PlaylistManager to
    * expand them; needRefreshAction keeps the refresh menu item; startProgressWhenReady remembers
    * a spinner start requested before that menu item existed.
    */
   private boolean playlistExpandable;
   private boolean needRefreshAction;
   private boolean startProgressWhenReady;
   private MenuItem refreshItem;
   /**
    * autoPlayTrack is the row from the AutoPlayTrack launch extra, -1 for none; it is consumed
    * once, either in refreshList or when the service connects.
    */
   private boolean pendingAutoPlay;
   private int autoPlayTrack = -1;

   private PlaybackMode playerType = PlaybackMode.STREAM;
   /**
    * Cache reconciliation task started when the cache service connects and cancelled in onStop.
    */
   private CacheSyncTask loadTask;
   private MetadataLoader metadataLoader;
   private int rotation = -1;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private boolean configRetained;
   /**
    * True while the track info dialog is up. updateTrackInfoViews and updateTrackInfoLayout return
    * early when it is false, and the dialog's OK and cancel handlers reset it.
    */
   boolean showingTrackInfo;
   /**
    * Pending sound request carried across permission detours: the context menu group id (1, 2 or
    * 3) and the row index, -1 when nothing is pending. They are cleared when the request is
    * refused or cancelled and after the sound is set.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;

   /**
    * One Toast is kept and reused by showToast, so a new mode message replaces the text of the
    * same toast.
    */
   private Toast toast = null;
   private int toolbarColor;
   /**
    * Defaults until applyToolbarTheme runs: activeColor tints play, pause, prev, next and the time
    * and title text, and inactiveColor tints the shuffle and repeat indicators while their mode is
    * off.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * bindPending is set when bindService is called and cleared only in onStop; checking it with
    * serviceBound keeps onStart from binding twice and lets onStop unbind a connection that has
    * not yet connected.
    */
   private AudioService audioService;
   private boolean serviceBound = false;
   private boolean bindPending = false;

   /**
    * Cache service reached through its binder; while connected it also serves as metadataLoader.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;

   /**
    * Switches for optional context menu entries and the share action; all are true here, so each
    * entry is offered wherever its other conditions hold.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean contextShareEnabled = true;
   private boolean showShareAction = true;

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // One local broadcast manager serves all three receivers registered in onStart.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio624716_activity_title);

      // The controls layout is inflated into the music_controls stub; NO_ID leaves the inflated
      // root with the id its own layout gives it instead of one taken from the stub.
      ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(ViewStub.NO_ID);
         View inflated = viewStub.inflate();
         if (inflated == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields because setPlayButtonsVisible toggles them later; the
      // other buttons only need their click listener, and each one routes to onClick.
      if (playButton == null) {
         playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // setHasFixedSize tells the RecyclerView that item changes do not alter its own size,
      // letting it skip a new layout request when rows change.
      recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1) {
         accentColor = AppUtils.getAccentColor(this);
      }

      // handledRestore becomes true when the saved state was showing track info or still fetching
      // it; it forces a zero max age on the playlist load below.
      boolean handledRestore = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         handledRestore = showingTrackInfo;

         // Keys read here must match those written in onSaveInstanceState, including the
         // LastBad7Html key that holds lastBadUrl.
         lastBadUrl = savedInstanceState.getString("LastBad7Html");

         pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingInfoItem != null) {
            handledRestore = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Restored text goes straight to the title view, so it shows before the service
         // reconnects.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            this.setStatusText(statusText);
         }

         // Restoring these flags lets a refresh spinner survive rotation: onCreateOptionsMenu
         // keeps the refresh item when needRefreshAction is set and starts the spinner when
         // startProgressWhenReady is set.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent launchIntent = getIntent();
      if (launchIntent != null) {
         // Row index to play once the list and service are ready; -1 means none.
         autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
         launchIntent.getBooleanExtra("fromNotification", false);
      }

      pendingAutoPlay = false;

      // When the manager is idle this instance decides how to obtain the list; otherwise a job
      // started earlier is still running and its broadcast delivers the list to
      // PlaylistManagerReceiver.
      if (!Audio624716_PlaylistManager.isLoadingOrExpanding(this)) {
         // An expandable list is first loaded from the saved JSON file; PlaylistManagerReceiver
         // expands it from resources when PLAYLIST_NOT_LOADED arrives.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio624716_track_types, R.array.Audio624716_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;

            // A fresh launch accepts a cached playlist up to one day old. A restore that shows or
            // fetches track info passes 0 instead.
            long maxAgeMillis = !showingTrackInfo && !handledRestore ? DateUtils.DAY_IN_MILLIS : 0L;
            requestPlaylistLoad(maxAgeMillis);
         } else {
            // A non-expandable list is built at once from the four resource arrays and shown, with
            // no manager round trip.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio624716/playlist_1";
            expander = expander.setResources(this, R.array.Audio624716_track_files, R.array.Audio624716_track_titles,
                                         R.array.Audio624716_track_descriptions, R.array.Audio624716_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();

            refreshList();
         }
      } else {
         // While a job runs, expandability is recomputed only on a fresh start, since a restore
         // already read it from the saved state.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio624716_track_types, R.array.Audio624716_track_files);
            needRefreshAction = playlistExpandable;
         }
         // A spinner is requested for an expansion still in flight; with no menu yet it is
         // deferred through startProgressWhenReady.
         if (Audio624716_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream on this screen even when nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
      LinearLayout adParent = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdHelper.showBanner(this, adParent);

      WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         // Rotation is recorded at creation time only.
         rotation = display.getRotation();
      }

      // -1 asks applyToolbarTheme to take colors from the toolbar theme.
      applyToolbarTheme(-1);
   }

   /**
    * -1 selects the theme path. As an ARGB int, -1 is opaque white (0xFFFFFFFF), so a caller
    * passing white also takes the theme path. With no toolbar theme attribute, activeColor keeps
    * its previous value, 0xDFFFFFFF at first.
    */
   private void applyToolbarTheme(int explicitColor) {
      if (explicitColor == -1) {
         int toolbarTheme = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            Context themeContext = ThemeHelper.createTheme(this, toolbarTheme);
            activeColor = ThemeHelper.getPrimaryColor(themeContext);
         }
      } else {
         activeColor = explicitColor;
      }

      // inactiveColor starts as activeColor and becomes the theme's tint of it when a toolbar
      // theme exists; without one, on and off indicators share one color.
      inactiveColor = activeColor;
      int toolbarTheme = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         Context themeContext = ThemeHelper.createTheme(this, toolbarTheme);
         inactiveColor = ThemeHelper.getTintedColor(themeContext, activeColor);
      }

      // SRC_IN keeps each icon's shape and fills its opaque pixels with the chosen color.
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(activeColor);
      }
      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(activeColor);
      }
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null) {
         indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null) {
         indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView timeTotal = (TextView) findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(activeColor);
      }
   }

   /**
    * A swatch of -1 leaves the controls background alone; the text color is passed on, so a -1
    * text color falls back to the theme colors.
    */
   protected void onToolbarSwatchReady(int swatchHexColor, int textColor) {
      if (swatchHexColor != -1) {
         toolbarColor = swatchHexColor;
         LinearLayout musicControlsView = (LinearLayout)this.findViewById(R.id.music_controls);
         if (musicControlsView != null) {
            musicControlsView.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(textColor);
   }

   protected void onUserLeaveHint() {
   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   public void onStart() {
      super.onStart();

      // playerType is read from PodcastPreferences on each start.
      playerType = PodcastPreferences.load(this);

      // BIND_AUTO_CREATE starts the service if needed; the START intent also carries PLAYER_TYPE
      // 0, and bindPending blocks a second bind while this one is in flight.
      if (!serviceBound && !bindPending) {
         bindPending = true;
         Intent startIntent = new Intent("com.garnerix.djpongpongremix.audio.action.START",
               null, this, AudioService.class);
         startIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);
         bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
      }
      // The cache service is bound on each start where it is not yet bound; its connection
      // callback starts the cache sync.
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      // Receivers are created only when null; onStop unregisters them and sets them back to null,
      // so each start and stop pair registers them once.
      if (audioServiceReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED");
         serviceFilter.addAction("com.garnerix.djpongpongremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
         serviceFilter.addAction("com.garnerix.djpongpongremix.broadcast.POSITION_CHANGED");
         serviceFilter.addAction("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED");
         serviceFilter.addAction("com.garnerix.djpongpongremix.broadcast.ERROR");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.garnerix.djpongpongremix.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter managerFilter = new IntentFilter("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_LOADED");
         managerFilter.addAction("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         managerFilter.addAction("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_SAVED");
         managerFilter.addAction("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         managerFilter.addAction("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.ERROR");
         managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
         }
      }

      // Refreshes the controls from whatever service reference is held now; onServiceConnected
      // refreshes again once the binding completes.
      updatePlaybackUi();
   }

   protected void onRestart() {
      super.onRestart();
      // Returning to the screen re-syncs with the manager: an EXPANDED status is expanded again
      // and a SAVED one is reloaded if no older than a day; other statuses change nothing.
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus expandStatus = Audio624716_PlaylistManager.getStatus(this);
         if (expandStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (expandStatus == PlaylistStatus.SAVED) {
            requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   public void onResume() {
      super.onResume();
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   public void onPause() {
      super.onPause();
      // The scroll position is saved on each pause; refreshList restores it.
      saveListPosition();
      configRetained = false;
   }

   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adParent = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdHelper.showBanner(this, adParent);
   }

   public void onStop() {
      super.onStop();

      // The list is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable && !Audio624716_PlaylistManager.isSavingOrExpanding(this)) {
         requestPlaylistSave();
      }

      // Cancelling with true interrupts the background walk, and onPostExecute returns early for a
      // cancelled task.
      if (loadTask != null) {
         loadTask.cancel(true);
         loadTask = null;
      }

      // Both connections are released; unbinding also covers a bind still pending, which the flags
      // record.
      if (serviceBound || bindPending) {
         unbindService(audioConnection);
         serviceBound = false;
         bindPending = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Nulling these views makes updatePlaybackUi and setStatusText look them up again after a
      // restart; progressUpdater also stops rescheduling while seekBar is null.
      titleView = null;
      seekBar = null;

      // Stopping the spinner also clears startProgressWhenReady.
      stopRefreshAnimation();
   }

   public void onDestroy() {
      // The info fetch is cancelled and its item dropped before the service reference is cleared.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is under way; onPause clears the flag.
      configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The pending item is written only when present; onCreate treats its presence as a restore
      // that is still fetching info.
      if (pendingInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingInfoItem);
      }
      outState.putString("LastBad7Html", lastBadUrl);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise
      // TrackInfoScrollY is not written and restores as 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Expansion runs in the manager service. A template playlist built here is placed in the
    * manager's static slot first, then the EXPAND intent gives the resource array ids and file
    * name; SAVE_AFTER_EXPANDING asks it to save the result, and PLAYLIST_EXPANDED brings the list
    * back.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.action.EXPAND",
                                     null, this.getApplicationContext(), Audio624716_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio624716/playlist_1";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio624716_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624716_track_files);
      expandIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624716_track_titles);
      expandIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624716_track_descriptions);
      expandIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624716_track_types);
      expandIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME", "Audio624716_playlist.json");
      expandIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      // The spinner runs until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
      startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
    * and runs any pending auto-play.
    */
   private void refreshList() {
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio624716);
         recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      // Auto-play needs both the list and the service. Example: AutoPlayTrack 3 while the service
      // is paused on another list plays row 3; if the service is already on this list and not
      // preparing, nothing starts, but autoPlayTrack is still reset to -1.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getCurrentPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (!pendingAutoPlay) {
            return;
         } else {
            boolean sameList = playlist.isSameAs(audioService.getCurrentPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
               playTrack(0);
            }
         }
         pendingAutoPlay = false;
      }
   }

   /**
    * Listens to AudioService broadcasts. Each one is ignored unless this playlist is the service's
    * current one, so playback of a different list leaves these controls unchanged.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlaylistPlaying()) return;

         if ("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.garnerix.djpongpongremix.extra.STATE");
            intent.getIntExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);

            // stateName must name a PlaybackState constant; valueOf throws NullPointerException
            // for null and IllegalArgumentException for any other text.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // Preparing shows the pause button and zeroes the position before any progress
               // arrives.
               case Preparing:
                  if (audioService != null) {
                     String title = audioService.getTrackTitle();
                     setStatusText(title);
                  }
                  setPlayButtonsVisible(true);
                  resetBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               // The seek bar may have been released in onStop, so it is looked up again. A
               // stopped player clears the status unless it already shows no_track.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)Audio624716.this.findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  setPlayButtonsVisible(false);
                  resetBlink();
                  if (statusText != null && !statusText.equals(Audio624716.this.getString(R.string.no_track))) {
                     setStatusText("");
                  }
                  break;
               // Playing refreshes the whole UI, which also schedules progressUpdater.
               case Playing:
                  updatePlaybackUi();
                  setPlayButtonsVisible(true);
                  resetBlink();
                  break;
               case Paused:
                  setPlayButtonsVisible(false);
                  // When paused, the current time text blinks through blinker. Other states stop
                  // the blink via resetBlink.
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
            }

            // Rows are redrawn after each state change so their per-row state follows the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.garnerix.djpongpongremix.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are dropped while no seek bar is held.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.garnerix.djpongpongremix.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.garnerix.djpongpongremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text becomes no_track. When the service has stopped, incoming text is blanked
            // unless the status already reads no_track.
            String text = intent.getStringExtra("com.garnerix.djpongpongremix.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0) {
               text = Audio624716.this.getString(R.string.no_track);
            } else if (audioService != null) {
               AudioService.PlaybackState serviceState = audioService.getState();
               if (serviceState == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(Audio624716.this.getString(R.string.no_track))) {
                  text = "";
               }
            }
            setStatusText(text);
         } else if ("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do
         } else if ("com.garnerix.djpongpongremix.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.garnerix.djpongpongremix.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setStatusText(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.garnerix.djpongpongremix.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives playlist manager results and installs the new list in the activity, the adapter and
    * the service.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // sameList is computed before playlist is replaced, so it compares against the old
            // list; it is true when the service has no list or holds that old list, and false when
            // no service is bound.
            boolean sameList = audioService != null
               && (audioService.getCurrentPlaylist() == null
               || audioService.getCurrentPlaylist().isSameAs(playlist));
            // Modes are read before the swap and copied onto the loaded list, so the stored
            // choices override those saved in the file.
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist loadedList = Audio624716_PlaylistManager.getCurrentPlaylist();
            if (loadedList != null) {
               playlist = loadedList;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               // syncPlaylist runs before refreshList so the list already carries the service's
               // current index and state when rows are drawn.
               syncPlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The merged list, with the current modes, is written back at once.
               requestPlaylistSave();

               // When the service was on the old list it receives the new one here, even if
               // syncPlaylist returned without handing it over.
               if (sameList) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }

               updatePlaybackUi();
               // A paused service on this list restarts the time blink, as onServiceConnected
               // does.
               if (audioService != null && isPlaylistPlaying()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         } else if ("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list was usable, so the list is expanded from resources.
            expandPlaylist();
         } else if ("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as PLAYLIST_LOADED without the save, since expandPlaylist already asked
            // the manager to save after expanding; the spinner stops even when no list came back.
            boolean sameList = audioService != null
               && (audioService.getCurrentPlaylist() == null
               || audioService.getCurrentPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist expandedList = Audio624716_PlaylistManager.getCurrentPlaylist();
            if (expandedList != null) {
               playlist = expandedList;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncPlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (sameList) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
            }
            stopRefreshAnimation();
         } else if ("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // No action needed
         } else if ("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only an
            // expansion error stops the spinner; load and save errors leave the screen as it is.
            String statusName = intent.getStringExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
               }
            }
         }
      }
   }

   @Override
   public void onTrackSelected(int position) {
      // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
      if (position < 0) return;

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Marks the row as current, hands this list to the service and sends its play action with the
    * row index. The index is set on the list before the item check, so it changes even when the
    * method returns early.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem clickedItem = adapter != null ? adapter.getItem(trackIndex) : null;
      if (clickedItem == null) {
         return;
      }

      if (audioService == null) {
         return;
      }
      // trackIndex is reset to 0 and auto-play turned off; the TRACK_INDEX extra carries the row
      // the service should play.
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.playAction(), null,
            this, audioService.getClass());
      playIntent.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);

      // Nulling titleView makes the next updatePlaybackUi take the service's title, since that
      // method rewrites the status whenever titleView is null.
      titleView = null;
      // If the service dropped its binding, the play intent itself is used to bind again.
      if (!serviceBound) {
         bindPending = true;
         bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
      } else {
         updatePlaybackUi();
      }
   }

   /**
    * Mode settings live in a shared preferences file named after the audio activity, separate from
    * getPreferences, which holds the list scroll position.
    */
   private SharedPreferences getActivityPrefs() {
      return getSharedPreferences("com.garnerix.djpongpongremix.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Applies the mode to the service, the list, the indicator and storage; commit writes
    * synchronously on the calling thread. A null or empty message, as the options menu passes,
    * shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(repeat);
      }
      if (playlist != null) {
         playlist.repeatMode = repeat;
      }

      updateRepeatIndicator(repeat);

      SharedPreferences prefs = getActivityPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeat.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * Shuffle mode goes to both lists. Turning shuffle on reorders the activity list, and the
    * service list is reordered separately only when sameEntries says its entries differ. Turning
    * it off only sets the mode, with no reordering call here.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = shuffle;
         if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist serviceList = audioService != null ? audioService.getCurrentPlaylist() : null;
      if (serviceList != null) {
         serviceList.shuffleMode = shuffle;
         if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
            boolean sameContent = playlist != null && serviceList.sameEntries(playlist);
            if (!sameContent) {
               serviceList.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffle);

      SharedPreferences prefs = getActivityPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffle.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * Storage wins: getStoredRepeatMode returns OFF when the key is missing, so the list and
    * service fallbacks apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = getStoredRepeatMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = getStoredShuffleMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private Playlist.RepeatMode getStoredRepeatMode() {
      SharedPreferences prefs = getActivityPrefs();
      Playlist.RepeatMode mode = null;
      if (prefs != null) {
         // The stored name must be a RepeatMode constant, or valueOf throws.
         String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(repeatName);
      }
      return mode;
   }

   private Playlist.ShuffleMode getStoredShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getActivityPrefs();
      if (prefs != null) {
         String modeName = prefs.getString("PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      }
      return mode;
   }

   /**
    * Scrolls to the saved first row, row 0 when none was stored.
    */
   private void restoreListPosition() {
      int listPosition;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         listPosition = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listPosition);
         }
      }
   }

   private void saveListPosition() {
      int listPosition;
      if (layoutManager == null) return;

      // The first completely visible row is saved; when no row is fully visible (NO_POSITION), row
      // 0 is stored.
      listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == RecyclerView.NO_POSITION) listPosition = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putInt("listIndex", listPosition);
            // The list's player state name and current index are stored under playerState and
            // currentTrack.
            if (playlist != null) {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * Reconciles cache flags with files on disk and, when the service is bound, with playback.
    * activity must be set before execute, as cacheConnection does. doInBackground returns true
    * when a flag changed, and onPostExecute then redraws the rows.
    */
   final class CacheSyncTask extends AsyncTask<String, Void, Boolean> {
      Audio624716 activity;

      protected void onPostExecute(Boolean refresh) {
         if (isCancelled()) return;
         if (!refresh) return;

         if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected Boolean doInBackground(String... params) {
         boolean refresh = false;

         Playlist srcPlaylist = activity.playlist;
         if (srcPlaylist != null && activity.cacheService != null) {
            // allowNetwork decides whether items stay pinned, and allowDownload whether queued
            // downloads are started.
            boolean allowNetwork = ConnectivityUtil.isNetworkAllowed();
            boolean allowDownload = ConnectivityUtil.isDownloadAllowed();

            if (activity.audioService != null) {
               boolean sameList = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
               // When the service plays another list, AudioItem.none() takes the place of its
               // item, so isCurrentItem is decided by matching against that.
               AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.none();

               int itemCount = activity.playlist.size();
               AudioItem item;
               for (int p = 0; p < itemCount && !isCancelled(); ++p) {
                  item = activity.playlist.getItem(p);
                  if (item == null) continue;

                  String key = item.url;
                  boolean isCurrentItem = item.matches(serviceItem);
                  if (activity.cacheService.isItemPresent(key)) {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                     // A pinned item is unpinned when the network is not allowed, or when its
                     // file path is empty or the file is missing.
                     if (cacheItem.pinned) {
                        if (!allowNetwork || activity.cacheService == null
                              || cacheItem.path == null || cacheItem.path.length() <= 0
                              || !(new File(activity.cacheService.getItemPath(key)).exists())) {
                           activity.cacheService.setItemPinned(key, false);
                           refresh = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean isDownloaded = allowNetwork && activity.cacheService != null
                           && cacheItem.path != null && cacheItem.path.length() > 0
                           && new File(activity.cacheService.getItemPath(key)).exists();
                        if (isDownloaded) {
                           activity.cacheService.setItemPinned(key, true);
                        } else {
                           activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                        }
                        refresh = true;
                     }
                     CacheItem.CacheState cacheState = cacheItem.state;

                     // Queued remote, non-live items are handed to requestDownload when downloads
                     // are allowed.
                     if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                        if (item.isRemote() && !item.kind.isLive()) {
                           activity.cacheService.requestDownload(item.url);
                        }
                     } else if ((cacheState == CacheItem.CacheState.PLAYING
                           || cacheState == CacheItem.CacheState.STREAMING)
                           && !(sameList && isCurrentItem)) {
                        // A PLAYING or STREAMING flag left on a row that is not the service's
                        // current item on this list is set to STOPPED.
                        activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                        refresh = true;
                     }
                  }

                  // The service's current item takes STREAMING or PLAYING while playing and PAUSED
                  // while paused; other states leave its flag alone.
                  if (sameList && isCurrentItem) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                        } else {
                           activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                        }
                        refresh = true;
                     } else if (activity.audioService.isPaused()) {
                        activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                        refresh = true;
                     }
                  }
               }
            } else {
               // Without a service only the pin reconciliation runs; playback flags are not
               // touched.
               int itemCount = activity.playlist.size();
               AudioItem item;
               for (int p = 0; p < itemCount && !isCancelled(); ++p) {
                  item = activity.playlist.getItem(p);
                  if (item == null) continue;

                  String key = item.url;
                  if (activity.cacheService.isItemPresent(key)) {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                     if (cacheItem.pinned) {
                        boolean isDownloaded = allowNetwork && activity.cacheService != null
                           && cacheItem.path != null && cacheItem.path.length() > 0
                           && new File(activity.cacheService.getItemPath(key)).exists();
                        if (!isDownloaded) {
                           activity.cacheService.setItemPinned(key, false);
                           refresh = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean isDownloaded = allowNetwork && activity.cacheService != null
                           && cacheItem.path != null && cacheItem.path.length() > 0
                           && new File(activity.cacheService.getItemPath(key)).exists();
                        if (isDownloaded) {
                           activity.cacheService.setItemPinned(key, true);
                        } else {
                           activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                        }
                        refresh = true;
                     }
                  }
               }
            }
         }

         return refresh;
      }

      protected void onCancelled() {
      }
   }

   /**
    * Player controls send action intents to the bound service; with no service, play, pause and
    * stop do nothing.
    */
   public void onClick(View v) {
      if (v == null) return;

      int viewId = v.getId();
      if (viewId == R.id.play) {
         if (audioService != null) {
            // The play button gives the service this list and plays the list's current row, or row
            // 0 when there is no list.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

            Intent playIntent = new Intent(audioService.playAction(), null,
                  this, audioService.getClass());
            playIntent.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (viewId == R.id.pause) {
         if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.pauseAction(), null,
                  this, audioService.getClass());
            startService(pauseIntent);
         }
      } else if (viewId == R.id.stop) {
         if (audioService != null) {
            Intent stopIntent = new Intent(audioService.stopAction(), null,
                  this, audioService.getClass());
            startService(stopIntent);
         }
      } else if (viewId == R.id.prev) {
         // When the service is not on this list, previous and next only move the selection locally
         // and redraw rows; otherwise the service's prev or next action is sent. isPlaylistPlaying
         // being true means audioService is non-null in that branch.
         if (!isPlaylistPlaying()) {
            if (playlist != null) {
               playlist.playPrevious();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
            Intent prevIntent = new Intent(audioService.prevAction(), null,
                  this, audioService.getClass());
            startService(prevIntent);
         }
      } else if (viewId == R.id.next) {
         if (!isPlaylistPlaying()) {
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
            Intent nextIntent = new Intent(audioService.nextAction(), null,
                  this, audioService.getClass());
            startService(nextIntent);
         }
      } else if (viewId == R.id.indicator_shuffle) {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
         Playlist.ShuffleMode shuffle = getShuffleMode();
         if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (viewId == R.id.indicator_repeat) {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: from ONE_TRACK a tap
         // selects ALL_TRACKS and shows repeating_all_songs.
         Playlist.RepeatMode repeat = getRepeatMode();
         switch (repeat) {
            case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
            case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
            case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
         }
      }
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When enabled, the share item is forced into the toolbar with its own icon; otherwise it is
      // removed.
      if (showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only while needRefreshAction is set; a spinner requested before
      // the menu existed starts now.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   public boolean onPrepareOptionsMenu(Menu menu) {
      // Each time the menu opens, the radio items matching the current shuffle and repeat modes
      // are checked.
      MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
      if (submenuItem != null) {
         SubMenu submenu = submenuItem.getSubMenu();
         if (submenu != null) {
            boolean shuffleEnabled = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
            int shuffleID = shuffleEnabled ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
            MenuItem item = submenu.findItem(shuffleID);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      submenuItem = menu.findItem(R.id.repeat_mode);
      if (submenuItem != null) {
         SubMenu submenu = submenuItem.getSubMenu();
         if (submenu != null) {
            int repeatID = R.id.repeat_mode_off;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  repeatID = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  repeatID = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatID = R.id.repeat_mode_all;
                  break;
            }

            MenuItem item = submenu.findItem(repeatID);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      boolean handled = false;
      int itemID = item.getItemId();
      switch (itemID) {
         // Repeat entries need a list; without one they fall through to the base class.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         // Shuffle entries leave handled false, so the base class also receives them after the
         // mode is set.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         // Refresh keeps the scroll position and expands the list from resources again.
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         // Share text comes from the service's track when it has one, else from the list's current
         // row through describeItem. Example: title "Song" with a URL to show gives the
         // listening_to text for "Song", a space, then the URL. An empty result falls back to the
         // app's share label.
         case R.id.share:
            String description = "";
            String url = "";
            boolean hasNowPlaying = audioService != null && audioService.hasTrack();
            if (hasNowPlaying) {
               String title = audioService.getTrackTitle();
               if (title != null && title.length() > 0
                     && !title.equals(Audio624716.this.getString(R.string.no_track))) {
                  description = getString(R.string.listening_to, title);
               }
               AudioItem serviceItem = audioService.getCurrentItem();
               if (serviceItem != null && serviceItem.showsUrl()) {
                  url = serviceItem.url;
                  if (description.length() > 0) {
                     description += " ";
                  }
                  description += url;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem listItem = playlist.getCurrentItem();
               description = describeItem(listItem);
            }

            if (description.length() == 0) {
               String appName = AppUtils.getShareLabel(this, accentColor);
               description = Audio624716.this.getString(R.string.listening_to, appName);
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);

            handled = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.stopAction(), null,
                     this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
      }

      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Before the menu exists there is no item to expand, so the request is stored and
    * onCreateOptionsMenu starts it.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * The seek bar is looked up anew on each call. With no service or a different list the controls
    * show an idle state; otherwise they follow the service's duration, position and title.
    */
   private void updatePlaybackUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null) {
         if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The status is replaced with the service's title only when the title view is not
               // cached or statusText is null or no_track, so other text already showing in a
               // cached view stays.
               if (titleView == null || statusText == null
                     || statusText.equals(Audio624716.this.getString(R.string.no_track))) {
                  setStatusText(audioService.getTrackTitle());
               }
               int position = audioService.getPosition();
               // -1 from getPosition or getDuration means unknown and shows 0:00.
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
               // Polling starts only while playing; progressUpdater then reposts itself every
               // second.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A new listener is set on each call. User drags seek the service only while this list
            // is the service's, but the time label follows the thumb whenever a service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlaylistPlaying()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }

               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               public void onStopTrackingTouch(SeekBar seekbar) {
               }
            });
            // The play or pause button reflects isPlaying at the moment of the call.
            setPlayButtonsVisible(audioService.isPlaying());
         }
      }
   }

   /**
    * Asks the manager to load the saved JSON file when it is no older than maxAge milliseconds;
    * onCreate passes 0 on a track-info restore and a day otherwise, and onRestart passes a day.
    */
   private void requestPlaylistLoad(long maxAge) {
      Intent loadIntent = new Intent("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.action.LOAD",
            null, this, Audio624716_PlaylistManager.class);
      loadIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME", "Audio624716_playlist.json");
      loadIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }

   private void requestPlaylistSave() {
      Intent saveIntent = new Intent("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.action.SAVE",
            null, this, Audio624716_PlaylistManager.class);
      saveIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME", "Audio624716_playlist.json");
      // The list is placed in the manager's static slot before the service starts, because the
      // SAVE intent carries only the file name.
      Audio624716_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Pause is shown only when playing is requested and this list is the service's; when both
    * buttons exist, exactly one of play and pause ends up visible.
    */
   private void setPlayButtonsVisible(boolean playing) {
      boolean isPlaying;
      if (playing && isPlaylistPlaying()) {
         isPlaying = true;
      } else {
         isPlaying = false;
      }
      if (playButton == null) {
         playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only for a non-null URL that differs from lastBadUrl. Null never counts as new.
    */
   private boolean isNewBadUrl(String url) {
      boolean isNew;
      if (url != null && !url.equals(lastBadUrl)) {
         isNew = true;
      } else {
         isNew = false;
      }
      return isNew;
   }

   /**
    * True whenever the service holds a list isSameAs this one, whatever its playback state, so
    * paused and stopped services count too.
    */
   private boolean isPlaylistPlaying() {
      return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getCurrentPlaylist());
   }

   @Override
   public void populateContextMenu(ContextMenu menu, int index) {
      // Rows outside the list get no menu.
      if (playlist == null || !playlist.isValidIndex(index)) return;

      AudioItem item = playlist.getItem(index);
      if (item != null) {
         menu.setHeaderTitle(item.title);

         // The group id names the action and the item id carries the row index;
         // onContextItemSelected reads them back the same way.
         menu.add(CTX_MENU_INFORMATION, index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone is offered only when isPhoneDevice reports a telephony device.
      if (ringtoneEnabled && isPhoneDevice()) {
         menu.add(CTX_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(CTX_MENU_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(CTX_MENU_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (contextShareEnabled) {
         menu.add(CTX_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
      }
      // Cache entries for a remote file, by its cache state: delete the kept file, cancel its
      // download, else download and play, and download. Then stream or play, or for the track
      // being played pause, stop and rewind to the start.
      if (item != null) {
         CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.url) : CacheItem.empty();
         if (cacheService != null && item.isRemote() && !item.kind.isLive()) {
            if (cacheItem.pinned) {
               menu.add(CTX_MENU_DELETE_FILE, index, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
               menu.add(CTX_MENU_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
               menu.add(CTX_MENU_PLAY_TRACK_POPUP, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
               menu.add(CTX_MENU_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
            }
         }
         // current is true when this list is the service's, the row is playable and the service is
         // playing or paused; it adds stop and rewind.
         boolean current = isPlaylistPlaying() && playlist.isPlayableIndex(index) && (audioService.isPlaying() || audioService.isPaused());
         if (current && audioService.isPlaying()) {
            menu.add(CTX_MENU_PAUSE_TRACK, index, Menu.NONE, R.string.audio_context_menu_pause);
         } else if (item.kind.isLive() || (item.isRemote() && !cacheItem.pinned)) {
            // Live items and remote files not kept in cache are offered as streams; others as
            // local play.
            menu.add(CTX_MENU_STREAM_TRACK, index, Menu.NONE, R.string.audio_context_menu_stream);
         } else {
            menu.add(CTX_MENU_PLAY_TRACK, index, Menu.NONE, R.string.audio_context_menu_play);
         }
         if (current) {
            menu.add(CTX_MENU_STOP_TRACK, index, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(CTX_MENU_RESET_TRACK, index, Menu.NONE, R.string.audio_context_menu_rewind);
         }
      }
   }

   /**
    * Menu group ids; the three sound ids also serve as permission request codes, so the values
    * must stay distinct from each other.
    */
   private final static int CTX_MENU_INFORMATION = 6;
   private final static int CTX_MENU_RINGTONE = 1;
   private final static int CTX_MENU_NOTIFICATION_SOUND = 2;
   private final static int CTX_MENU_ALARM_SOUND = 3;
   private final static int CTX_MENU_SHARE = 4;
   private static final int CTX_MENU_PLAY_TRACK = 15;
   private final static int CTX_MENU_PLAY_TRACK_POPUP = 11;
   private static final int CTX_MENU_STREAM_TRACK = 14;
   private final static int CTX_MENU_DOWNLOAD = 12;
   private final static int CTX_MENU_CANCEL_DOWNLOAD = 13;
   private final static int CTX_MENU_DELETE_FILE = 19;
   private static final int CTX_MENU_PAUSE_TRACK = 16;
   private static final int CTX_MENU_STOP_TRACK = 17;
   private static final int CTX_MENU_RESET_TRACK = 18;

   public boolean onContextItemSelected(MenuItem item) {
      Intent intent;

      // The item id is the row index; -1 is left to the base class.
      int index = item.getItemId();

      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      int groupID = item.getGroupId();

      switch (groupID) {
         case CTX_MENU_STREAM_TRACK: {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case CTX_MENU_PLAY_TRACK:
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop act only when this list is the service's and the row is playable.
         case CTX_MENU_PAUSE_TRACK:
            if (audioService != null && playlist != null
                  && (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isPlayableIndex(index))) {
               audioService.trackIndex = 0;
               audioService.setAutoPlay(false);
               Intent pauseIntent = new Intent(audioService.pauseAction(), null,
                     this, audioService.getClass());
               startService(pauseIntent);
            }
            break;
         case CTX_MENU_STOP_TRACK:
            if (audioService != null && playlist != null
                  && (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isPlayableIndex(index))) {
               audioService.trackIndex = 0;
               audioService.setAutoPlay(false);
               Intent stopIntent = new Intent(audioService.stopAction(), null,
                     this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         // Rewind seeks the service to 0 when this list is current and also zeroes the row's
         // cached progress; for other rows only the cached progress is zeroed, when the cache
         // service is bound.
         case CTX_MENU_RESET_TRACK: {
            boolean refresh = false;

            if (audioService != null && playlist != null) {
               boolean currentTrack = playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isPlayableIndex(index);
               if (currentTrack) {
                  audioService.trackIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getUrl(index), 0);
                  }
                  refresh = true;
               } else if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUrl(index), 0);
                  refresh = true;
               }

               if (refresh) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Setting a sound first needs WRITE_SETTINGS on API 23+, then the storage permission. The
         // action and index survive the detours in permissionRequestCode and permissionTrackIndex.
         case CTX_MENU_RINGTONE:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestSoundPermission(CTX_MENU_RINGTONE, index);
               } else {
                  requestWriteSettings(CTX_MENU_RINGTONE, index);
               }
            }
            break;
         case CTX_MENU_NOTIFICATION_SOUND:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestSoundPermission(CTX_MENU_NOTIFICATION_SOUND, index);
               } else {
                  requestWriteSettings(CTX_MENU_NOTIFICATION_SOUND, index);
               }
            }
            break;
         case CTX_MENU_ALARM_SOUND:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestSoundPermission(CTX_MENU_ALARM_SOUND, index);
               } else {
                  requestWriteSettings(CTX_MENU_ALARM_SOUND, index);
               }
            }
            break;
         // Showing dialog 3 runs onPrepareDialog, which starts the fetch for pendingInfoItem.
         case CTX_MENU_INFORMATION:
            if (playlist != null) {
               AudioItem currentItem = playlist.getItem(index);
               if (currentItem != null) {
                  pendingInfoItem = currentItem;
                  showDialog(3);
               }
            }
            break;
         // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent and
         // given to the cache service to fire after the download. It carries the row, list id,
         // manager prefix, title and a PendingIntent that reloads the saved list. Fresh request
         // codes from IdGenerator keep these PendingIntents from matching earlier ones, since
         // extras do not count when PendingIntents are compared.
         case CTX_MENU_PLAY_TRACK_POPUP: {
            AudioItem currentItem = null;
            if (playlist != null) {
               currentItem = playlist.getItem(index);
               if (currentItem != null && currentItem.isRemote()) {
                  if (!currentItem.kind.isLive()) {
                     int playRequestCode = IdGenerator.nextId();
                     Playlist list = playlist;

                     String trackTitle = currentItem.title;

                     Intent playIntent = new Intent("com.garnerix.djpongpongremix.audio.action.PLAY",
                           null, this, AudioService.class);
                     playIntent.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", index);
                     playIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);
                     if (list != null) {
                        playIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_ID",
                              list.id);
                     }
                     playIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_MANAGER_PREFIX",
                           Audio624716_PlaylistManager.getActionPrefix());
                     if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.garnerix.djpongpongremix.extra.TITLE", trackTitle);
                     }
                     Intent loadIntent = Audio624716_PlaylistManager.createLoadIntent(this,
                           "Audio624716_playlist.json");
                     playIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                     PendingIntent intentToSend = PendingIntent.getService(this, playRequestCode,
                           playIntent, 0);

                     if (intentToSend != null) {
                        if (cacheService != null) {
                           cacheService.enqueueDownload(currentItem.url, false, true, intentToSend);
                        } else {
                           // Without a bound cache service the same request goes out as a DOWNLOAD
                           // action with the auto-play PendingIntent.
                           Intent opIntent = new Intent("com.garnerix.djpongpongremix.AudioCache.action.DOWNLOAD",
                                 null, Audio624716.this.getApplicationContext(), AudioCacheService.class);
                           opIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI", currentItem.url);
                           opIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY", true);
                           opIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY_INTENT", intentToSend);
                           Audio624716.this.startService(opIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
            break;
         }
         // Plain download for remote, non-live rows; without a bound service it falls back to a
         // DOWNLOAD intent with AUTOPLAY false.
         case CTX_MENU_DOWNLOAD: {
            AudioItem currentItem = null;
            if (playlist != null) {
               currentItem = playlist.getItem(index);
               if (currentItem != null && currentItem.isRemote()) {
                  if (!currentItem.kind.isLive()) {
                     if (cacheService != null) {
                        cacheService.requestDownload(currentItem.url);
                     } else {
                        Intent opIntent = new Intent("com.garnerix.djpongpongremix.AudioCache.action.DOWNLOAD",
                              null, Audio624716.this.getApplicationContext(), AudioCacheService.class);
                        opIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI", currentItem.url);
                        opIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY", false);
                        Audio624716.this.startService(opIntent);
                     }
                  }
               }
            }
            break;
         }
         // Cancel needs a bound cache service and has no intent fallback.
         case CTX_MENU_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null) {
               AudioItem currentItem = playlist.getItem(index);
               if (currentItem != null) {
                  cacheService.cancelDownload(currentItem.url);
               }
            }
            break;
         // Delete uses the bound service or, failing that, a DELETE intent.
         case CTX_MENU_DELETE_FILE:
            if (playlist != null) {
               AudioItem currentItem = playlist.getItem(index);
               if (currentItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(currentItem.url);
                  } else {
                     Intent opIntent = new Intent("com.garnerix.djpongpongremix.AudioCache.action.DELETE",
                           null, Audio624716.this.getApplicationContext(), AudioCacheService.class);
                     opIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI", currentItem.url);
                     Audio624716.this.startService(opIntent);
                  }
               }
            }
            break;
         // Row sharing uses describeItem and the same app label fallback as the share menu.
         case CTX_MENU_SHARE: {
            if (contextShareEnabled) {
               intent = null;

               if (playlist != null) {
                  AudioItem currentItem = playlist.getItem(index);
                  if (currentItem != null) {
                     String description = describeItem(currentItem);

                     if (description.length() == 0) {
                        String appName = AppUtils.getShareLabel(Audio624716.this, accentColor);
                        description = Audio624716.this.getString(R.string.listening_to, appName);
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, description);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Records the action and row, then sets the sound at once when storage write permission is
    * held. Otherwise it explains first when the platform asks for a rationale, or requests
    * directly. The group id is the request code, so onRequestPermissionsResult can tell the sound
    * type.
    */
   private void requestSoundPermission(final int requestCode, final int index) {
      permissionRequestCode = requestCode;
      permissionTrackIndex = index;

      boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;

      if (!granted) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),

                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case Dialog.BUTTON_POSITIVE:
                              String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                              ActivityCompat.requestPermissions(Audio624716.this, new String[] { permission }, permissionRequestCode);
                              break;
                           case Dialog.BUTTON_NEGATIVE:
                              permissionRequestCode = -1;
                              permissionTrackIndex = -1;
                              break;
                           default:
                              permissionRequestCode = -1;
                              permissionTrackIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                     }
                  });
         } else {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
         }
      } else {
         switch (requestCode) {
            case CTX_MENU_RINGTONE:
               setSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case CTX_MENU_NOTIFICATION_SOUND:
               setSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case CTX_MENU_ALARM_SOUND:
               setSound(index, RingtoneManager.TYPE_ALARM);
               break;
         }

         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }

   /**
    * One listener serves both buttons and tells them apart by which; the cancel listener covers a
    * dialog dismissed by cancelling.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * permissionTrackIndex is the track index saved when the request began. It is reset after every
    * result, granted or not.
    */
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // A result for codes 1 to 3 sets that sound type on the saved row when the first result is a
      // grant.
      switch (requestCode) {
         case CTX_MENU_RINGTONE:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case CTX_MENU_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case CTX_MENU_ALARM_SOUND:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   /**
    * Shows an explanation, then opens the system screen for this package's write-settings
    * permission with request code 50; onActivityResult continues from there.
    */
   private void requestWriteSettings(final int requestCode, final int index) {
      permissionRequestCode = requestCode;
      permissionTrackIndex = index;

      showPermissionDialog(getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garnerix.djpongpongremix"));
                        startActivityForResult(intent, 50);
                        break;
                     case Dialog.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                     default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            });
   }

   /**
    * Returning from the settings screen moves on to the storage permission step when writing is
    * now allowed and a request is pending. Example: ringtone on row 4 gives
    * requestWriteSettings(1, 4), then requestSoundPermission(1, 4), then setSound(4,
    * TYPE_RINGTONE).
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1
                  && permissionTrackIndex != -1) {
               requestSoundPermission(permissionRequestCode, permissionTrackIndex);
            }
         } else {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Writing system settings needs a runtime grant only from API 23 (M); on earlier versions this
    * returns true.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }
      return canWrite;
   }

   /**
    * Runs each time a managed dialog is shown. Dialog 2 is refilled from the trackInfo fields;
    * dialog 3 starts a fetch for pendingInfoItem, or with no item posts a runnable that closes it
    * with an error toast.
    */
   protected void onPrepareDialog(int dialogID, Dialog dialog) {
      super.onPrepareDialog(dialogID, dialog);

      if (dialogID == 2) {
         updateTrackInfoViews();
         updateTrackInfoLayout();
      } else if (dialogID == 3) {
         AudioItem currentItem = pendingInfoItem;
         if (currentItem != null) {
            // Live streams fetch station stats. A URL equal to lastBadUrl skips the fetch and
            // shows the item with empty stats.
            if (currentItem.kind.isLive()) {
               String url = currentItem.url;
               boolean alreadyDone;
               if (!isNewBadUrl(url)) {
                  alreadyDone = true;
               } else {
                  alreadyDone = false;
               }

               if (!alreadyDone) {
                  pendingInfoItem = currentItem;
                  OnlineStatsTask.ResultListener listener = new OnlineStatsListener(this, currentItem);

                  OnlineStatsTask task = new OnlineStatsTask(listener);
                  infoTask = task;
                  task.execute(url);
               } else {
                  showTrackInfo(currentItem, StationInfo.empty());
               }
            } else {
               pendingInfoItem = currentItem;

               TrackInfoListener listener = new TrackInfoListener(this, currentItem);

               // Bundled assets are read through a file descriptor; other items go to
               // HttpMetadataTask with their URL.
               if (currentItem.isAsset()) {
                  AssetMetadataTask task = new AssetMetadataTask(listener);
                  infoTask = task;

                  try {
                     String assetPath = currentItem.url;
                     // A dialog restored after a turn is prepared before the list is back; the
                     // asset is then not found and the item's own details are shown.
                     String dirName = (playlist != null) ? playlist.folder : null;
                     if (dirName != null && !"".equals(dirName)) {
                        assetPath = dirName + "/" + assetPath;
                     }
                     AssetFileDescriptor file = getAssets().openFd(assetPath);
                     task.execute(file);
                  } catch (IOException e) {
                     // A missing asset clears the fetch state and posts FallbackLoadRunnable,
                     // which shows the item's own title and description.
                     e.printStackTrace();
                     infoTask = null;

                     pendingInfoItem = null;

                     if (handler != null) {
                        handler.post(new FallbackLoadRunnable(this, currentItem));
                     }
                  }
               } else {
                  HttpMetadataTask task = new HttpMetadataTask(listener);
                  infoTask = task;
                  task.execute(currentItem.url);
               }
            }
         } else {
            if (handler != null) {
               handler.post(new ResetTrackInfoRunnable(this));
            }
         }
      }
   }

   /**
    * Shows the title or track_has_no_title; does nothing unless the dialog view exists and
    * showingTrackInfo is set.
    */
   void updateTrackInfoViews() {
      if (!showingTrackInfo) return;
      if (trackInfoView == null) return;

      TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
         if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
         } else {
            textView.setText(getString(R.string.track_has_no_title));
         }
      }
   }

   /**
    * Artist, album, year, the trackInfoShoutcast text and description each show their heading,
    * divider and text only when non-empty; otherwise all three are GONE.
    */
   void updateTrackInfoLayout() {
      if (!showingTrackInfo) return;
      if (trackInfoView == null) return;

      View headingView = trackInfoView.findViewById(R.id.artist_heading);
      View lineView = trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
         if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
         }
      } else {
         if (headingView != null) {
            headingView.setVisibility(View.GONE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      headingView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
         if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
         }
      } else {
         if (headingView != null) {
            headingView.setVisibility(View.GONE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      headingView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
         if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
         }
      } else {
         if (headingView != null) {
            headingView.setVisibility(View.GONE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
         if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
         }
      } else {
         if (headingView != null) {
            headingView.setVisibility(View.GONE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      headingView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
         if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               // The scroll is posted so it runs after the new text has been laid out, restoring
               // trackInfoScrollY on the new content.
               scrollView.post(new Runnable() {
                  public void run() {
                     scrollView.scrollTo(0, trackInfoScrollY);
                  }
               });
            }
         }
      } else {
         if (headingView != null) {
            headingView.setVisibility(View.GONE);
         }
         if (lineView != null) {
            lineView.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Clears the fetch state, then posts to the handler to close the progress dialog and show
    * dialog 2 with the stats.
    */
   private void showTrackInfo(AudioItem item, StationInfo streamStats) {
      infoTask = null;
      pendingInfoItem = null;

      final AudioItem currentItem = item;
      final StationInfo stats = streamStats;

      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(3);

               // Stats count only when non-null and not the StationInfo.empty() instance, compared
               // by reference. Example: title "Station" with description "Smooth" becomes
               // "Station", two line separators, then "Smooth".
               if (stats != null && stats != StationInfo.empty()) {
                  String newline = System.getProperty("line.separator");

                  if (stats.getDescription().length() > 0) {
                     trackInfoTitle = currentItem.title + newline + newline + stats.getDescription();
                  } else {
                     trackInfoTitle = currentItem.title;
                  }

                  // Five lines joined with the platform line separator: online or offline, current
                  // and unique listeners, peak, maximum, then bitrate.
                  trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline);
                  trackInfoShoutcast += newline;
                  trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                        stats.currentListeners, stats.uniqueListeners);
                  trackInfoShoutcast += newline;
                  trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                        stats.peakListeners);
                  trackInfoShoutcast += newline;
                  trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                        stats.maxListeners);
                  trackInfoShoutcast += newline;
                  trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
               } else {
                  trackInfoTitle = currentItem.title;
                  trackInfoShoutcast = "";
               }

               // resetTrackInfo clears only artist, album, year and scroll, so the title and stats
               // set above survive it.
               resetTrackInfo();
               trackInfoDescription = currentItem.description;
               // showingTrackInfo is set before showDialog so onPrepareDialog fills the views.
               showingTrackInfo = true;
               showDialog(2);

               // The result is not used: lastBadUrl is set only by OnlineStatsListener.onError.
               isNewBadUrl(currentItem.url);
            }
         });
      }
   }

   /**
    * Clears the tag fields and starts the info view at the top.
    */
   void resetTrackInfo() {
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoScrollY = 0;
   }

   /**
    * Static, with an explicit reference to the activity; receives stats results for one live item.
    */
   static final class OnlineStatsListener implements OnlineStatsTask.ResultListener {
      final AudioItem track;

      OnlineStatsListener(final Audio624716 outer, final AudioItem item) {
         track = item;
         this.outer = outer;
      }

      final Audio624716 outer;

      /**
       * @see com.garnerix.djpongpongremix.OnlineStatsTask.ResultListener#onTrackLoaded(com.garnerix.djpongpongremix.StationInfo)
       */
      @Override
      public final void onTrackLoaded(final StationInfo $stationInfo) {
         // showTrackInfo posts the work to the activity's handler.
         outer.showTrackInfo(track, $stationInfo);
      }

      /**
       * @see com.garnerix.djpongpongremix.OnlineStatsTask.ResultListener#onError(java.lang.String, int)
       */
      @Override
      public final void onError(final String $url, final int $statusCode) {
         // Only status codes -3 and -1 keep the failing stream's URL; any other error is dropped.
         if ($statusCode == -3 || $statusCode == -1) {
            outer.lastBadUrl = $url;
         }

         return;
      }
   }

   /**
    * Receives tag results for one non-live item and shows them in dialog 2.
    */
   static final class TrackInfoListener implements TrackInfoCallback {
      final AudioItem track;

      TrackInfoListener(final Audio624716 outer, final AudioItem item) {
         track = item;
         this.outer = outer;
      }

      final Audio624716 outer;

      /**
       * @see com.garnerix.djpongpongremix.TrackInfoCallback#onTrackInfo(com.garnerix.djpongpongremix.TrackInfo)
       */
      @Override
      public final void onTrackInfo(final TrackInfo $trackInfo) {
         outer.removeDialog(3);
         outer.resetTrackInfo();
         outer.trackInfoTitle = track.title;
         // A null result leaves artist, album and year empty; the title and description always
         // come from the item.
         if ($trackInfo != null) {
            outer.trackInfoArtist = $trackInfo.artist;
            outer.trackInfoAlbum = $trackInfo.album;
            outer.trackInfoYear = $trackInfo.year;
         } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
         }
         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = track.description;
         // This call returns early unless showingTrackInfo is already true; the fields are applied
         // anyway when showDialog(2) runs onPrepareDialog.
         outer.updateTrackInfoViews();
         outer.showingTrackInfo = true;
         outer.updateTrackInfoLayout();
         outer.showDialog(2);

         return;
      }
   }

   /**
    * Shows the item's own title and description after its asset could not be opened.
    */
   static final class FallbackLoadRunnable implements Runnable {
      final AudioItem track;

      FallbackLoadRunnable(final Audio624716 outer, final AudioItem item) {
         track = item;
         this.outer = outer;
      }

      final Audio624716 outer;

      /**
       * @see java.lang.Runnable#run()
       */
      @Override
      public final void run() {
         outer.removeDialog(3);
         outer.resetTrackInfo();
         outer.updateTrackInfoLayout();
         outer.trackInfoTitle = track.title;
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = track.description;
         outer.updateTrackInfoViews();
         outer.showingTrackInfo = true;
         outer.showDialog(2);
      }
   }

   /**
    * Closes the progress dialog and reports that no info could be fetched.
    */
   static final class ResetTrackInfoRunnable implements Runnable {
      ResetTrackInfoRunnable(final Audio624716 outer) {
         this.outer = outer;
      }

      final Audio624716 outer;

      /**
       * @see java.lang.Runnable#run()
       */
      @Override
      public final void run() {
         outer.removeDialog(3);
         Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Builds the managed dialogs: 2 is the info dialog around a freshly inflated trackInfoView, 3
    * an indeterminate progress dialog. removeDialog(3) elsewhere discards dialog 3, so the next
    * showDialog creates it again.
    */
   protected Dialog onCreateDialog(int dialogID) {
      Dialog dialog;
      switch (dialogID) {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(Audio624716.this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     // OK and cancel both clear showingTrackInfo, so later updates skip the closed
                     // dialog.
                     public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();

            break;

         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and clears its item, but only when a
            // task exists.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;

         default:
            dialog = super.onCreateDialog(dialogID);
            break;
      }
      return dialog;
   }

   /**
    * Checks in order: storage mounted, a list, a valid row, not a live stream, and a telephony
    * device for ringtones; each failure shows a toast. The work then goes to SetRingtoneService
    * with the item, the list folder and the RingtoneManager type.
    */
   private void setSound(final int index, final int type) {
      if (!isStorageMounted()) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem currentItem = null;
      if (playlist.isValidIndex(index)) {
         currentItem = playlist.getItem(index);
      }
      if (currentItem == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      if (currentItem.kind.isLive()) {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
               getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }
      boolean isPhone = isPhoneDevice();
      if (!isPhone) {
         switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
         }
      }
      // Proceed with setting the ringtone
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_ITEM", currentItem);
      intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
   }

   /**
    * Accepts only the three RingtoneManager types used here; any other value throws.
    */
   private String getSoundTypeName(int type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   private static boolean isStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * A device with no telephony manager is treated as a phone; otherwise any phone type other than
    * NONE counts.
    */
   private boolean isPhoneDevice() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager== null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)", followed by " " and the
    * URL when shouldShowUrl is true. With no title, the URL alone is used. A non-empty result is
    * wrapped in the listening_to string; an empty one is left to the caller's fallback.
    */
   private String describeItem(AudioItem item) {
      String description = "";

      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum;
            boolean hasArtist;
            boolean hasYear;
            if (album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }
            if (artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }
            if (year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }
            // Parts join in the order album, artist, year. Example: artist "B" and year "2001"
            // with no album gives "Song (B, 2001)".
            if (hasAlbum || hasArtist || hasYear) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) {
                     title += ", " + artist;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasArtist) {
                  title += artist;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            description = title;
            boolean hasDescription;
            if (description != null && description.length() > 0) {
               hasDescription = true;
            } else {
               hasDescription = false;
            }
            // showsUrl decides whether the URL is appended after a space.
            boolean showUrl = item.showsUrl();
            if (showUrl) {
               if (hasDescription) {
                  description += " ";
               }
               description += item.url;
            }
         } else {
            String url = item.url;
            if (url != null && url.length() > 0) {
               description = item.url;
            }
         }
      }

      return description.length() > 0 ? getString(R.string.listening_to, description) : description;
   }

   /**
    * Each run flips the current time label between visible and invisible; resetBlink stops it and
    * leaves the label visible.
    */
   private BlinkController blinker = new BlinkController(new Runnable() {
      public void run() {
         if (Audio624716.this.timeCurrentView != null) {
            if (blinkOn) {
               Audio624716.this.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               Audio624716.this.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });
   private boolean blinkOn = false;
   /**
    * Created with the activity, so posted runnables run on the thread that built it, the main
    * thread for an activity.
    */
   private final Handler handler = new Handler();
   /**
    * On connect the service reference comes from the binder and the UI is refreshed. An empty
    * service gets this list; a service already on an isSameAs list lends its instance to the
    * activity and adapter. Any launch track is then played.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder binder) {
         AudioBinder audioBinder = (AudioBinder)binder;
         audioService = (AudioService)audioBinder.serviceReference.get();
         serviceBound = true;

         updatePlaybackUi();

         if (audioService != null && isPlaylistPlaying()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getCurrentPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.trackIndex = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(serviceList)) {
               Audio624716.this.playlist = serviceList;

               audioService.trackIndex = 0;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(serviceList);
               }
            }

            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }

         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         updateShuffleIndicator(shuffleMode);

         Playlist.RepeatMode repeatMode = getRepeatMode();
         updateRepeatIndicator(repeatMode);
      }

      // Only the bound flag is cleared; audioService keeps its last reference until the next
      // connection or onDestroy.
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   /**
    * On connect the cache file is set, loadAndMergeDelete is called with this activity's own cache
    * file name, and a CacheSyncTask is started.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder binder) {
         AudioBinder audioBinder = (AudioBinder)binder;
         cacheService = (AudioCacheService)audioBinder.serviceReference.get();
         cacheBound = true;
         metadataLoader = cacheService;
         cacheService.setCacheFile("audio_cache.dat");
         cacheService.loadAndMergeDelete("Audio624716_cache.dat");
         loadTask = new CacheSyncTask();
         loadTask.activity = Audio624716.this;
         loadTask.execute();
      }

      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         metadataLoader = null;
      }
   };
   /**
    * Reposts itself every second; it stops once the service is missing, seekBar is null, or
    * isPlaying is false.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if (audioService == null) return;

         if (seekBar != null) {
            final int position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            } else {
               seekBar.setProgress(position);
               setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };
   /**
    * Empty or null messages are ignored.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }
   private void setTotalTime(String time) {
      if (timeTotalView == null) {
         timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }
      if (timeTotalView != null) {
         timeTotalView.setText(time);
      }
   }
   private void setCurrentTime(String time) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(time);
      }
   }
   /**
    * The text is stored even when the view is missing, so it can still be saved and restored.
    */
   private void setStatusText(String statusText) {
      this.statusText = statusText;
      if (titleView == null) {
         titleView = (TextView)Audio624716.this.findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(statusText);
      }
   }
   /**
    * SHUFFLE changes only the tint, to activeColor; SEQUENTIAL and other values reset the icon and
    * use inactiveColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
      ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         switch (shuffle) {
            case SEQUENTIAL:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * OFF shows the repeat icon in inactiveColor; ONE_TRACK uses the repeat-one icon and ALL_TRACKS
    * the repeat icon, both ending tinted activeColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (repeat) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int themePrimaryColor = ThemeHelper.getThemeColor(this, R.attr.colorPrimary);
               imageView.setColorFilter(themePrimaryColor);
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * Stops blinking only once the time label has been found, and leaves it visible.
    */
   private void resetBlink() {
      if (blinker != null && timeCurrentView != null) {
         blinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }
   /**
    * Hands list to the service after carrying over the service's current track. Both callers
    * assign list to playlist first, so the two names refer to one object here.
    */
   private void syncPlaylist(Playlist list) {
      if (audioService != null && list != null) {
         Playlist serviceList = audioService.getCurrentPlaylist();
         if (serviceList != null) {
            Playlist.reset();

            // When the service's list is not equivalent, list is adopted only if it isSameAs the
            // service's; otherwise the method returns without handing it over.
            if (!serviceList.isEquivalent(playlist)) {
               if (!serviceList.isSameAs(list)) {
                  return;
               }

               // The service's index is trusted only if it points at the service's current item;
               // otherwise that item is found in list by item, then by URL. Example: service on
               // row 2 with URL X, and list has X at row 5, so list's index becomes 5.
               int serviceIndex = serviceList.getCurrentIndex();
               if (serviceIndex == -1
                     || !AudioItem.sameTrack(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                  serviceIndex = -1;
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null) {
                     serviceIndex = list.indexOf(serviceItem);
                     if (serviceIndex == -1) {
                        serviceIndex = list.indexOf(serviceItem.url);
                     }
                  }
               }

               if (list.isValidIndex(serviceIndex)) {
                  list.setCurrentIndex(serviceIndex);
               }
            }
            // The service's playback state is copied onto the list.
            list.playerState = audioService.getState();
         }

         audioService.setPlaylist(list);
         audioService.trackIndex = 0;
      }
   }
   private boolean isCacheFileReady(String cacheKey) {
      boolean ready = false;
      if (cacheService != null && cacheKey != null && cacheKey.length() > 0) {
         File cacheFile = new File(cacheService.getItemPath(cacheKey));
         ready = cacheFile.exists();
      }
      return ready;
   }
}
