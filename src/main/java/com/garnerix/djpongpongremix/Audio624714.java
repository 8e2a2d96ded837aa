/*
 * Runs a screen that lists one playlist and drives its playback through a bound AudioService, with
 * a bound AudioCacheService handling downloads and metadata. onStart binds both services and
 * registers three local broadcast receivers. onStop saves an expandable playlist, cancels the
 * cache refresh, and unbinds and unregisters what onStart set up. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio624714_PlaylistManager, whose
 * broadcasts replace the playlist field and hand it to the service. Buttons, the seek bar, the
 * shuffle and repeat indicators and a per-row context menu become service intents, while service
 * broadcasts and a one-second poller keep the controls current. Track info is fetched into the
 * trackInfo fields by tasks and shown through managed dialogs 3 (progress) and 2 (result).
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons, for row taps through onTrackSelected and for
 * building row context menus through populateContextMenu; the activity is passed to the adapter
 * for these roles.
 */
public class Audio624714
	extends
		AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.RowContextMenuListener
{
	private static boolean enabledFlag = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this,"material");
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio624714_activity_title);
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	/**
	 * Overridden with an empty body, so whatever the base class does on a leave hint does not run
	 * for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
	/**
	 * -1 marks an accent colour not yet read; onCreate fills it once from AppUtils, and the share
	 * actions pass it to AppUtils.getShareLabel for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * Sound type waiting on a permission or settings prompt: 1 ringtone, 2 notification, 3 alarm,
	 * -1 when nothing waits. It doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the row the pending sound request is for, -1 when none; it is cleared
	 * together with pendingRequestCode on every outcome.
	 */
	private int pendingRequestArg = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created anew each time the cache service connects, and cancelled and released in onStop.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * A single toast reused by showToast, so a new message replaces the text on screen instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	private int toolbarSwatchColor;
	/**
	 * Colour for controls in their on state; the initial value stays until applyToolbarColors
	 * finds a toolbar theme or receives a tint.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Colour for the shuffle and repeat indicators when off; it equals activeColor unless a
	 * toolbar theme provides a tinted variant.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected; checked with
	 * bindingInProgress so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop, so a bind that has not connected
	 * yet is still unbound there.
	 */
	private boolean bindingInProgress = false;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Switches for the context menu entries and the toolbar share action; they start enabled and
	 * gate both the menu building and the matching handlers.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Next visibility the blink tick applies: true shows the current time, false hides it.
	 */
	private boolean blinkOn = false;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Text last shown as the track title, kept even when the view is missing. It is saved in the
	 * instance state and compared with the no_track string to decide whether a title from the
	 * service may overwrite it.
	 */
	private String statusText;
	/**
	 * Created along with the activity, so posted work runs on the main thread's queue; used to
	 * hand fetch results to the dialog code.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, by onServiceConnected or by refreshPlaylistAdapter, whichever first finds both a
	 * playlist and a service.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Request to start track 0 when no index was given; it is consumed the same way as
	 * autoPlayTrackIndex.
	 */
	private boolean autoPlayPending;
	private Playlist playlist;
	private MetadataLoader metadataLoader;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the playlist comes from Audio624714_PlaylistManager (load, expand, save) rather than
	 * straight from the resource arrays; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Refresh action of the current options menu, or null before the menu exists or when refresh
	 * was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while refreshMenuItem was null; onCreateOptionsMenu replays
	 * it, and both spinner methods clear it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Scroll offset of the track info dialog, saved on recreation and reapplied after its
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of track info dialog 2, filled by showTrackInfo, TrackInfoListener or
	 * FallbackLoadRunnable and saved in the instance state, so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URL whose live statistics request failed with status -3 or -1. isNewUrl compares against it,
	 * so such an item gets the empty info at once instead of another fetch. Declared volatile
	 * because a listener callback writes it.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while dialog 2 is meant to be visible; its buttons and cancel clear it, and
	 * updateTrackInfoViews and updateTrackInfoLayout do nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose details dialog 3 is fetching; it is parcelled into the instance state so a
	 * recreated activity prepares the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch for pendingItem, cancelled when dialog 3 is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * View inflated for dialog 2; onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Receives the AudioService binder and reconciles this screen's playlist with the one the
	 * service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,IBinder binder)
		{
			// The binder carries a reference to the service; get() can yield null, so the later
			// steps check audioService again.
			audioService = (AudioService)(((AudioBinder)(binder)).serviceReference.get());
			serviceBound = true;
			// Redraws the controls before the playlist handover below; isPlaybackOfPlaylist
			// decides whether they show the service's track or the idle state.
			updatePlaybackUi();
			// Reconnecting to a service that is paused on this list restarts the blinking time
			// display.
			if ((audioService != null) && (isPlaybackOfPlaylist()) && (AudioService.PlaybackState.Paused == audioService.getState()))
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getCurrentPlaylist();
				// A service with no list, or an empty one, takes this screen's list without
				// starting playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// When the service already holds the same list, the service's object replaces
					// ours and goes to the adapter, so the rows reflect the service's current
					// track and state.
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An autoplay request from the launching intent is honoured once here and then
				// cleared, so refreshPlaylistAdapter will not start it again.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators take their modes from stored preferences first, then from the
			// playlist, then from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService field keeps its last value until
			// onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Binds AudioCacheService, which also serves as the metadata loader, and starts a cache
	 * refresh once the service is ready.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,IBinder binder)
		{
			audioCacheService = (AudioCacheService)(((AudioBinder)(binder)).serviceReference.get());
			cacheBound = true;
			metadataLoader = audioCacheService;
			// The shared cache file is set first, then the per-screen file "Audio624714_cache.dat"
			// is passed to loadAndMergeDelete; the refresh task starts only after both calls.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadAndMergeDelete("Audio624714_cache.dat");
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio624714.this;
			cacheTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Without the cache service there is no metadata loader either.
			metadataLoader = null;
		}
	};
	/**
	 * Each tick flips the current time text between visible and invisible. Paused playback starts
	 * the timer; resetBlink stops it and leaves the text visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (null != timeCurrentView)
			{
				if (blinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !(blinkOn);
			}
		}
	});
	/**
	 * Polls the service for the position and reschedules itself every 1000 ms only while the
	 * service reports playing. It therefore ends by itself on pause or stop, and when onStop has
	 * cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((audioService == null) || (seekBar == null))
			{
				return;
			}
			int position = audioService.getPosition();
			// A position of -1 means none is known; it is still passed to the seek bar, which
			// clamps it to its minimum, and the text shows 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater,1000);
			}
		}
	};
	/**
	 * Builds the controls and the list and restores saved state. It then picks how the playlist is
	 * obtained: built from resource arrays, loaded through the playlist manager, or left to a
	 * manager job that is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio624714_activity_title);
		// The transport controls live in a ViewStub that is inflated here with the music_controls
		// layout; if inflation yields nothing, the stub is hidden.
		ViewStub musicControls = (ViewStub)(findViewById(R.id.music_controls));
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout. That is why
			// applyToolbarColors and onToolbarSwatchReady can find the controls as a LinearLayout
			// under R.id.music_controls.
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up lazily and kept in fields; updatePlayButtons uses the same fields
		// to switch between play and pause.
		if (playButton == null)
		{
			playButton = (ImageButton)(findViewById(R.id.play));
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)(findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)(findViewById(R.id.prev));
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)(findViewById(R.id.next));
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)(findViewById(R.id.indicator_shuffle));
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)(findViewById(R.id.indicator_repeat));
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)(findViewById(R.id.recycler));
		// The list is configured before any playlist is attached, so refreshPlaylistAdapter only
		// has to set or swap the adapter.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = AppUtils.getAccentColor(this);
		}
		boolean trackInfoShown;
		// After recreation, the track info state, the title text, the spinner flag and the
		// expandability come back from the bundle.
		if (null != savedInstanceState)
		{
			trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShown;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as a dialog being shown, which changes the load
			// age below.
			if (pendingItem != null)
			{
				trackInfoShown = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before any service connects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoShown = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}
		// Starting without an index does not autoplay track 0.
		autoPlayPending = false;
		// When the playlist manager is idle, this screen chooses the source itself. When the
		// manager is loading or expanding, its broadcast will deliver the list and nothing is
		// built here.
		if (!(Audio624714_PlaylistManager.isLoadingOrExpanding(this)))
		{
			// Expandability is decided from the track type and file arrays; an expandable list is
			// loaded by the manager and arrives through PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio624714_track_types,R.array.Audio624714_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The playlist manager gets a maximum age of one day on a normal start. If a track
				// info dialog was open or being fetched before recreation, it gets 0 instead.
				loadPlaylist((!(showingTrackInfo) && !(trackInfoShown)) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A plain list is built synchronously from the file, title, description and type
				// arrays with the saved shuffle and repeat modes, and is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio624714/playlist_0";
				Playlist.PlaylistExpander resourceExpander = expander.setResources(this,R.array.Audio624714_track_files,R.array.Audio624714_track_titles,R.array.Audio624714_track_descriptions,R.array.Audio624714_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the flags are recomputed; after recreation the restored values
				// stand.
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio624714_track_types,R.array.Audio624714_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner, or defers it until the menu exists.
			if (Audio624714_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)(findViewById(R.id.contentAdLayout));
		// The banner is placed now and again from onDelayedAdLoad.
		AdHelper.showBanner(this,contentAdLayout);
		Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	/**
	 * Derives activeColor and inactiveColor and paints the controls. A tintColor of -1 takes the
	 * toolbar theme's primary colour; any other value is used as is. When no toolbar theme
	 * resolves, activeColor keeps its previous value and inactiveColor equals it. Transport icons,
	 * title and times get activeColor; the shuffle and repeat icons get inactiveColor as their off
	 * state.
	 */
	private void applyToolbarColors(int tintColor)
	{
		if (-1 == tintColor)
		{
			int themeResId = ThemeHelper.resolveThemeAttr(this,R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeColor = ThemeHelper.getPrimaryColor(ThemeHelper.createTheme(this,themeResId));
			}
		}
		else
		{
			activeColor = tintColor;
		}
		// inactiveColor defaults to activeColor and changes only when a theme can tint it.
		inactiveColor = activeColor;
		int themeResId = ThemeHelper.resolveThemeAttr(this,R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeHelper.getTintedColor(ThemeHelper.createTheme(this,themeResId),activeColor);
		}
		ImageView playIcon = (ImageView)(findViewById(R.id.play));
		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)(findViewById(R.id.pause));
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)(findViewById(R.id.track_title));
		if (title != null)
		{
			title.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)(findViewById(R.id.time_current));
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView)(findViewById(R.id.prev));
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)(findViewById(R.id.next));
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)(findViewById(R.id.indicator_shuffle));
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)(findViewById(R.id.indicator_repeat));
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)(findViewById(R.id.time_total));
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}
	/**
	 * A swatchColor of -1 means no swatch: the control background stays, and only the colours are
	 * reapplied with tintColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor,int tintColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)(findViewById(R.id.music_controls));
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(tintColor);
	}
	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Binds both services and registers the three local receivers. Each step is guarded so
	 * repeated starts do not double them, and onStop undoes every one of these steps.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.load(this);
		// bindingInProgress blocks a second bind while the first has not connected yet.
		if ((!(serviceBound)) && (!(bindingInProgress)))
		{
			bindingInProgress = true;
			// The bind intent carries the START action and player type 0, the same type the play
			// button sends.
			Intent intent = new Intent("com.garnerix.djpongpongremix.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE",0);
			bindService(intent,audioServiceConnection,Context.BIND_AUTO_CREATE);
		}
		if (!(cacheBound))
		{
			bindService(new Intent(this,AudioCacheService.class),cacheServiceConnection,Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only while the field is null; onStop unregisters and nulls them,
		// so each start registers exactly one of each.
		if (null == audioServiceReceiver)
		{
			IntentFilter statusChangedFilter = new IntentFilter("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED");
			statusChangedFilter.addAction("com.garnerix.djpongpongremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusChangedFilter.addAction("com.garnerix.djpongpongremix.broadcast.POSITION_CHANGED");
			statusChangedFilter.addAction("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED");
			statusChangedFilter.addAction("com.garnerix.djpongpongremix.broadcast.ERROR");
			statusChangedFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,statusChangedFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.garnerix.djpongpongremix.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio624714.SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio624714.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver,playlistManagerFilter);
			}
		}
		// The controls are refreshed even before the service connects; without a service they show
		// the idle state.
		updatePlaybackUi();
	}
	/**
	 * For a manager-backed list, returning to the screen acts on the manager's last status. An
	 * expansion is repeated, and a saved list is reloaded if it is younger than a day. Other
	 * statuses do nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio624714_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// The first fully visible row is stored so restoreListPosition can return to it.
		saveListPosition();
		retainingInstance = false;
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)(findViewById(R.id.contentAdLayout));
		AdHelper.showBanner(this,contentAdLayout);
	}
	/**
	 * Saves the list unless the manager is already saving or expanding, then undoes what onStart
	 * set up.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if ((playlistExpandable) && (!(Audio624714_PlaylistManager.isSavingOrExpanding(this))))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			// Cancelling interrupts the refresh loop, which checks isCancelled before each item,
			// and keeps onPostExecute from touching the list.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding, also of a bind still pending, resets both flags, so the next onStart binds again.
		if (serviceBound || bindingInProgress)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these references makes updatePlaybackUi and setTrackTitle look the views up
		// again; with seekBar null, the progress poller stops at its next run.
		trackTitleView = null;
		seekBar = null;
		// The spinner is collapsed, and no deferred spinner request is kept.
		hideRefreshSpinner();
	}
	/**
	 * A fetch that is still running is cancelled and the pending item is dropped before the base
	 * teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves the track info dialog contents, the fetch in progress, the title text and the refresh
	 * and expandability flags, which onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo",pendingItem);
		}
		bundle.putString("LastBad7Html",lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The dialog's scroll offset is read only while the dialog is shown; otherwise the bundle
		// gets no offset and onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle",trackInfoTitle);
		bundle.putString("TrackInfoAlbum",trackInfoAlbum);
		bundle.putString("TrackInfoArtist",trackInfoArtist);
		bundle.putString("TrackInfoYear",trackInfoYear);
		bundle.putString("TrackInfoShoutcast",trackInfoShoutcast);
		bundle.putString("TrackInfoDescription",trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction",needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable",playlistExpandable);
		bundle.putString("StatusText",statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Asks the playlist manager to build the list from the resource arrays and then save it to
	 * Audio624714_playlist.json. An empty list with this screen's path and modes is placed in the
	 * manager first, and the EXPAND intent names the arrays by resource id. The result arrives as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one hides the spinner shown
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio624714_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio624714/playlist_0";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The list is placed in the manager's static holder before the service is started.
		Audio624714_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILES_RES_ID",R.array.Audio624714_track_files);
		intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio624714_track_titles);
		intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio624714_track_descriptions);
		intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio624714_track_types);
		intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME","Audio624714_playlist.json");
		intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		showRefreshSpinner();
	}
	/**
	 * Attaches the playlist to the list, returns to the saved scroll row, then settles a pending
	 * autoplay request. A preparing service always gets the track played. A service that is not
	 * paused drops the request, and a paused service drops it when it holds this same list.
	 * Example: index 3 arrives while the service is paused on another screen's list, so
	 * playTrack(3) runs and the request is cleared.
	 */
	private void refreshPlaylistAdapter()
	{
		if (null == recyclerView)
		{
			return;
		}
		if (null == recyclerView.getAdapter())
		{
			// The adapter is created once with this activity as its listeners; later calls only
			// swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio624714));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
				// A preparing service skips both checks below and falls through to playTrack.
				if (audioService.isPreparing())
				{
				}
				else if (!(audioService.isPaused()))
				{
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				else if (samePlaylist)
				{
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
				if (audioService.isPreparing()) { }
				else if (!(audioService.isPaused()))
				{
					autoPlayPending = false;
					return;
				}
				else if (samePlaylist)
				{
					autoPlayPending = false;
					return;
				}
				playTrack(0);
				autoPlayPending = false;
			}
		}
	}
	/**
	 * Row taps at negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int track)
	{
		if (track < 0)
		{
			return;
		}
		playTrack(track);
		String eventName = getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Selects the track in the local list, hands that list to the service and sends a PLAY intent
	 * with the index. Nothing is sent when the adapter has no item at that index or no service is
	 * connected yet, although the local selection still moves.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
		AudioItem item = adapter != null? adapter.getItem(trackIndex) : null;
		if ((item == null) || (null == audioService))
		{
			return;
		}
		audioService.setPlaylist(playlist);
		// trackIndex is reset to 0 and autoplay is switched off each time a list is handed over;
		// the real index travels in the intent.
		audioService.trackIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.playAction(),null,this,(audioService.getClass()));
		intent.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX",trackIndex);
		startService(intent);
		// Clearing the cached view lets updatePlaybackUi replace the title with the service's.
		trackTitleView = null;
		// If the service is not bound yet, the same PLAY intent is used to bind, and
		// onServiceConnected finishes the UI update.
		if (!(serviceBound))
		{
			bindingInProgress = true;
			bindService(intent,audioServiceConnection,Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}
	/**
	 * Preferences file for the shuffle and repeat modes; the list position uses the activity's own
	 * getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.garnerix.djpongpongremix.AudioActivity",MODE_PRIVATE);
	}
	/**
	 * Applies the mode to the service and the local list, repaints the indicator, and stores the
	 * mode under REPEAT_MODE with a synchronous commit, so getRepeatMode reads it back at once. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE",repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}
	/**
	 * Stores the mode in both lists and in PLAYLIST_MODE. Turning shuffle on reshuffles the local
	 * list, and the service's list only when its entries differ from the local one, so a list
	 * shared with the service is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getCurrentPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null ? true : !(servicePlaylist.sameEntries(playlist))))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE",shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}
	/**
	 * The stored preference wins. loadRepeatModePref returns null only when no preferences object
	 * exists, since getString falls back to "OFF"; only then are the playlist, the service and
	 * finally OFF asked.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (null == shuffleMode)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	/**
	 * Scrolls to the row stored by saveListPosition, or to 0 when nothing was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex",0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's player state and
	 * current index. Nothing is stored when there is no layout manager.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex",listIndex);
					if (playlist != null)
					{
						prefsEditor.putString("playerState",playlist.playerState.name());
						prefsEditor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	/**
	 * Inflates the menu and promotes share to an always-shown action when enabled. Refresh is kept
	 * only when needRefreshAction is set, and a spinner requested before the menu existed is
	 * started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);
		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,menu,false);
	}
	/**
	 * Checks the submenu items that match the current modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				MenuItem menuItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = repeatModeSubMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Returns true for handled items. The shuffle items leave handled false, so the base class is
	 * also asked about them, and the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is stored first, so restoreListPosition can return to it
				// after the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// This item always answers with the no_current_track toast.
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				String description = "";
				// With a service track, the text is the service's title wrapped in listening_to,
				// followed by a space and the item's URL when the item shows URLs. A title equal
				// to no_track counts as no title, leaving only the URL.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String trackTitle = audioService.getTrackTitle();
					if ((trackTitle == null) || (trackTitle.length() == 0) || (trackTitle.equals(getString(R.string.no_track))))
					{
						description = "";
					}
					else
					{
						description = getString(R.string.listening_to,trackTitle);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if ((playingItem != null) && (playingItem.showsUrl()))
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += playingItem.url;
					}
				}
				else
				{
					// Without a service track, the local list's current item is described, or
					// nothing when no item is current.
					if ((playlist == null) || (playlist.getCurrentIndex() == -1))
					{
						description = "";
					}
					else
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						description = describeTrack(playlistItem);
					}
				}
				// An empty text falls back to listening_to with the app's share label.
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to,AppUtils.getShareLabel(this,accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,description);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.stopAction(),null,this,audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * True only when a service is connected and holds a list that isSameAs this screen's; most UI
	 * updates and service commands depend on it.
	 */
	private boolean isPlaybackOfPlaylist()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getCurrentPlaylist())));
	}
	/**
	 * Builds the row menu. The group id names the action and the item id carries the row index,
	 * which onContextItemSelected reads back. An invalid index gives no entries. A missing item
	 * still gets the sound and share entries, but none of the play or cache entries.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu,int index)
	{
		if (playlist != null)
		{
			if (!(playlist.isValidIndex(index)))
			{
				return;
			}
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6,index,Menu.NONE,R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only when the device reports telephony or has no
			// TelephonyManager.
			if ((ringtoneMenuEnabled) && (isPhoneDevice()))
			{
				menu.add(1,index,Menu.NONE,R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2,index,Menu.NONE,R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3,index,Menu.NONE,R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4,index,Menu.NONE,R.string.audio_context_menu_share);
			}
			// Cache entries for a remote file, by its cache state: 19 delete the kept file, 13
			// cancel its download, else 11 download and play, 12 download. Then 14 stream or 15
			// play, or for the track being played 16 pause, 17 stop and 18 rewind to the start.
			if (item != null)
			{
				// Without the cache service, CacheItem.empty() is used and no cache entries are
				// added.
				CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(item.url) : CacheItem.empty();
				if ((audioCacheService != null) && (item.isRemote()) && (!(item.kind.isLive())))
				{
					if (cacheItem.pinned)
					{
						menu.add(19,index,Menu.NONE,R.string.audio_context_menu_delete_cached_file);
					}
					else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
					{
						menu.add(13,index,Menu.NONE,R.string.audio_context_menu_cancel_download);
					}
					else
					{
						menu.add(11,index,Menu.NONE,R.string.audio_context_menu_download_and_play);
						menu.add(12,index,Menu.NONE,R.string.audio_context_menu_download);
					}
				}
				// A row is current when the service plays this list, the index is playable, and
				// the service is playing or paused. Pause is offered only while playing; stop and
				// rewind are offered in both states.
				boolean current = (isPlaybackOfPlaylist()) && (playlist.isPlayableIndex(index)) && ((audioService.isPlaying()) || (audioService.isPaused()));
				if ((current) && (audioService.isPlaying()))
				{
					menu.add(16,index,Menu.NONE,R.string.audio_context_menu_pause);
				}
				else if ((item.kind.isLive()) || ((item.isRemote()) && (!(cacheItem.pinned))))
				{
					// Live items, and remote items without a kept file, are streamed; the rest are
					// played.
					menu.add(14,index,Menu.NONE,R.string.audio_context_menu_stream);
				}
				else
				{
					menu.add(15,index,Menu.NONE,R.string.audio_context_menu_play);
				}
				if (current)
				{
					menu.add(17,index,Menu.NONE,R.string.audio_context_menu_stop);
					menu.add(18,index,Menu.NONE,R.string.audio_context_menu_rewind);
				}
			}
		}
	}
	/**
	 * Dispatches on the group id set in populateContextMenu and uses the item id as the playlist
	 * index. Unknown groups and an id of -1 go to the base class; every known group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			String eventName;
			String activityTitle;
			Intent intent = null;
			switch (item.getGroupId())
			{
				// track info
				case 6:
				{
					if (null != playlist)
					{
						AudioItem pendingItem = playlist.getItem(id);
						if (pendingItem != null)
						{
							// The item is stored before showDialog(3) because onPrepareDialog
							// reads pendingItem to start the fetch.
							this.pendingItem = pendingItem;
							showDialog(3);
						}
					}
					break;
				}
				// ringtone
				case 1:
				{
					if (ringtoneMenuEnabled)
					{
						// Sound entries check write-settings access first, and the storage
						// permission step follows only once access is granted. Both paths end in
						// setAsSound, with the group id mapped to the sound type.
						if (canWriteSettings())
						{
							ensureStoragePermissionThenSet(1,id);
						}
						else
						{
							ensureWriteSettingsThenSet(1,id);
						}
					}
					break;
				}
				// notification sound
				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermissionThenSet(2,id);
						}
						else
						{
							ensureWriteSettingsThenSet(2,id);
						}
					}
					break;
				}
				// alarm sound
				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermissionThenSet(3,id);
						}
						else
						{
							ensureWriteSettingsThenSet(3,id);
						}
					}
					break;
				}
				// share
				case 4:
				{
					if (!(shareMenuEnabled))
					{
						break;
					}
					if (null != playlist)
					{
						AudioItem shareItem = playlist.getItem(id);
						if (shareItem != null)
						{
							String description = describeTrack(shareItem);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to,AppUtils.getShareLabel(this,accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,description);
						}
						else
						{
							Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
					break;
				}
				// download, then play
				case 11:
				{
					if (null != playlist)
					{
						AudioItem downloadItem = playlist.getItem(id);
						if ((downloadItem != null) && (downloadItem.isRemote()) && (!(downloadItem.kind.isLive())))
						{
							// Fresh request codes keep this PendingIntent, and the playlist load
							// one, apart from earlier ones; PendingIntents with the same request
							// code and equal intents would be shared.
							final int autoPlayRequestCode = IdGenerator.nextId();
							Playlist autoPlayPlaylist = playlist;
							String autoPlayTitle = downloadItem.title;
							// The PLAY intent names the track index, player type 0, the list id,
							// the manager's action prefix and the title, so the service can start
							// this track once the download ends.
							Intent autoPlayIntent = new Intent("com.garnerix.djpongpongremix.audio.action.PLAY",null,this,AudioService.class);
							autoPlayIntent.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX",id);
							autoPlayIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE",0);
							if (autoPlayPlaylist != null)
							{
								autoPlayIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_ID",autoPlayPlaylist.id);
							}
							autoPlayIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_MANAGER_PREFIX",Audio624714_PlaylistManager.getActionPrefix());
							if ((autoPlayTitle != null) && (!(autoPlayTitle.isEmpty())))
							{
								autoPlayIntent.putExtra("com.garnerix.djpongpongremix.extra.TITLE",autoPlayTitle);
							}
							// The load intent reopens Audio624714_playlist.json through the
							// manager and travels inside the PLAY intent.
							final Intent autoPlayPlaylistLoadIntent = Audio624714_PlaylistManager.createLoadIntent(this,"Audio624714_playlist.json");
							final PendingIntent autoPlayPlaylistLoadPendingIntent = PendingIntent.getService(this,IdGenerator.nextId(),autoPlayPlaylistLoadIntent,0);
							autoPlayIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_LOAD_INTENT",autoPlayPlaylistLoadPendingIntent);
							final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,autoPlayRequestCode,autoPlayIntent,0);
							if (autoPlayPendingIntent != null)
							{
								// A bound cache service takes the download directly; otherwise a
								// DOWNLOAD intent with the autoplay flag and the PendingIntent
								// starts it.
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(downloadItem.url,false,true,autoPlayPendingIntent);
								}
								else
								{
									Intent serviceIntent = new Intent("com.garnerix.djpongpongremix.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
									serviceIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI",downloadItem.url);
									serviceIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY",true);
									serviceIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY_INTENT",autoPlayPendingIntent);
									startService(serviceIntent);
								}
								eventName = getEventName();
								activityTitle = getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// download only
				case 12:
				{
					if (null != playlist)
					{
						AudioItem downloadItem = playlist.getItem(id);
						if ((downloadItem != null) && (downloadItem.isRemote()) && (!(downloadItem.kind.isLive())))
						{
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(downloadItem.url);
							}
							else
							{
								Intent downloadIntent = new Intent("com.garnerix.djpongpongremix.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								downloadIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI",downloadItem.url);
								downloadIntent.putExtra("com.garnerix.djpongpongremix.extra.AUTOPLAY",false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// cancel download
				case 13:
				{
					// Cancelling needs the bound cache service; without it, this entry does
					// nothing.
					if ((null != playlist) && (audioCacheService != null))
					{
						AudioItem downloadItem = playlist.getItem(id);
						if (downloadItem != null)
						{
							audioCacheService.cancelDownload(downloadItem.url);
						}
					}
					break;
				}
				// play
				case 14:
				{
					playTrack(id);
					eventName = getEventName();
					activityTitle = getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrack(id);
					eventName = getEventName();
					activityTitle = getActivityTitleForAnalytics();
					break;
				}
				// pause
				case 16:
				{
					// Pause and stop act only when the service holds this list and the index is
					// playable; otherwise the entry does nothing but is still reported as handled.
					if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getCurrentPlaylist())) && (playlist.isPlayableIndex(id)))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.pauseAction(),null,this,(audioService.getClass()));
						startService(intent);
					}
					break;
				}
				// stop
				case 17:
				{
					if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getCurrentPlaylist())) && (playlist.isPlayableIndex(id)))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.stopAction(),null,this,(audioService.getClass()));
						startService(intent);
					}
					break;
				}
				// rewind to the start
				case 18:
				{
					// Rewind needs a connected service. It seeks to 0 when the service plays this
					// list, and clears the stored progress for the row's URL whenever a cache
					// service is bound. The rows are redrawn whenever something changed.
					boolean refresh = false;
					if ((audioService != null) && (playlist != null))
					{
						if ((playlist.isSameAs(audioService.getCurrentPlaylist())) && (playlist.isPlayableIndex(id)))
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUrl(id),0);
							}
							refresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(id),0);
							refresh = true;
						}
						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// delete cached file
				case 19:
				{
					if (null != playlist)
					{
						AudioItem deleteItem = playlist.getItem(id);
						if (deleteItem != null)
						{
							// Deletion goes directly to a bound cache service, otherwise through a
							// DELETE intent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(deleteItem.url);
							}
							else
							{
								Intent deleteIntent = new Intent("com.garnerix.djpongpongremix.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
								deleteIntent.putExtra("com.garnerix.djpongpongremix.extra.FROM_URI",deleteItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Records the request first. With WRITE_EXTERNAL_STORAGE granted, the sound is set at once and
	 * the request cleared. When a rationale is due, a confirm dialog asks first; otherwise the
	 * permission is requested with the sound type as request code. onRequestPermissionsResult
	 * finishes the last two paths.
	 */
	private void ensureStoragePermissionThenSet(int type,int id)
	{
		pendingRequestCode = type;
		pendingRequestArg = id;
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case 1:
				{
					setAsSound(pendingRequestArg,RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(pendingRequestArg,RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(pendingRequestArg,RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
			return;
		}
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			String confirmMessage = getString(R.string.file_save_permission_request);
			DialogInterface.OnClickListener responseHandler = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog,int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// The request code is the stored sound type, 1 to 3, matching the
							// cases in onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio624714.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingRequestArg = -1;
						}
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			};
			showConfirmDialog(confirmMessage,responseHandler,cancelListener);
			return;
		}
		else
		{
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
		}
	}
	/**
	 * Both buttons share one handler, which tells them apart by its which argument; dismissing the
	 * dialog by back calls the cancel listener.
	 */
	private void showConfirmDialog(String message,DialogInterface.OnClickListener responseHandler,DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,responseHandler).setNegativeButton(android.R.string.cancel,responseHandler).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Codes 1, 2 and 3 map to ringtone, notification and alarm and use the index saved in
	 * pendingRequestArg. A denial or an empty result sets nothing. The pending request is cleared
	 * afterwards for every code, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingRequestArg,RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingRequestArg,RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingRequestArg,RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	/**
	 * Asks the user to allow changes to system settings. OK opens the system screen for this
	 * package with request code 50 and leaves the pending request in place for onActivityResult;
	 * cancel or dismissal clears it.
	 */
	private void ensureWriteSettingsThenSet(int type,int id)
	{
		pendingRequestCode = type;
		pendingRequestArg = id;
		String confirmMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener responseHandler = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog,int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garnerix.djpongpongremix"));
						startActivityForResult(intent,50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(confirmMessage,responseHandler,cancelListener);
	}
	/**
	 * Before API 23 there is no write-settings grant, so access counts as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean granted;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(this);
		}
		else
		{
			granted = true;
		}
		return granted;
	}
	/**
	 * Fills the track info fields from live-stream statistics and shows dialog 2, via the
	 * handler's queue. Example: title "Radio" with description "Jazz" gives "Radio", two line
	 * separators, then "Jazz". With no statistics, or the empty StationInfo, only the title
	 * remains and the statistics text is empty.
	 */
	void showTrackInfo(final AudioItem item,final StationInfo info)
	{
		// The fetch is over, so the pending markers are cleared before the dialog work runs.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) creates it anew.
					Audio624714.this.removeDialog(3);
					// The empty check compares against StationInfo.empty() by reference.
					if ((info != null) && (info != StationInfo.empty()))
					{
						String nl = System.getProperty("line.separator");
						if (info.getDescription().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl + info.getDescription();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// The statistics text lists the online state, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, one per line.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners,info.currentListeners,info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners,info.peakListeners) + nl + getString(R.string.metadata_max_listeners,info.maxListeners) + nl + getString(R.string.metadata_bitrate,info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album, year and scroll position are cleared after the title is set.
					resetTrackInfo();
					trackInfoDescription = item.description;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.url);
				}
			});
		}
	}
	/**
	 * Leaves the title, statistics text and description alone; callers set those.
	 */
	void resetTrackInfo()
	{
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoScrollY = 0;
	}
	/**
	 * False for null and for the URL that last failed, so a failing stream is not fetched again.
	 */
	private boolean isNewUrl(String url)
	{
		return ((url != null) && !(url.equals(lastFailedUrl)));
	}
	/**
	 * Dialog 2 shows the track info view, and both OK and cancel clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancel stops the fetch and removes the dialog.
	 * Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		switch (dialogId)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog,int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = dialogBuilder.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							// removeDialog also drops the cached instance, so a later track info
							// request rebuilds it.
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}
	/**
	 * Preparing dialog 2 copies the stored fields into its view. Preparing dialog 3 starts the
	 * fetch for pendingItem, chosen by item kind. Live streams query statistics unless their URL
	 * already failed, assets are read from the asset folder, and anything else is fetched by URL.
	 * Results come back through the listeners, which lead to showTrackInfo or dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int dialogId,Dialog dialog)
	{
		super.onPrepareDialog(dialogId,dialog);
		if (dialogId == 2)
		{
			updateTrackInfoViews();
			updateTrackInfoLayout();
		}
		else if (dialogId == 3)
		{
			AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.kind.isLive())
				{
					if (isNewUrl(item.url))
					{
						pendingItem = item;
						OnlineStatsListener listener = new OnlineStatsListener(this,item);
						OnlineStatsTask pendingTask = new OnlineStatsTask(listener);
						this.pendingTask = pendingTask;
						pendingTask.execute(item.url);
					}
					else
					{
						// A stream whose statistics failed before gets the empty info at once.
						StationInfo stationInfo = StationInfo.empty();
						showTrackInfo(item,stationInfo);
					}
				}
				else
				{
					pendingItem = item;
					final TrackInfoListener listener = new TrackInfoListener(this,item);
					if (item.isAsset())
					{
						AssetMetadataTask pendingTask = new AssetMetadataTask(listener);
						this.pendingTask = pendingTask;
						try
						{
							String itemUrl = item.url;
							// A dialog restored after a turn is prepared before the list is back; the
							// asset is then not found and the item's own details are shown.
							String folder = (playlist != null) ? playlist.folder : null;
							// A non-empty playlist folder is prefixed; for example, folder "music"
							// and url "a.mp3" open "music/a.mp3".
							if ((folder != null) && (!("".equals(folder))))
							{
								itemUrl = folder + "/" + itemUrl;
							}
							AssetFileDescriptor afd = getAssets().openFd(itemUrl);
							pendingTask.execute(afd);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fallback runnable shows the
							// item's own title and description.
							e.printStackTrace();
							this.pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new FallbackLoadRunnable(this,item));
							}
						}
					}
					else
					{
						HttpMetadataTask pendingTask = new HttpMetadataTask(listener);
						this.pendingTask = pendingTask;
						pendingTask.execute(item.url);
					}
				}
			}
			else
			{
				// With no item, the dialog is removed and an error toast is shown on the next turn
				// of the queue.
				if (handler != null)
				{
					handler.post(new ResetTrackInfoRunnable(this));
				}
			}
		}
	}
	/**
	 * Shows the stored title, or the track_has_no_title text when the title is null or empty; does
	 * nothing while dialog 2 is not flagged as showing.
	 */
	void updateTrackInfoViews()
	{
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			TextView title = (TextView)(trackInfoView.findViewById(R.id.title_text));
			if (title != null)
			{
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				{
					title.setText(trackInfoTitle);
				}
				else
				{
					title.setText(getString(R.string.track_has_no_title));
				}
			}
		}
	}
	/**
	 * Each section (artist, album, year, statistics and description) shows its heading, divider
	 * and text only when its field is non-empty, and hides all three otherwise.
	 */
	void updateTrackInfoLayout()
	{
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistDividerCaption = trackInfoView.findViewById(R.id.artist_line);
			TextView artistCaption = (TextView)(trackInfoView.findViewById(R.id.artist_text));
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistDividerCaption != null)
				{
					artistDividerCaption.setVisibility(View.VISIBLE);
				}
				if (artistCaption != null)
				{
					artistCaption.setText(trackInfoArtist);
					artistCaption.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistDividerCaption != null)
				{
					artistDividerCaption.setVisibility(View.GONE);
				}
				if (artistCaption != null)
				{
					artistCaption.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumDividerCaption = trackInfoView.findViewById(R.id.album_line);
			TextView albumCaption = (TextView)(trackInfoView.findViewById(R.id.album_text));
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumDividerCaption != null)
				{
					albumDividerCaption.setVisibility(View.VISIBLE);
				}
				if (albumCaption != null)
				{
					albumCaption.setText(trackInfoAlbum);
					albumCaption.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumDividerCaption != null)
				{
					albumDividerCaption.setVisibility(View.GONE);
				}
				if (albumCaption != null)
				{
					albumCaption.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearDividerCaption = trackInfoView.findViewById(R.id.year_line);
			TextView yearCaption = (TextView)(trackInfoView.findViewById(R.id.year_text));
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearDividerCaption != null)
				{
					yearDividerCaption.setVisibility(View.VISIBLE);
				}
				if (yearCaption != null)
				{
					yearCaption.setText(trackInfoYear);
					yearCaption.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearDividerCaption != null)
				{
					yearDividerCaption.setVisibility(View.GONE);
				}
				if (yearCaption != null)
				{
					yearCaption.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastDividerCaption = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastCaption = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastDividerCaption != null)
				{
					shoutcastDividerCaption.setVisibility(View.VISIBLE);
				}
				if (shoutcastCaption != null)
				{
					shoutcastCaption.setText(trackInfoShoutcast);
					shoutcastCaption.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastDividerCaption != null)
				{
					shoutcastDividerCaption.setVisibility(View.GONE);
				}
				if (shoutcastCaption != null)
				{
					shoutcastCaption.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionDividerCaption = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionCaption = (TextView)(trackInfoView.findViewById(R.id.description_text));
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionDividerCaption != null)
				{
					descriptionDividerCaption.setVisibility(View.VISIBLE);
				}
				if (descriptionCaption != null)
				{
					descriptionCaption.setText(trackInfoDescription);
					descriptionCaption.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
					if (scrollView != null)
					{
						// Scrolling is posted so it runs after the description has been laid out;
						// before that, the scroll view has nothing to scroll.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0,trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionDividerCaption != null)
				{
					descriptionDividerCaption.setVisibility(View.GONE);
				}
				if (descriptionCaption != null)
				{
					descriptionCaption.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Request 50 returns from the write-settings screen. If access is now granted and a request is
	 * pending, the storage permission step continues with it; if access is still missing, the
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if (50 == requestCode)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
				{
					ensureStoragePermissionThenSet(pendingRequestCode,pendingRequestArg);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE says otherwise.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	/**
	 * Validates before handing the work to SetRingtoneService: external storage must be mounted, a
	 * playlist present, the index valid and the item not live, and a ringtone also needs
	 * telephony. Each failure shows its own toast. The service reports back through the
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsSound(int index,int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (!(item.kind.isLive()))
					{
						if (!(isPhoneDevice()) && (soundType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this,SetRingtoneService.class);
							intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_ITEM",item);
							intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
							intent.putExtra("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_TYPE",soundType);
							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getSoundTypeName(soundType)),Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(soundType)),Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only the three RingtoneManager types are accepted; setAsSound, the only caller here, passes
	 * one of them.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Builds the share text. Title "Song", album "A", year "2001" gives "Song (A, 2001)". With
	 * only an artist "B" it gives "Song (B)". Without a title the URL is used. A non-empty result
	 * is wrapped in the "listening to" string; an empty one is left to the caller's fallback.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				if ((album != null) && (album.length() > 0))
				{
					haveAlbum = true;
				}
				if ((artist != null) && (artist.length() > 0))
				{
					haveArtist = true;
				}
				if ((year != null) && (year.length() > 0))
				{
					haveYear = true;
				}
				if ((haveAlbum) || (haveArtist) || (haveYear))
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				// Example: "Song (A)" for an item that shows its URL u becomes "Song (A) u".
				if (item.showsUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}
				description = title;
			}
			else
			{
				String url = item.url;
				if ((url != null) && (url.length() > 0))
				{
					description = item.url;
				}
			}
		}
		if (description.length() > 0)
		{
			description = getString(R.string.listening_to,description);
		}
		return description;
	}
	/**
	 * Routes the control buttons. Play and pause always go to the service. Prev and next go to the
	 * service only when it plays this list; otherwise they just move the local selection and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId();
		if (id == R.id.play)
		{
			if (null != audioService)
			{
				// Play hands the local list to the service and starts at its current index, or at
				// 0 without a list.
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent startIntent = new Intent(audioService.playAction(),null,this,(audioService.getClass()));
				startIntent.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX",playlist != null? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE",0);
				startService(startIntent);
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (null != audioService)
			{
				Intent intent = new Intent(audioService.pauseAction(),null,this,(audioService.getClass()));
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (null != audioService)
			{
				Intent intent = new Intent(audioService.stopAction(),null,this,(audioService.getClass()));
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlaybackOfPlaylist())
			{
				Intent intent = new Intent(audioService.prevAction(),null,this,(audioService.getClass()));
				startService(intent);
			}
			else if (playlist != null)
			{
				// Moving the local cursor does not start playback.
				playlist.playPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				else
				{
					return;
				}
			}
			else
			{
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaybackOfPlaylist())
			{
				Intent intent = new Intent(audioService.nextAction(),null,this,(audioService.getClass()));
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				else
				{
					return;
				}
			}
			else
			{
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	/**
	 * Expands the refresh item's action view as a spinner; with no menu yet, the request is
	 * remembered in startProgressWhenReady.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	/**
	 * Collapses the spinner and forgets any deferred request.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Redraws the seek bar, times, title and buttons from the service when it plays this list.
	 * Otherwise it resets them to the idle state and redraws the rows. Nothing happens without a
	 * seek bar view.
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)(findViewById(R.id.seekbar));
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlaybackOfPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// A title from the service replaces the shown one only when the view was
					// released, nothing was shown yet, or the no_track text is up; otherwise, as
					// with an error text from the ERROR broadcast, the shown title stays.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starting the poller here keeps the position moving after the controls are
					// rebuilt.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// User drags always update the time text, but seek only while the service still
				// plays this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
					{
						if ((fromUser) && (audioService != null))
						{
							if (isPlaybackOfPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		else
		{
			return;
		}
	}
	/**
	 * Asks the manager to load Audio624714_playlist.json if it is younger than maxPlaylistAge ms;
	 * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxPlaylistAge)
	{
		Intent intent = new Intent("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.action.LOAD",null,this,Audio624714_PlaylistManager.class);
		intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME","Audio624714_playlist.json");
		intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.MAX_AGE_MILLISECS",maxPlaylistAge);
		startService(intent);
	}
	/**
	 * The list is handed over through the manager's static holder before the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.action.SAVE",null,this,Audio624714_PlaylistManager.class);
		intent.putExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.FILENAME","Audio624714_playlist.json");
		Audio624714_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Pause shows only while this list is playing; in every other case play shows.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean isPlaying = playing && (isPlaybackOfPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton)(findViewById(R.id.play));
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)(findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Sequential uses the plain shuffle icon in inactiveColor; shuffle keeps the current icon and
	 * tints it with activeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)(findViewById(R.id.indicator_shuffle));
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * One-track repeat switches to the repeat-one icon and all-tracks uses the plain icon, both in
	 * activeColor; OFF and any other value get inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)(findViewById(R.id.indicator_repeat));
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeHelper.getThemeColor(this,R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
		else
		{
			return;
		}
	}
	/**
	 * View lookups are cached after the first success, so these setters call findViewById until
	 * the view is found and then reuse it.
	 */
	private void setTotalTimeText(String timeStr)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)(findViewById(R.id.time_total));
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(timeStr);
		}
	}
	private void setCurrentTimeText(String timeStr)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)(findViewById(R.id.time_current));
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeStr);
		}
	}
	/**
	 * statusText changes even when the view is missing, so the saved state still holds the latest
	 * title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)(findViewById(R.id.track_title));
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	/**
	 * Acts only once the time view has been found; stopping the blink leaves the text visible.
	 */
	private void resetBlink()
	{
		if ((blinkTimer != null) && (timeCurrentView != null))
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	// Hands the newly loaded playlist to the service, keeping the service's current track when it plays an equal list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			// A service without a list simply takes the new one.
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// Callers set the playlist field to newPlaylist first, so this compares the
				// service's list with the new one. A service on a different list that is neither
				// equivalent nor the same keeps its list and gets nothing.
				if (!(servicePlaylist.isEquivalent(playlist)))
				{
					if (!(servicePlaylist.isSameAs(newPlaylist)))
					{
						return;
					}
					// The current track comes from the service list's index if that item still
					// matches the service's item; otherwise the item is searched in the new list,
					// first as an item and then by URL. Example: the service plays URL u at index
					// 2 of its list and u sits at index 5 in the new list, so index 5 becomes
					// current.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !(AudioItem.sameTrack(servicePlaylist.getItem(currentIndex),audioService.getCurrentItem())))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(item.url);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list records the service's playback state before the handover.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}
	/**
	 * Turns playback broadcasts into UI updates; every broadcast is ignored unless the service
	 * plays this screen's list.
	 */
	public class AudioServiceReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if (!(isPlaybackOfPlaylist()))
			{
				return;
			}
			if ("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.garnerix.djpongpongremix.extra.STATE");
				int playerType = intent.getIntExtra("com.garnerix.djpongpongremix.extra.PLAYER_TYPE",0);
				// valueOf throws if the STATE extra names no PlaybackState.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState)
				{
					// Playing refreshes everything and ends any blink.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayButtons(true);
						resetBlink();
						break;
					}
					// Preparing already shows the pause button and resets the position to 0:00.
					case Preparing:
					{
						if (null != audioService)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped rewinds the display and blanks the title, unless it is unset or
					// already shows no_track.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)(Audio624714.this.findViewById(R.id.seekbar));
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						resetBlink();
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					}
					case Paused:
					{
						updatePlayButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// Rows are redrawn after every state change, so the per-row state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.garnerix.djpongpongremix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.garnerix.djpongpongremix.extra.SEEK_POSITION",0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.garnerix.djpongpongremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.garnerix.djpongpongremix.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a new text is
				// blanked, unless the shown title is unset or no_track.
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.garnerix.djpongpongremix.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; updatePlaybackUi leaves it there until the
				// view is released.
				String errorMessage = intent.getStringExtra("com.garnerix.djpongpongremix.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
		}
	}
	/**
	 * Receives the manager's results and installs the new list. LOADED and EXPANDED both adopt the
	 * manager's list with the stored modes, sync it to the service and refresh the screen.
	 * NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if ("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// list, or holds the list this screen showed until now.
				boolean startPlaying = ((audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio624714_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					Audio624714.this.refreshPlaylistAdapter();
					Audio624714.this.updateShuffleIndicator(Audio624714.this.getShuffleMode());
					Audio624714.this.updateRepeatIndicator(Audio624714.this.getRepeatMode());
					// A loaded list is saved back at once, with the modes applied above.
					savePlaylist();
					// The list is handed to the service again after syncServicePlaylist, which may
					// have returned without handing it over.
					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					Audio624714.this.updatePlaybackUi();
					if ((audioService != null) && (isPlaybackOfPlaylist()) && (AudioService.PlaybackState.Paused == audioService.getState()))
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too old saved list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean startPlaying = ((audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio624714_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					Audio624714.this.refreshPlaylistAdapter();
					Audio624714.this.updateShuffleIndicator(Audio624714.this.getShuffleMode());
					Audio624714.this.updateRepeatIndicator(Audio624714.this.getRepeatMode());
					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The spinner is hidden even when the manager has no list to give.
				Audio624714.this.hideRefreshSpinner();
			}
			else if ("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.garnerix.djpongpongremix.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only an expansion error changes the screen, by hiding the spinner; load and
					// save errors are ignored. valueOf throws on an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							Audio624714.this.hideRefreshSpinner();
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}
	/**
	 * Matches the ringtone service's success and error broadcasts; neither one changes the screen.
	 */
	public class SetRingtoneReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if ("com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.garnerix.djpongpongremix.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	/**
	 * Reconciles the cache entry of every playlist item with the files on disk and with the
	 * service, off the main thread, and redraws the rows if anything changed. It reads the
	 * activity's fields through activity, which the cache connection sets before execute.
	 */
	final class CacheRefreshTask
		extends
			AsyncTask
	{
		Audio624714 activity;
		@Override
		protected final void onCancelled() { }
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// fileExists below is false whenever isNetworkAllowed is false, as well as for an
				// empty path or a missing file.
				boolean isNetworkConnected = ConnectivityUtil.isNetworkAllowed();
				boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
					// AudioItem.none() is used when the service plays another list, so no item
					// here counts as current.
					AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.isItemPresent(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A kept file that fails the check is unpinned. A finished
								// download that passes is pinned, and one that fails goes back to
								// NONE.
								if (cacheItem.pinned)
								{
									boolean fileExists = (isNetworkConnected && (activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && ((new File(activity.audioCacheService.getItemPath(url))).exists()));
									if (!(fileExists))
									{
										activity.audioCacheService.setItemPinned(url,false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = (isNetworkConnected && (activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && ((new File(activity.audioCacheService.getItemPath(url))).exists()));
									if (fileExists)
									{
										activity.audioCacheService.setItemPinned(url,true);
									}
									else
									{
										activity.audioCacheService.setItemState(url,CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are requested when downloads are allowed, if they
								// are remote and not live.
								if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if ((item.isRemote()) && (!(item.kind.isLive())))
									{
										activity.audioCacheService.requestDownload(item.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark on an item the service is not
									// playing becomes STOPPED.
									if (!(serviceHasPlaylist) || !(isCurrent))
									{
										activity.audioCacheService.setItemState(url,CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service's own state.
							if ((serviceHasPlaylist) && (isCurrent))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(url,CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(url,CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(url,CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the pin checks run; items that need no change skip
					// the result flag through continue.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.audioCacheService.isItemPresent(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned)
								{
									boolean fileExists = (isNetworkConnected && (activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && ((new File(activity.audioCacheService.getItemPath(url))).exists()));
									if (!(fileExists))
									{
										activity.audioCacheService.setItemPinned(url,false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = (isNetworkConnected && (activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && ((new File(activity.audioCacheService.getItemPath(url))).exists()));
									if (fileExists)
									{
										activity.audioCacheService.setItemPinned(url,true);
									}
									else
									{
										activity.audioCacheService.setItemState(url,CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}
		@Override
		protected final void onPostExecute(Object p)
		{
			// true means at least one entry changed; false, or a cancelled task, leaves the rows
			// alone.
			boolean result = (Boolean)p;
			if (isCancelled())
			{
				return;
			}
			if (!(result))
			{
				return;
			}
			if (activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Carries one live item and the activity to the statistics task's callbacks. Statistics go on
	 * to showTrackInfo, and errors only record the URL.
	 */
	static final class OnlineStatsListener implements OnlineStatsTask.ResultListener
	{
		final AudioItem track;
		
		OnlineStatsListener(final Audio624714 outer, final AudioItem item)
		{
			track = item;
			this.outer = outer;
		}
		
		final Audio624714 outer;
		
		/**
		 * @see com.garnerix.djpongpongremix.OnlineStatsTask.ResultListener#onTrackLoaded(com.garnerix.djpongpongremix.StationInfo)
		 */
		@Override
		public final void onTrackLoaded(final StationInfo $stationInfo)
		{
			outer.showTrackInfo(track, $stationInfo);
		}
		
		/**
		 * @see com.garnerix.djpongpongremix.OnlineStatsTask.ResultListener#onError(java.lang.String, int)
		 */
		@Override
		public final void onError(final String $url, final int $statusCode)
		{
			// Only status codes -3 and -1 keep the failing stream's URL; any other error is dropped.
			if ($statusCode == -3 || $statusCode == -1)
			{
				outer.lastFailedUrl = $url;
			}
			
			return;
		}
	}
	/**
	 * Puts the file metadata for one item into the dialog fields and shows dialog 2. A null result
	 * leaves artist, album and year empty, and the statistics text is always empty for files.
	 */
	static final class TrackInfoListener implements TrackInfoCallback
	{
		final AudioItem track;
		
		TrackInfoListener(final Audio624714 outer, final AudioItem item)
		{
			track = item;
			this.outer = outer;
		}
		
		final Audio624714 outer;
		
		/**
		 * @see com.garnerix.djpongpongremix.TrackInfoCallback#onTrackInfo(com.garnerix.djpongpongremix.TrackInfo)
		 */
		@Override
		public final void onTrackInfo(final TrackInfo $trackInfo)
		{
			outer.removeDialog(3);
			outer.resetTrackInfo();
			outer.trackInfoTitle = track.title;
			if ($trackInfo != null)
			{
				outer.trackInfoArtist = $trackInfo.artist;
				outer.trackInfoAlbum = $trackInfo.album;
				outer.trackInfoYear = $trackInfo.year;
			}
			else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = track.description;
			outer.updateTrackInfoViews();
			outer.showingTrackInfo = true;
			outer.updateTrackInfoLayout();
			// showDialog(2) runs onPrepareDialog, which copies these fields into the view again.
			outer.showDialog(2);
			
			return;
		}
	}
	/**
	 * Shows dialog 2 with the item's own title and description when its asset cannot be opened.
	 */
	static final class FallbackLoadRunnable implements Runnable
	{
		final AudioItem track;
		
		FallbackLoadRunnable(final Audio624714 outer, final AudioItem item)
		{
			track = item;
			this.outer = outer;
		}
		
		final Audio624714 outer;
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run()
		{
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
	 * Ends a track info request that had no item: dialog 3 is removed and the
	 * unable_to_get_track_info toast is shown.
	 */
	static final class ResetTrackInfoRunnable implements Runnable
	{
		ResetTrackInfoRunnable(final Audio624714 outer)
		{
			this.outer = outer;
		}
		
		final Audio624714 outer;
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run()
		{
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
