/*
 * Lists an audio playlist with player controls, playing through a bound AudioService and caching
 * through a bound AudioCacheService. The playlist comes straight from resource arrays or, when
 * those are expandable, from Audio625208_PlaylistManager, which returns it through a static holder
 * and local broadcasts. onStart binds both services and registers three local receivers. onStop
 * saves the playlist and undoes the rest, and while started, service broadcasts drive the
 * controls. Row context menus offer track info, ringtone setting behind permission prompts,
 * sharing, caching and playback, and shuffle and repeat persist in shared preferences.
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
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the PlaylistAdapter's row click and
 * context menu listener. The adapter passes row positions, which are used directly as indexes into
 * playlist.
 */
public class Audio625208
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.RowContextMenuListener {
	/**
	 * Shuffle and repeat modes are stored in this named preferences file through getPrefs. The
	 * list scroll position lives in the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.garnerix.djpongpongremix" + ".AudioActivity";
	private static final String PLAYLIST_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_PREF = "REPEAT_MODE";
	
	private static boolean controlsEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playbackConnection and kept after onStop unbinds. It is only dropped
	 * in onDestroy, so callers still test it for null.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. While it is null, the download and delete menu actions
	 * fall back to explicit service intents.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * True when the track resources describe a playlist that the manager service must expand. It
	 * picks the load, save and refresh paths and survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshAdapter and onServiceConnected start track 0 once both the playlist and
	 * the service are present, then clear it.
	 */
	private boolean autoPlayPending;
	int accentColor = -1;
	// Content view of the track info dialog
	private View trackInfoView;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track info dialog should show. It is saved with the instance and cleared by
	 * the dialog's OK button or by cancel.
	 */
	boolean showingTrackInfo;
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress that was made before the options menu existed.
	 * onCreateOptionsMenu honours it once refreshItem is found.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
	 */
	private boolean refreshNeeded;
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Toast toast = null;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Vertical scroll of the info dialog's scroll view, saved while the dialog shows and reapplied
	 * in onPrepareDialog. Newly arrived info resets it to 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Texts of the track info dialog, written by fillTrackInfo, TrackInfoCallbackHandler or
	 * ShowDialogRunnable and read in onPrepareDialog. A null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata lookup, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched. It is saved as GettingTrackInfo, and a restored non-null
	 * value makes onCreate treat the start as a restore.
	 */
	AudioItem pendingItem;
	private boolean blinkOn = false;
	/**
	 * serviceBinding is set once a bind is requested, and serviceBound once the bind connects.
	 * onStart binds only when both are false, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * Held so that onStop can cancel the cache check started when the cache service connects.
	 */
	private Audio625208.CacheSyncTask cacheSyncTask;
	
	/**
	 * Row to play once the playlist and the service are both ready, taken from the launching
	 * intent's AutoPlayTrack extra. -1 means none, and the value is reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	
	/**
	 * Action and row index carried across the permission dialogs and the write-settings screen: 1
	 * is ringtone, 2 notification and 3 alarm, as in the context menu groups. -1 means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingExtra = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Created with the activity on the main thread, so runnables posted to it update dialogs on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Points at the cache service while it is connected and is null otherwise.
	 */
	private MetadataLoader metadataLoader;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Looked up again on each syncPlayerState call and nulled in onStop, which also ends the
	 * seekUpdater chain.
	 */
	private SeekBar seekBar;
	
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio625208_activity_title);
	}
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected void onUserLeaveHint() {}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes
		);
	}
	
	/**
	 * Inflates the control bar, wires the buttons and the list, restores dialog and refresh state,
	 * and then either builds the playlist at once or asks the manager service to load it. Playback
	 * state arrives later, once onStart binds the service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		boolean restore;
		
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio625208_activity_title);
		
		// setInflatedId(NO_ID) leaves the inflated root with the id from its own layout file. A
		// null inflate result hides the stub.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			View view = stub.inflate();
			if (view == null) { stub.setVisibility(View.GONE); }
		}
		
		// A cached button is reused. showPlaying uses the same lookup, so either method can run
		// first.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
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
		// The layout must contain this RecyclerView, because many methods later call
		// recycler.getAdapter() without a null check.
		this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(layoutManager);
		
		// -1 marks an unset accent color, which is resolved once from the theme.
		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getAccentColor(this);
		}
		
		// restore becomes true when the info dialog was showing or a lookup was under way, and
		// only then is a zero max age passed to loadPlaylist.
		if (savedInstanceState != null) {
			restore = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restore;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restore = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0
			);
			
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			
			this.startProgressPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady"
			);
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restore = false;
		}
		
		intent = this.getIntent();
		if (intent != null) {
			// -1 when the extra is absent. refreshAdapter or onServiceConnected consume the value.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.autoPlayPending = false;
		// While the manager is idle, the playlist is started here. While it is already loading,
		// this instance only waits for the result broadcast, which PlaylistManagerReceiver handles
		// once onStart registers it.
		if (!Audio625208_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio625208_track_types, R.array.Audio625208_track_files
			);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// A restored instance passes a max age of 0; a fresh start accepts a saved
				// playlist up to one day old.
				this.loadPlaylist(restore ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with modes from the preferences, and is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio625208/playlist_2";
				expander = expander.setResources(this, R.array.Audio625208_track_files, R.array.Audio625208_track_titles, R.array.Audio625208_track_descriptions, R.array.Audio625208_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshAdapter();
			}
		} else {
			// On a restore, the expandable and refresh flags already came from the saved state, so
			// they are recomputed only for a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio625208_track_types, R.array.Audio625208_track_files
				);
				this.refreshNeeded = this.playlistExpandable;
			}
			
			// A running expansion shows progress now, or defers it through startProgressPending
			// until the menu exists.
			boolean expanding = Audio625208_PlaylistManager.isExpanding(this);
			if (expanding) {
				this.showRefresh();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, layout);
		
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		
		// -1 asks applyToolbarTheme to read its colors from the toolbar theme.
		// onToolbarSwatchReady repeats this later with the swatch's title color.
		this.applyToolbarTheme(-1);
	}
	
	/**
	 * Picks primaryColor from defaultColor, or from the toolbar_theme style when defaultColor is
	 * -1, and derives secondaryColor as that style's tint of it. If the style resolves to 0,
	 * primaryColor keeps its previous value and secondaryColor equals it. Transport buttons and
	 * time texts take primaryColor. The shuffle and repeat indicators take secondaryColor until an
	 * active mode switches them to primaryColor.
	 */
	private void applyToolbarTheme(int defaultColor) {
		int styleId;
		
		if (defaultColor == -1) {
			styleId = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				this.primaryColor = ThemeHelper.getPrimaryColor(ThemeHelper.createTheme(this, styleId));
			}
		} else {
			this.primaryColor = defaultColor;
		}
		
		this.secondaryColor = this.primaryColor;
		styleId = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			this.secondaryColor = ThemeHelper.getTintedColor(ThemeHelper.createTheme(this, styleId), this.primaryColor);
		}
		
		// Tint the player controls with the toolbar's text colors.
		ImageView imageView;
		TextView textView;
		
		imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		
		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		
		imageView = (ImageView)this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}
	
	/**
	 * A toolbarColor of -1 leaves the control bar background unchanged. titleColor is passed
	 * through, so a -1 there falls back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		if(toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout ll = (LinearLayout)this.findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
		
		this.applyToolbarTheme(titleColor);
	}
	
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Binds both services and registers the three local receivers, each step only if it has not
	 * been done already, and onStop undoes each step. The final syncPlayerState shows the idle
	 * state while no service is connected, and onServiceConnected syncs again once the service
	 * arrives.
	 */
	@Override
	public void onStart() {
		IntentFilter filter;
		
		super.onStart();
		
		this.playerType = PodcastPreferences.load(this);
		
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// The START action with player type 0 is delivered through bindService, and
			// BIND_AUTO_CREATE creates the service if needed.
			Intent intent = new Intent(
					"com.garnerix.djpongpongremix.audio.action.START",
					null, this, AudioService.class
			);
			intent.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// A receiver field is non-null exactly while that receiver is registered, so these checks
		// prevent double registration.
		if (this.audioReceiver == null) {
			filter = new IntentFilter("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED");
			filter.addAction("com.garnerix.djpongpongremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garnerix.djpongpongremix.broadcast.POSITION_CHANGED");
			filter.addAction("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED");
			filter.addAction("com.garnerix.djpongpongremix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		
		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garnerix.djpongpongremix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		
		if (this.playlistReceiver == null) {
			filter = new IntentFilter("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		
		this.syncPlayerState();
	}
	
	/**
	 * Only expandable playlists are refreshed on return. EXPANDED status re-runs the expansion,
	 * SAVED reloads the file if it is under a day old, and any other status leaves the list as it
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio625208_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				//------------------------------------------------------------------------------------------------
				// expire after a day
				//------------------------------------------------------------------------------------------------
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	
	/**
	 * Saves the scroll position and track state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		this.saveListState();
		this.retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, layout);
	}
	
	/**
	 * Saves an expandable playlist unless the manager is busy. It also cancels the cache check,
	 * unbinds, unregisters the receivers and drops cached views, so the next start looks them up
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (this.playlistExpandable) {
			if (!Audio625208_PlaylistManager.isBusy(this)) {
				this.savePlaylist();
			}
		}
		
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// Unbinding, also of a bind still pending, clears both flags so the next onStart binds again.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// Nulling seekBar also stops seekUpdater at its next tick, and setTrackTitle looks
		// titleView up anew.
		this.titleView = null;
		this.seekBar = null;
		
		this.stopRefresh();
	}
	
	/**
	 * Cancels an unfinished info lookup and drops the pending item and the service reference
	 * before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		
		this.audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys here mirror the reads in onCreate. TrackInfoScrollY is written only while the
	 * dialog shows, so otherwise the restore reads its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the manager to read the saved playlist file, passing the max age in milliseconds. The
	 * manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * refreshPlaylist.
	 */
	private void loadPlaylist(long expiration) {
		Intent serviceIntent = new Intent(
				"com.garnerix.djpongpongremix.Audio625208.PlaylistManager.action.LOAD", null,
				this, Audio625208_PlaylistManager.class
		);
		serviceIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME", "Audio625208_playlist.json");
		serviceIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		
		this.startService(serviceIntent);
	}
	
	/**
	 * Sends SAVE for the same file that the loads read.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.garnerix.djpongpongremix.Audio625208.PlaylistManager.action.SAVE", null,
				this, Audio625208_PlaylistManager.class
		);
		serviceIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME", "Audio625208_playlist.json");
		// The manager service saves the playlist handed over here.
		Audio625208_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(serviceIntent);
	}
	
	/**
	 * Starts a fresh expansion. A playlist carrying only the path, modes and owner, built without
	 * setResources, is placed in the manager's holder. The EXPAND intent carries the four resource
	 * ids and asks for a save afterwards. The result returns as PLAYLIST_EXPANDED, whose handler
	 * stops the progress shown here.
	 */
	private void refreshPlaylist() {
		Intent serviceIntent = new Intent(
				"com.garnerix.djpongpongremix.Audio625208.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio625208_PlaylistManager.class
		);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio625208/playlist_2";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		
		Audio625208_PlaylistManager.setLoadedPlaylist(expander.build());
		
		serviceIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625208_track_files);
		serviceIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625208_track_titles);
		serviceIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625208_track_descriptions);
		serviceIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625208_track_types);
		serviceIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME", "Audio625208_playlist.json");
		serviceIntent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		this.startService(serviceIntent);
		
		this.showRefresh();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as its row and context menu listener,
	 * or swaps in the current playlist, then scrolls to the saved row. With both playlist and
	 * service present, it makes one auto-play attempt: autoPlayTrack, or else track 0 when
	 * autoPlayPending is set, but only if the service is stopped or paused on another playlist.
	 * Example: AutoPlayTrack 3 while the service plays this playlist starts nothing, yet
	 * autoPlayTrack still becomes -1.
	 */
	private void refreshAdapter() {
		if (this.recycler == null) return;
		
		if (this.recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this,
					this.playlist, R.layout.audio_list_row_audio625208
			);
			this.recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		
		this.restoreListPosition();
		
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isSame = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
				if (this.audioService.getState() == AudioService.PlaybackState.Stopped || (this.audioService.isPaused() && !isSame)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				boolean isSame = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
				if (this.audioService.getState() == AudioService.PlaybackState.Stopped || (this.audioService.isPaused() && !isSame)) {
					this.playTrack(0);
				}
			} else {
				return;
			}
			this.autoPlayPending = false;
		}
	}
	
	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index < 0) return;
		this.playTrack(index);
		
		getEventName();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * index is an adapter position and must match the playlist's indexes. Nothing happens without
	 * an adapter item or a bound service. The service gets this playlist, then a PLAY start with
	 * TRACK_INDEX. A started service is not destroyed by the unbind in onStop. Without a live
	 * connection it also binds with the same intent; otherwise the controls sync at once.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.trackIndex = 0;
				this.audioService.setAutoPlay(false);
				
				Intent intent = new Intent(
						this.audioService.playAction(),
						null, this, this.audioService.getClass()
				);
				intent.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", index);
				this.startService(intent);
				// Forces setTrackTitle to look the title view up again.
				this.titleView = null;
				if (!this.serviceBound) {
					this.serviceBinding = true;
					this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.syncPlayerState();
				}
			}
		}
	}
	
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the activity's playlist and the indicator. It then stores
	 * the enum name with a synchronous commit, so getRepeatMode reads it back immediately. A null
	 * or empty toastString shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = this.getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_PREF, repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastString != null && toastString.length() > 0) {
			this.showToast(toastString);
		}
	}
	
	/**
	 * Each switch to SHUFFLE reshuffles the activity's playlist, and the service's current
	 * playlist gets the same mode. The stored name is what getShuffleMode returns from then on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		
		Playlist playlist = this.audioService != null ? this.audioService.getCurrentPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean differentPlaylist = this.playlist != null ? !playlist.sameEntries(this.playlist) : true;
				// The service's playlist is only shuffled on its own when it differs from ours.
				if (differentPlaylist) {
					playlist.shuffle();
				}
			}
		}
		
		this.updateShuffleIndicator(shuffleMode);
		
		SharedPreferences settings = this.getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_PREF, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastString != null && toastString.length() > 0) {
			this.showToast(toastString);
		}
	}
	
	/**
	 * The preference wins. loadRepeatPref returns null only when getPrefs does, and a missing key
	 * already yields OFF, so the playlist and service fallbacks apply only when there is no
	 * preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadRepeatPref();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default for a missing key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.loadShufflePref();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * The stored text must be a RepeatMode name, as setRepeatMode writes it; valueOf throws
	 * IllegalArgumentException on anything else.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode repeatMode;
		
		SharedPreferences settings = this.getPrefs();
		repeatMode = settings != null ?
				Playlist.RepeatMode.valueOf(
						settings.getString(REPEAT_PREF, Playlist.RepeatMode.OFF.name())
				) : null;
		
		return repeatMode;
	}
	
	/**
	 * The stored text must be a ShuffleMode name; valueOf throws on anything else.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode shuffleMode;
		
		SharedPreferences settings = this.getPrefs();
		shuffleMode = settings != null ?
				Playlist.ShuffleMode.valueOf(
						settings.getString(PLAYLIST_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())
				) : null;
		
		return shuffleMode;
	}
	
	/**
	 * Reads listIndex from the activity's own preferences, 0 when it was never saved, and jumps
	 * there without animation.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		
		if (settings != null) {
			int position = settings.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). It also
	 * stores the playlist's player state and current index, all with a synchronous commit.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
			
			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Share is forced into the toolbar as an action, or removed when shareMenuEnabled is false.
	 * The refresh item is kept only while refreshNeeded holds, and its reference lets showRefresh
	 * and stopRefresh expand or collapse its action view. Progress deferred by showRefresh starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (this.shareMenuEnabled) {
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
		
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				this.showRefresh();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries that match the current modes. Any shuffle mode other than
	 * SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode playlistMode = this.getShuffleMode();
				
				item = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				
				switch (repeatMode) {
					case OFF:
					default:
						id = R.id.repeat_mode_off; break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all; break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single; break;
				}
				
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returns handled or the superclass result. The shuffle cases leave handled false, so the
	 * superclass also sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.refresh: {
				// Saving the scroll first lets refreshAdapter restore it when the expanded list
				// arrives.
				this.saveListState();
				this.refreshPlaylist();
				
				getEventName();
				this.getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Repeat choices are applied only while a playlist exists; otherwise the item also
			// goes on to the superclass.
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(
						this,
						R.string.no_current_track, Toast.LENGTH_LONG
				).show();
				
				handled = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(
							new Intent(
									this.audioService.stopAction(),
									null, this, this.audioService.getClass()
							)
					);
				}
				
				handled = true;
				break;
			}
			// Share text comes, in order, from the service's track title and shown URL, from the
			// activity's current item through getShareText, or from the app's share label. A title
			// equal to no_track is skipped. Example: a title Foo with its URL shown gives the
			// listening-to text for Foo, then a space and the URL.
			case R.id.share: {
				String shareText = "";
				
				if (this.audioService != null && this.audioService.hasTrack()) {
					String text = this.audioService.getTrackTitle();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						shareText = getString(
								R.string.listening_to, text
						);
					}
					
					AudioItem playbackItem = this.audioService.getCurrentItem();
					if (playbackItem != null && playbackItem.showsUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playbackItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.getShareText(this.playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0) {
					shareText = getString(
							R.string.listening_to,
							AppUtils.getShareLabel(Audio625208.this, this.accentColor)
					);
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(shareIntent);
				
				handled = true;
				break;
			}
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when the service is connected and plays this activity's playlist. Most UI updates
	 * and all service broadcasts are gated on it.
	 */
	private boolean isCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
	}
	
	/**
	 * Each entry's group id names the action and its item id carries the row position, and
	 * onContextItemSelected reads both back. Nothing is added for an invalid position. A null item
	 * gets only the generic header and the enabled ringtone, notification, alarm and share
	 * entries.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info dialog.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone needs telephony, as judged by isPhone; notification and alarm sounds do
			// not.
			if (this.ringtoneEnabled && this.isPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Cache entries for a remote file, by its cache state: 19 delete the kept file, 13
			// cancel its download, else 11 download and play, 12 download. Then 14 stream or 15
			// play, or for the track being played 16 pause, 17 stop and 18 rewind to the start.
			if (item != null) {
				CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.url) : CacheItem.empty();
				if (this.audioCacheService != null && item.isRemote() && !item.kind.isLive()) {
					if (cacheItem.pinned) {
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
					} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				// current means that this playlist is the service's, the row is playable, and the
				// service is playing or paused. Example: a remote, non-live, unpinned row that is
				// not being played gets download and play, download, and stream.
				boolean current = this.isCurrentPlaylist() && this.playlist.isPlayableIndex(position) && (this.audioService.isPlaying() || this.audioService.isPaused());
				if (current && this.audioService.isPlaying()) {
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
	 * Dispatches on the group id set in populateContextMenu, with the item id used as the row
	 * index. An item id of -1 goes straight to the superclass. Handled groups return true even
	 * when a check makes them do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		AudioItem audioItem;
		PendingIntent pi;
		
		int id = item.getGroupId();
		switch (id) {
			// Remembers the row and opens the progress dialog; onPrepareDialog for that dialog
			// starts the lookup.
			case 6: {
				if (this.playlist == null) break;
				
				audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
				break;
			}
			// Ringtone, notification and alarm pass two gates in turn: the write-settings grant,
			// then storage permission. requestStoragePermission applies the sound once both hold.
			case 1: {
				if (!this.ringtoneEnabled) break;
				if (!this.canWriteSettings()) {
					this.requestWriteSettingsPermission(1, index);
					break;
				}
				this.requestStoragePermission(1, index);
				break;
			}
			case 2: {
				if (!this.notificationEnabled) break;
				if (!this.canWriteSettings()) {
					this.requestWriteSettingsPermission(2, index);
					break;
				}
				this.requestStoragePermission(2, index);
				break;
			}
			case 3: {
				if (!this.alarmEnabled) break;
				if (!this.canWriteSettings()) {
					this.requestWriteSettingsPermission(3, index);
					break;
				}
				this.requestStoragePermission(3, index);
				break;
			}
			case 4: {
				if (!this.shareEnabled) break;
				
				Intent shareIntent = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						String shareText = this.getShareText(audioItem);
						
						if (shareText.length() == 0) {
							shareText = getString(
									R.string.listening_to,
									AppUtils.getShareLabel(Audio625208.this, this.accentColor)
							);
						}
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
						).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist, Toast.LENGTH_LONG
					).show();
				}
				
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
				break;
			}
			// Download and play builds a PLAY intent for AudioService. It carries the index,
			// player type, playlist id, manager prefix and title, plus a pending intent that
			// reloads the saved playlist. The PLAY intent is wrapped in a PendingIntent and handed
			// to the download.
			case 11: {
				if (this.playlist == null) break;
				
				audioItem = this.playlist.getItem(index);
				if (audioItem == null || !audioItem.isRemote() || audioItem.kind.isLive()) break;
				
				// Request codes come from IdGenerator.nextId(). PendingIntents with different
				// request codes stay distinct, while flags of 0 would return an existing match
				// unchanged.
				int requestCode = IdGenerator.nextId();
				
				Playlist playlist = this.playlist;
				String title = audioItem.title;
				Intent intent;
				intent = new Intent(
						"com.garnerix.djpongpongremix.audio.action.PLAY",
						null, this, AudioService.class
				);
				intent.putExtra(
						"com.garnerix.djpongpongremix.extra.TRACK_INDEX", index
				);
				intent.putExtra(
						"com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0
				);
				if (playlist != null) {
					intent.putExtra(
							"com.garnerix.djpongpongremix.extra.PLAYLIST_ID", playlist.id
					);
				}
				intent.putExtra(
						"com.garnerix.djpongpongremix.extra.PLAYLIST_MANAGER_PREFIX", Audio625208_PlaylistManager.getActionPrefix()
				);
				
				if (title != null && !title.isEmpty()) {
					intent.putExtra(
							"com.garnerix.djpongpongremix.extra.TITLE", title
					);
				}
				Intent serviceIntent = Audio625208_PlaylistManager.createLoadIntent(
						this, "Audio625208_playlist.json"
				);
				PendingIntent loadPI = PendingIntent.getService(
						this, IdGenerator.nextId(), serviceIntent, 0
				);
				intent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_LOAD_INTENT", loadPI);
				
				pi = PendingIntent.getService(
						this, requestCode, intent, 0
				);
				if (pi != null) {
					// Download the item, then play it through the pending intent.
					if (this.audioCacheService != null) {
						this.audioCacheService.enqueueDownload(
								audioItem.url,
								false, true, pi
						);
					} else {
						Intent cacheIntent = new Intent(
								"com.garnerix.djpongpongremix.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class
						);
						cacheIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI", audioItem.url);
						cacheIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY_INTENT", pi);
						this.startService(cacheIntent);
					}
					
					getEventName();
					this.getActivityTitleForAnalytics();
				} else {
					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG
					).show();
				}
				break;
			}
			// Download only, with no autoplay intent; live or non-remote items are skipped.
			case 12: {
				if (this.playlist == null) break;
				
				audioItem = this.playlist.getItem(index);
				if (audioItem == null || !audioItem.isRemote() || audioItem.kind.isLive()) break;
				
				if (this.audioCacheService != null) {
					this.audioCacheService.requestDownload(audioItem.url);
				} else {
					Intent cacheIntent = new Intent(
							"com.garnerix.djpongpongremix.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class
					);
					cacheIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI", audioItem.url);
					cacheIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY", false);
					this.startService(cacheIntent);
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (this.playlist == null || this.audioCacheService == null) break;
				
				audioItem = this.playlist.getItem(index);
				if (audioItem == null) break;
				
				this.audioCacheService.cancelDownload(audioItem.url);
				
				break;
			}
			// Stream and play take the same path; the cache state decided only the label.
			case 14: {
				this.playTrack(index);
				
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				this.playTrack(index);
				
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when this row belongs to the playlist the service is playing
			// and is playable.
			case 16: {
				if (this.audioService == null || this.playlist == null ||
						!this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) ||
						!this.playlist.isPlayableIndex(index)) break;
				
				this.audioService.trackIndex = 0;
				this.audioService.setAutoPlay(false);
				
				this.startService(
						new Intent(
								this.audioService.pauseAction(),
								null, this, this.audioService.getClass()
						)
				);
				break;
			}
			case 17: {
				if (this.audioService == null || this.playlist == null ||
						!this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) ||
						!this.playlist.isPlayableIndex(index)) break;
				
				this.audioService.trackIndex = 0;
				this.audioService.setAutoPlay(false);
				
				this.startService(
						new Intent(
								this.audioService.stopAction(),
								null, this, this.audioService.getClass()
						)
				);
				
				break;
			}
			// Rewind seeks the service to 0 when this row belongs to the playing playlist, and
			// also zeroes the stored progress. For other rows it only zeroes the stored progress,
			// and only with a bound cache service. The list is redrawn so the row's progress
			// updates.
			case 18: {
				if (this.audioService == null || this.playlist == null) break;
				
				boolean updated = false;
				
				if (this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) &&
						this.playlist.isPlayableIndex(index)) {
					this.audioService.trackIndex = 0;
					this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUrl(index), 0);
					}
					
					updated = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setItemProgress(this.playlist.getUrl(index), 0);
					
					updated = true;
				}
				
				if (updated) {
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				
				break;
			}
			// Deletes the kept file through the bound service, or through a DELETE intent when the
			// service is unbound.
			case 19: {
				if (this.playlist == null) break;
				
				audioItem = this.playlist.getItem(index);
				if (audioItem == null) break;
				
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(audioItem.url);
				} else {
					Intent cacheIntent = new Intent(
							"com.garnerix.djpongpongremix.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class
					);
					cacheIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI", audioItem.url);
					this.startService(cacheIntent);
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}
	
	/**
	 * Stores the action and row first, because a permission request answers later in
	 * onRequestPermissionsResult. Without the grant, it shows the rationale dialog when the
	 * platform asks for one, or else requests directly with the action code as the request code.
	 * With the grant, it applies the sound at once and clears the pending state.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingExtra = index;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The request uses the stored code, which the dialog's other
									// paths reset to -1.
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Audio625208.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode
										);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingExtra = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingExtra = -1;
							}
						}
				);
				
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			
			return;
		}
		
		// Permission is already granted: codes 1, 2 and 3 map to the ringtone, notification and
		// alarm sound types.
		switch (requestCode) {
			case 1: {
				this.applyRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
			}
			case 2: {
				this.applyRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
			}
			case 3: {
				this.applyRingtone(index, RingtoneManager.TYPE_ALARM); break;
			}
			default: break;
		}
		
		this.pendingRequestCode = -1;
		this.pendingExtra = -1;
	}
	
	/**
	 * One listener serves both buttons and tells them apart by which. Cancelling the dialog goes
	 * to cancelListener instead.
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
	 * Codes 1 to 3 apply the sound only if the first result is a grant, and an empty result array
	 * counts as denied. The pending action is cleared after any result, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.applyRingtone(
							this.pendingExtra,
							RingtoneManager.TYPE_RINGTONE
					);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.applyRingtone(
							this.pendingExtra,
							RingtoneManager.TYPE_NOTIFICATION
					);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.applyRingtone(
							this.pendingExtra,
							RingtoneManager.TYPE_ALARM
					);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults
				);
				break;
			}
		}
		
		this.pendingRequestCode = -1;
		this.pendingExtra = -1;
	}
	
	/**
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes from there. The other buttons and cancel drop the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingExtra = index;
		
		this.showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.garnerix.djpongpongremix"));
								Audio625208.this.startActivityForResult(intent, 50);
								
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingExtra = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingExtra = -1;
					}
				}
		);
	}
	
	/**
	 * Request 50 returns from the write-settings screen. It continues to the storage permission
	 * step only if the grant now holds and an action is still pending; otherwise the pending
	 * action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (this.canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingExtra != -1) {
						requestStoragePermission(
								pendingRequestCode,
								pendingExtra
						);
					}
				} else {
					this.pendingRequestCode = -1;
					this.pendingExtra = -1;
				}
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Before Android 6.0, writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Ends the online lookup and posts the UI work to the main-thread handler, so dialog changes
	 * run on that thread whichever thread calls this. The posted work removes the progress dialog,
	 * fills the texts, resets the scroll and shows the info dialog.
	 */
	private void onTrackInfoReady(final AudioItem item, final StationInfo info) {
		this.infoTask = null;
		this.pendingItem = null;
		
		if (this.handler != null) {
			this.handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							
							Audio625208.this.fillTrackInfo(item, info);
							
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							
							Audio625208.this.isNewUrl(item.url);
						}
					}
			);
		}
	}
	
	/**
	 * With station info, the title gains two line breaks and the station description when that is
	 * non-empty. The status, listener, peak, maximum and bitrate lines are then joined into
	 * trackInfoShoutcast; without info, that text is empty. Artist, album and year are always
	 * emptied, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, StationInfo info) {
		// This compares references, so only an object identical to the one StationInfo.empty()
		// returns counts as having no info.
		if (info != null && info != StationInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (info.getDescription().length() > 0) {
				trackInfoTitle =
						item.title +
								newLine +
								newLine +
								info.getDescription();
			} else {
				trackInfoTitle = item.title;
			}
			
			String statusString = this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listenerString = this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peakListenerString = this.getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maxString = this.getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrateString = this.getString(R.string.metadata_bitrate, info.bitrate);
			
			trackInfoShoutcast =
					statusString + newLine +
							listenerString + newLine +
							peakListenerString + newLine +
							maxString + newLine +
							bitrateString;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Stream URL whose online lookup failed. volatile makes a write from another thread visible to
	 * the main thread, and the value survives recreation under LastBad7Html.
	 */
	volatile String lastBadUrl;
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(this.lastBadUrl);
	}
	
	/**
	 * Dialog 3 is the indeterminate progress dialog and dialog 2 is the track info dialog.
	 * onPrepareDialog fills in or starts work for each of them every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				
				// When a lookup is running, cancelling also cancels the lookup and removes the
				// dialog, so the next showDialog(3) builds a fresh one.
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									
									removeDialog(3);
								}
							}
						}
				);
				
				return dialog;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				this.trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null
				);
				
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
						.create();
			}
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * A null or empty title becomes the track_has_no_title text.
	 */
	private String buildTitleText(String trackTitle) {
		if (trackTitle != null && trackTitle.length() > 0) {
			return trackTitle;
		}
		
		return getString(R.string.track_has_no_title);
	}
	
	/**
	 * For dialog 2, copies the stored texts into trackInfoView, showing each section's heading,
	 * divider and text only when its text is non-empty. For dialog 3, starts the lookup that fits
	 * pendingItem: asset metadata, HTTP metadata, or online station stats for live items.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		boolean empty;
		
		switch (id) {
			case 2: {
				// Skipped when the dialog was dismissed or its view was never inflated.
				if (!this.showingTrackInfo || this.trackInfoView == null) return;
				
				View view;
				TextView heading;
				
				heading = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (heading != null) {
					String text = this.buildTitleText(
							this.trackInfoTitle
					);
					if (text != null) {
						heading.setText(text);
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				
				empty = this.trackInfoArtist == null || this.trackInfoArtist.length() == 0;
				if (!empty) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				
				empty = this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0;
				if (!empty) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				
				empty = this.trackInfoYear == null || this.trackInfoYear.length() == 0;
				if (!empty) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				
				empty = this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0;
				if (!empty) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				view = this.trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				
				empty = this.trackInfoDescription == null || this.trackInfoDescription.length() == 0;
				
				// An empty description breaks out before the scroll is restored, so the dialog
				// then opens at the top.
				if (empty) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
					break;
				}
				
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(this.trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					
					final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// Posted so that the scroll is applied after the text has been laid out.
						scroll.post(
								new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								}
						);
					}
				}
				break;
			}
			case 3: {
				final AudioItem item = this.pendingItem;
				// With no pending item, a failure toast is shown instead.
				if (item == null) {
					if (this.handler != null) {
						this.handler.post(
								new UnableToGetTrackInfoRunnable(this)
						);
					}
					break;
				}
				
				// Non-live items are looked up by AssetMetadataTask for assets and by
				// HttpMetadataTask otherwise, and both report to TrackInfoCallbackHandler.
				if (!item.kind.isLive()) {
					this.pendingItem = item;
					TrackInfoCallbackHandler receiver = new TrackInfoCallbackHandler(this, item);
					
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(receiver);
						this.infoTask = task;
						
						try {
							String uri = item.url;
							// A dialog restored after a turn is prepared before the list is back; the
							// asset is then not found and the item's own details are shown.
							String folder = (this.playlist != null) ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// A missing asset throws IOException, which is handled below by
							// showing the item's own details.
							AssetFileDescriptor afd = this.getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{ afd });
						} catch (IOException e) {
							e.printStackTrace();
							
							this.infoTask = null;
							this.pendingItem = null;
							
							if (this.handler != null) {
								this.handler.post(
										new ShowDialogRunnable(this, item)
								);
							}
						}
					} else {
						HttpMetadataTask task = new HttpMetadataTask(receiver);
						this.infoTask = task;
						task.execute(new String[]{ item.url });
					}
				} else {
					// A null uri, or one equal to lastBadUrl, skips the online lookup and shows
					// the dialog with empty station info.
					if (this.isNewUrl(item.url)) {
						this.pendingItem = item;
						
						TrackInfoResultListener receiver = new TrackInfoResultListener(this, item);
						
						OnlineStatsTask task = new OnlineStatsTask(receiver);
						this.infoTask = task;
						task.execute(new String[]{ item.url });
					} else {
						this.onTrackInfoReady(item, StationInfo.empty());
					}
				}
				break;
			}
			default: break;
		}
	}
	
	/**
	 * Applies AudioService broadcasts to the controls, but only while this activity's playlist is
	 * the one the service plays. Broadcasts about another playlist are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isCurrentPlaylist()) return;
			
			if ("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState; valueOf throws on any other value,
				// and on a missing one.
				String value = intent.getStringExtra("com.garnerix.djpongpongremix.extra.STATE");
				intent.getIntExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlaybackState.valueOf(value)) {
					case Playing: {
						shouldSyncPlayer();
						Audio625208.this.syncPlayerState();
						Audio625208.this.showPlaying(true);
						Audio625208.this.stopBlinker();
						break;
					}
					// Stopped resets the seek bar and time, shows the play button, stops blinking
					// and clears a real title. A no_track title is left in place.
					case Stopped: {
						if (Audio625208.this.seekBar == null) {
							Audio625208.this.seekBar = (SeekBar)Audio625208.this.findViewById(R.id.seekbar);
						}
						if (Audio625208.this.seekBar != null) {
							Audio625208.this.seekBar.setProgress(0);
						}
						Audio625208.this.setCurrentTime("0:00");
						
						Audio625208.this.showPlaying(false);
						Audio625208.this.stopBlinker();
						
						if (Audio625208.this.statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Audio625208.this.setTrackTitle("");
						}
						break;
					}
					// Paused keeps the elapsed time blinking until the next state change.
					case Paused: {
						Audio625208.this.showPlaying(false);
						Audio625208.this.startBlinker();
						break;
					}
					case Preparing: {
						if (Audio625208.this.audioService != null) {
							Audio625208.this.setTrackTitle(Audio625208.this.audioService.getTrackTitle());
						}
						Audio625208.this.showPlaying(true);
						Audio625208.this.stopBlinker();
						if (Audio625208.this.seekBar != null) {
							Audio625208.this.seekBar.setProgress(0);
						}
						Audio625208.this.setCurrentTime("0:00");
						break;
					}
					default: break;
				}
				
				// Every state change redraws the rows, so each row's playing marker follows the
				// service.
				RecyclerView.Adapter adapter = Audio625208.this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garnerix.djpongpongremix.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while the seek bar is known. After onStop it is null
				// until syncPlayerState finds it again.
				if (Audio625208.this.seekBar != null) {
					int value = intent.getIntExtra("com.garnerix.djpongpongremix.extra.SEEK_POSITION", 0);
					Audio625208.this.seekBar.setProgress(value);
					Audio625208.this.setCurrentTime(
							TimeFormatter.format(value)
					);
				} else {
					shouldQueueUpdates();
				}
			} else if ("com.garnerix.djpongpongremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldUpdateTitle();
				String nowPlayingText = intent.getStringExtra("com.garnerix.djpongpongremix.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text that arrives while the service is
				// stopped blanks the title, unless the title currently reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio625208.this.getString(R.string.no_track);
				} else if (Audio625208.this.audioService != null &&
						Audio625208.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
						Audio625208.this.statusText != null &&
						!Audio625208.this.statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Audio625208.this.setTrackTitle(nowPlayingText);
			} else if ("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED".equals(action)) {
			
			} else if ("com.garnerix.djpongpongremix.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title.
				String value = intent.getStringExtra("com.garnerix.djpongpongremix.extra.ERROR_MESSAGE");
				if (value != null) {
					Audio625208.this.setTrackTitle(value);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
			} else if ("com.garnerix.djpongpongremix.SetRingtoneService.ERROR".equals(action)) {
			
			}
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row holds an
	 * item, the item is not live and, for ringtones only, that the device is a phone. The first
	 * failed check is shown as a toast. On success, SetRingtoneService gets the item, the playlist
	 * folder and the sound type. Example: on a device with no phone type, TYPE_RINGTONE fails with
	 * the wifi message while TYPE_ALARM is sent.
	 */
	private void applyRingtone(int index, int type) {
		String text;
		
		text = null;
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					if (!item.kind.isLive()) {
						if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(intent);
						} else {
							text = this.getString(R.string.unable_to_set_ringtone_on_wifi);
						}
					} else {
						String typeString = getTypeName(type);
						text = this.getString(R.string.unable_to_set_live_stream, typeString);
					}
				} else {
					text = this.getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				text = this.getString(R.string.error_no_playlist);
			}
		} else {
			String typeString = getTypeName(type);
			text = this.getString(R.string.unable_to_set_no_external_storage, typeString);
		}
		
		if (text != null) {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three sound types are accepted and any other throws IllegalArgumentException; every
	 * caller here passes one of the three.
	 */
	private String getTypeName(int type) {
		String typeString;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeString = this.getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				typeString = this.getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeString = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeString;
	}
	
	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean isPhone() {
		boolean isPhone;
		
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		isPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return isPhone;
	}
	
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private String getShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			// Without a title the uri is shared; with neither, the text is empty.
			if (title == null || title.length() <= 0) {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					shareText = item.url;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Example: title Song, artist Ann, no album and year 1999 gives Song (Ann, 1999);
				// with only an album Best set, it gives Song (Best).
				if (hasArtist || hasAlbum || hasYear) {
					shareText = title + " (";
					
					if (hasArtist) {
						shareText += artist;
						if (hasAlbum) {
							shareText += ", " + album;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasAlbum) {
						shareText += album;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}
					
					shareText += ")";
				} else {
					shareText = title;
				}
				
				// The URL is appended after a space when the item shows its URL.
				if (item.showsUrl()) {
					shareText += (shareText.length() > 0 ? " " : "") + item.url;
				}
			}
		}
		
		// A non-empty result is wrapped in the listening-to string; an empty one is left to the
		// caller's fallback.
		return shareText.length() > 0 ? this.getString(R.string.listening_to, shareText) : shareText;
	}
	
	/**
	 * Play always hands this playlist to the service and starts it at the current index, or at 0
	 * without a playlist. Prev and next ask the service when it plays this playlist. Otherwise
	 * they only move this playlist's current row and redraw, without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		
		int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.trackIndex = 0;
				this.startService(
						new Intent(
								this.audioService.playAction(),
								null, this, this.audioService.getClass()
						).putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0)
								.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE", 0)
				);
				
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(
						new Intent(
								this.audioService.pauseAction(),
								null, this, this.audioService.getClass()
						)
				);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(
						new Intent(
								this.audioService.stopAction(),
								null, this, this.audioService.getClass()
						)
				);
			}
		} else if (id == R.id.prev) {
			if (this.isCurrentPlaylist()) {
				this.startService(
						new Intent(
								this.audioService.prevAction(),
								null, this, this.audioService.getClass()
						)
				);
			} else if (this.playlist != null) {
				this.playlist.playPrevious();
				
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist, Toast.LENGTH_LONG
				).show();
			}
		} else if (id == R.id.next) {
			if (this.isCurrentPlaylist()) {
				this.startService(
						new Intent(
								this.audioService.nextAction(),
								null, this, this.audioService.getClass()
						)
				);
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist, Toast.LENGTH_LONG
				).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	/**
	 * The refresh item's expanded action view serves as the progress indicator. Before the menu
	 * exists, the request is kept in startProgressPending.
	 */
	private void showRefresh() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressPending = false;
		} else {
			this.startProgressPending = true;
		}
	}
	
	/**
	 * Always clears the deferred request, so a finished refresh never starts the progress later.
	 */
	private void stopRefresh() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressPending = false;
	}
	
	/**
	 * Refreshes the seek bar and elapsed time once, then reschedules itself on the seek bar every
	 * second while the service is playing. The chain ends when playback stops, the service is
	 * gone, or onStop has nulled seekBar. A position of -1 shows 0:00.
	 */
	private final Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio625208.this.audioService == null) {
				return;
			}
			
			if (Audio625208.this.seekBar == null) {
				shouldQueueUpdates();
				return;
			}
			
			int elapsed = Audio625208.this.audioService.getPosition();
			if (elapsed != -1) {
				seekBar.setProgress(elapsed);
				Audio625208.this.setCurrentTime(
						TimeFormatter.format(elapsed)
				);
			} else {
				seekBar.setProgress(elapsed);
				Audio625208.this.setCurrentTime("0:00");
			}
			
			if (Audio625208.this.audioService.isPlaying()) {
				seekBar.postDelayed(
						Audio625208.this.seekUpdater,
						1000L
				);
			}
		}
	};
	
	// Blinks the elapsed time while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each tick flips the elapsed time between visible and invisible; blinkOn holds the state
		// for the next tick.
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
	
	/**
	 * The pause button shows only while this activity's playlist is playing; in every other case
	 * the play button shows instead.
	 */
	private void showPlaying(boolean isPlaying) {
		boolean visible;
		visible = isPlaying && isCurrentPlaylist();
		if ((this.playButton == null)) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (visible) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if ((this.pauseButton == null)) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (visible) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Active shuffle keeps the current icon and switches it to primaryColor. Sequential, and any
	 * other mode, restores the plain icon in secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playlistMode) {
				case SEQUENTIAL: {
					Drawable drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					Drawable drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	
	/**
	 * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending in primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch(repeatMode) {
				case OFF: {
					Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					
					int themePrimaryColor = ThemeHelper.getThemeColor(this, R.attr.colorPrimary);
					view.setColorFilter(themePrimaryColor);
					view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				default: {
					Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(drawable);
					view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * One Toast is reused with its text replaced on each call, so repeated taps update a single
	 * message. Null or empty text shows nothing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}
	
	/**
	 * The time and title setters look their views up lazily and cache them; a missing view makes
	 * them do nothing.
	 */
	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	private TextView totalTimeView;
	private TextView currentTimeView;
	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	private TextView titleView;
	/**
	 * statusText keeps the title even without a view. Other code compares it with no_track, and it
	 * is saved across recreation.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}
	
	/**
	 * Stopping also forces the time visible, since a blink may have left it hidden. Nothing
	 * happens before the time view has been found.
	 */
	private void stopBlinker() {
		if (this.blinker != null && currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinker() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}
	
	/**
	 * A cached path counts only while the cache service is bound and the file exists on disk.
	 */
	private boolean isCachedFile(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}
	
	/**
	 * Installs a newly loaded playlist in the service. If the service's playlist is equivalent to
	 * the activity's old one, the loaded list simply takes over. If it matches only the loaded
	 * list, the current index is carried over. If it matches neither, the service is left alone.
	 * The service's player state is copied onto the loaded list. A service with no playlist
	 * receives the loaded one without that copy.
	 */
	private void setLoadedPlaylistFromBroadcast(Playlist loadedPlaylist) {
		if (this.audioService != null && loadedPlaylist != null) {
			Playlist serviceList = this.audioService.getCurrentPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				boolean isSame = serviceList.isEquivalent(this.playlist);
				if (!isSame) {
					isSame = serviceList.isSameAs(loadedPlaylist);
					if (!isSame) {
						return;
					} else {
						int idx = serviceList.getCurrentIndex();
						
						// The service's index is trusted only while it still points at the item
						// being played. Otherwise the played item is searched for in the loaded
						// list, first as an item and then by URL.
						boolean needToFindTrack = idx == -1 || !AudioItem.sameTrack(serviceList.getItem(idx), this.audioService.getCurrentItem());
						if (needToFindTrack) {
							AudioItem playbackItem = this.audioService.getCurrentItem();
							if (playbackItem != null) {
								idx = loadedPlaylist.indexOf(playbackItem);
								if (idx == -1) {
									idx = loadedPlaylist.indexOf(playbackItem.url);
								}
							} else {
								idx = -1;
							}
						}
						
						// An index that was not found (-1) leaves the loaded list's current index
						// unchanged.
						if (loadedPlaylist.isValidIndex(idx)) {
							loadedPlaylist.setCurrentIndex(idx);
						}
					}
				}
				
				loadedPlaylist.playerState = this.audioService.getState();
			}
			
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.trackIndex = 0;
		}
	}
	
	/**
	 * The indicators follow the stored modes, not the service's.
	 */
	private void syncShuffleAndRepeat() {
		Playlist.ShuffleMode playlistMode = this.getShuffleMode();
		this.updateShuffleIndicator(playlistMode);
		
		Playlist.RepeatMode repeatMode = this.getRepeatMode();
		this.updateRepeatIndicator(repeatMode);
	}
	
	private static boolean shouldSyncPlayer() {
		return true;
	}
	
	private static boolean shouldQueueUpdates() {
		return false;
	}
	
	private static boolean shouldUpdateTitle() {
		return true;
	}
	
	private static boolean isAutoPlayEnabled() {
		return false;
	}
	
	/**
	 * Brings every control in line with the service. With no service, or with another playlist
	 * playing, it shows an idle player reading no_track. Otherwise it sets the seek range to the
	 * duration and fills in the title, position and total time, using 0:00 for a -1 value. It then
	 * starts seekUpdater while playing and installs the seek listener.
	 */
	private void syncPlayerState() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				
				this.showPlaying(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinker();
				
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				return;
			}
			
			this.seekBar.setEnabled(true);
			
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				
				// The service's title replaces the shown one only when no title view is cached
				// yet, no title is stored, or the title reads no_track, so a newer now-playing
				// text is kept.
				if (this.titleView == null ||
						this.statusText == null ||
						this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(
							this.audioService.getTrackTitle()
					);
				}
				int currentPosition = this.audioService.getPosition();
				if (currentPosition != -1) {
					this.seekBar.setProgress(currentPosition);
					
					this.setCurrentTime(
							TimeFormatter.format(currentPosition)
					);
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}
				
				int totalDuration = this.audioService.getDuration();
				if (totalDuration != -1) {
					this.setTotalTime(
							TimeFormatter.format(totalDuration)
					);
				} else {
					this.setTotalTime("0:00");
				}
				
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.seekUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			
			this.seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {}
						
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek, and only while this playlist is the one
							// playing. The time text follows the drag either way.
							if (fromUser) {
								if (audioService != null) {
									if (Audio625208.this.isCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(
											TimeFormatter.format(progress)
									);
								}
							}
						}
					}
			);
			this.showPlaying(this.audioService.isPlaying());
		}
	}
	
	/**
	 * On connect, takes the service from the binder and syncs the controls, then reconciles the
	 * playlists. An empty service gets the activity's list. For a matching one, the service's
	 * object replaces the activity's, so both share one object and the adapter shows it. A
	 * different one is left in place. A pending auto-play then runs once, provided the activity
	 * has a playlist and the service reference is non-null.
	 */
	private final ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((AudioBinder)service).serviceReference.get();
			serviceBound = true;
			
			syncPlayerState();
			shouldQueueUpdates();
			
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinker();
			}
			
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getCurrentPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
					isAutoPlayEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				
				isAutoPlayEnabled();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			syncShuffleAndRepeat();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
		}
	}
	
	/**
	 * On connect, points the service at audio_cache.dat and calls loadAndMergeDelete with this
	 * activity's own cache file name. It then starts CacheSyncTask to reconcile the list rows with
	 * the cache. Disconnect clears the bound flag and metadataLoader but keeps audioCacheService.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((AudioBinder)service).serviceReference.get();
			cacheBound = true;
			metadataLoader = audioCacheService;
			
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadAndMergeDelete("Audio625208_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio625208.this;
			cacheSyncTask.execute();
			
			isAutoPlayEnabled();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			metadataLoader = null;
			
			isAutoPlayEnabled();
		}
	};
	
	/**
	 * Background pass over the activity's playlist that brings cache records in line with files on
	 * disk and with what the service plays. It returns whether any row needs a redraw, and
	 * onPostExecute redraws unless the task was cancelled. It reads the activity's fields from the
	 * worker thread.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Audio625208 activity;
		
		@Override
		protected final Object doInBackground(Object[] parms) {
			boolean refreshView = false;
			
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean networkAllowed = ConnectivityUtil.isNetworkAllowed();
				boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
				
				if (this.activity.audioService != null) {
					boolean isSame = this.activity.playlist.isSameAs(this.activity.audioService.getCurrentPlaylist());
					// When the service plays another playlist, isSame is false, so the check near
					// the end of the loop skips every row's playback state.
					AudioItem playbackItem = isSame ? this.activity.audioService.getCurrentItem() : AudioItem.none();
					
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) continue;
						
						String itemUri = item.url;
						boolean isSameTrack = item.matches(playbackItem);
						
						CacheItem c;
						boolean fileExists;
						
						// For a cached row: a pinned row with no file loses its pin, and a
						// DOWNLOADED row gains a pin if its file exists or returns to NONE if not.
						// A QUEUED remote row is requested again when downloads are allowed. A
						// PLAYING or STREAMING row that is not the service's current track becomes
						// STOPPED.
						if (this.activity.audioCacheService.isItemPresent(itemUri)) {
							c = this.activity.audioCacheService.getCacheItem(itemUri);
							
							if (c.pinned) {
								// Unpin items whose cached file is no longer available.
								fileExists = networkAllowed && this.activity.isCachedFile(c.path);
								if (!fileExists) {
									this.activity.audioCacheService.setItemPinned(itemUri, fileExists);
									refreshView = true;
								}
							} else if (c.state == CacheItem.CacheState.DOWNLOADED) {
								fileExists = networkAllowed && this.activity.isCachedFile(c.path);
								if (fileExists) {
									this.activity.audioCacheService.setItemPinned(itemUri, fileExists);
								} else {
									this.activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
								}
								refreshView = true;
							}
							
							CacheItem.CacheState s = c.state;
							if (downloadAllowed && s == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.kind.isLive()) {
									this.activity.audioCacheService.requestDownload(item.url);
								}
							} else if (s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) {
								if (!isSame || !isSameTrack) {
									this.activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
									refreshView = true;
								}
							}
						}
						
						// Only the row the service is playing gets its state from the service:
						// STREAMING or PLAYING while playing, PAUSED while paused. Any other
						// service state leaves the row alone and does not set the redraw flag
						// here.
						if (!isSame || !isSameTrack) continue;
						
						if (this.activity.audioService.isPlaying()) {
							if (this.activity.audioService.isStreaming()) {
								this.activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
							} else {
								this.activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
							}
						} else if (this.activity.audioService.isPaused()) {
							this.activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}

						refreshView = true;
					}
				} else {
					for (int i = 0, count = this.activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) continue;
						
						String itemUri = item.url;
						boolean fileExists;
						
						if (!this.activity.audioCacheService.isItemPresent(itemUri)) continue;
						
						CacheItem c;
						c = this.activity.audioCacheService.getCacheItem(itemUri);
						
						if (c.pinned) {
							// Unpin items whose cached file is no longer available.
							fileExists = networkAllowed && this.activity.isCachedFile(c.path);
							if (!fileExists) {
								this.activity.audioCacheService.setItemPinned(itemUri, fileExists);
							} else {
								continue;
							}
						} else if (c.state == CacheItem.CacheState.DOWNLOADED) {
							fileExists = networkAllowed && this.activity.isCachedFile(c.path);
							if (fileExists) {
								this.activity.audioCacheService.setItemPinned(itemUri, fileExists);
							} else {
								this.activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
							}
						} else {
							continue;
						}

						refreshView = true;
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService audioCache = this.activity.audioCacheService;
			}
			
			return refreshView;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground.
			Boolean b = (Boolean)result;
			if (!this.isCancelled() && b) {
				if (this.activity.recycler != null) {
					RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		
		}
	}
	
	/**
	 * Handles the manager's replies. LOADED and EXPANDED both adopt the playlist left in the
	 * manager's holder, apply the stored modes, reconcile it with the service and rebind the list.
	 * LOADED also saves the list again and resyncs the controls, while EXPANDED ends the progress.
	 * NOT_LOADED starts an expansion, and an ERROR stops the progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap below. It is true when a service is connected and
				// either has no playlist or holds one matching the activity's previous one, and it
				// decides whether the service gets the new list.
				boolean isSame = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio625208_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					Audio625208.this.playlist = newPlaylist;
					Audio625208.this.playlist.repeatMode = repeatMode;
					Audio625208.this.playlist.shuffleMode = shuffleMode;
					
					// The service is reconciled before refreshAdapter, whose auto-play check reads
					// the service's playlist.
					Audio625208.this.setLoadedPlaylistFromBroadcast(Audio625208.this.playlist);
					Audio625208.this.refreshAdapter();
					Audio625208.this.syncShuffleAndRepeat();
					
					// The loaded list is saved back through the manager right away.
					Audio625208.this.savePlaylist();
					
					if (isSame) {
						Audio625208.this.audioService.setPlaylist(Audio625208.this.playlist);
						Audio625208.this.audioService.trackIndex = 0;
					}
					
					shouldSyncPlayer();
					Audio625208.this.syncPlayerState();
					shouldQueueUpdates();
					
					if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinker();
					}
					isAutoPlayEnabled();
				}
			} else if ("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio625208.this.refreshPlaylist();
			} else if ("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean isSame = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio625208_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					Audio625208.this.playlist = newPlaylist;
					Audio625208.this.playlist.repeatMode = repeatMode;
					Audio625208.this.playlist.shuffleMode = shuffleMode;
					
					Audio625208.this.setLoadedPlaylistFromBroadcast(Audio625208.this.playlist);
					Audio625208.this.refreshAdapter();
					Audio625208.this.syncShuffleAndRepeat();
					
					if (isSame) {
						Audio625208.this.audioService.setPlaylist(Audio625208.this.playlist);
						Audio625208.this.audioService.trackIndex = 0;
					}
					
					isAutoPlayEnabled();
				}
				
				Audio625208.this.stopRefresh();
			} else if ("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
			} else if ("com.garnerix.djpongpongremix.Audio625208.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus; valueOf throws on anything else.
				final String statusString = intent.getStringExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							Audio625208.this.stopRefresh();
							
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Receives the result of the online lookup for an item.
	 */
	static final class TrackInfoResultListener implements OnlineStatsTask.ResultListener {
		/**
		 * Static nested class that holds the activity explicitly, so the reference lasts as long
		 * as the lookup keeps this listener.
		 */
		final Audio625208 activity;
		final AudioItem item;
		
		TrackInfoResultListener(Audio625208 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackLoaded(StationInfo info) {
			activity.onTrackInfoReady(item, info);
		}
		
		/**
		 * A URL stored in lastBadUrl makes later info requests for that URL skip the lookup and
		 * show empty station info.
		 */
		@Override
		public final void onError(String url, int status) {
			// Only these statuses keep the failing stream's URL.
			if (status == -3 || status == -1) {
				activity.lastBadUrl = url;
			}
		}
	}
	
	/**
	 * Shows the track info received for an item.
	 */
	static final class TrackInfoCallbackHandler implements TrackInfoCallback {
		final Audio625208 activity;
		final AudioItem item;
		TrackInfoCallbackHandler(Audio625208 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(3);	// if we are still getting track info, abandon it.
			activity.infoTask = null;	// the lookup is over
			activity.pendingItem = null;
			activity.trackInfoScrollY = 0;
			
			activity.trackInfoTitle = item.title;
			// Without track info, the artist, album and year sections are emptied and stay hidden.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			}
			else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			
			// showDialog(2) runs onPrepareDialog, which copies these fields into the view.
			activity.showDialog(2);
		}
	}
	
	/**
	 * Displays what we have about the item without track info (empty strings for the track fields).
	 */
	static final class ShowDialogRunnable implements Runnable {
		final Audio625208 activity;
		final AudioItem item;
		ShowDialogRunnable(Audio625208 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void run() {
			activity.removeDialog(3);	// if we are still getting track info, abandon it.

			activity.infoTask = null;	// the lookup is over
			activity.pendingItem = null;
			activity.trackInfoScrollY = 0;

			// Only the item's own title and description are shown; every other section is empty.
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			
			activity.showDialog(2);
		}
	}
	
	/**
	 * Closes the "getting info" dialog and reports that no track info could be got.
	 */
	static final class UnableToGetTrackInfoRunnable implements Runnable {
		final Audio625208 activity;
		UnableToGetTrackInfoRunnable(Audio625208 activity) {
			super();
			this.activity = activity;
		}
		@Override
		public final void run() {
			activity.removeDialog(3);	// close "Getting info" dialog if there is one
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
