/*
 * Commands arrive as start intents (play, pause, stop, previous, next), and bound screens call the
 * public getters and setters directly. Each track gets a fresh MediaPlayer that is prepared
 * asynchronously; onPrepared starts it, and onCompletion asks the playlist for the next index.
 * Every state change goes through setState, which mirrors the state into the playlist, broadcasts
 * it and rebuilds or removes the foreground notification. Autoplay of a list the service does not
 * hold is deferred: the manager's load intent is fired, and the static onPlaylistLoaded later hops
 * to the main thread to start it.
 */
package com.garnerix.djpongpongremix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Playback service every audio screen binds: plays the playlist it is handed with MediaPlayer,
 * moves on by the playlist's repeat and shuffle modes, and reports its state through local
 * broadcasts and a notification that reopens the owning screen.
 */
public class AudioService extends Service
	implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener
{
	/**
	 * Preparing lasts from prepareAsync until onPrepared; Stopped also covers the state after a
	 * failure.
	 */
	public enum PlaybackState { Playing, Preparing, Stopped, Paused }

	private static final String ACTION_PLAY = "com.garnerix.djpongpongremix.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.garnerix.djpongpongremix.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.garnerix.djpongpongremix.audio.action.STOP";
	private static final String ACTION_PREV = "com.garnerix.djpongpongremix.audio.action.PREV";
	private static final String ACTION_NEXT = "com.garnerix.djpongpongremix.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.garnerix.djpongpongremix.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.garnerix.djpongpongremix.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.garnerix.djpongpongremix.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.garnerix.djpongpongremix.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garnerix.djpongpongremix.extra.PLAYLIST_LOAD_INTENT";
	private static final String NOTIFICATION_CHANNEL = "audio_playback";

	// The running instance, so the playlist managers' static calls reach it.
	private static volatile AudioService runningService;

	// Start index of a PLAY request that names no track, and of an autoplay waiting for its list.
	public int trackIndex;

	private final AudioBinder<AudioService> binder = new AudioBinder<AudioService>(this);
	/**
	 * Main-looper handler, so callbacks from the managers' worker threads touch the player only on
	 * the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist currentPlaylist;
	private AudioItem currentItem;
	private boolean streaming;
	private int playerType;
	private boolean autoPlay;
	private String autoPlayPlaylistId;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,getString(R.string.audio_service_notification_channel),NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)(getSystemService(NOTIFICATION_SERVICE))).createNotificationChannel(channel);
		}
		// Set last, once the broadcaster and channel exist, so static callers never reach a
		// half-built service.
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Keeps the previous player type when the bind intent carries none.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE,playerType);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE,playerType);
			// A missing track index falls back to trackIndex; -1 later means the playlist's
			// current index.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX,trackIndex);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// An autoplay for a list the service does not hold waits until the manager has loaded
			// that list, then plays it from onPlaylistLoaded.
			if ((playlistId != null) && (loadIntent != null) && ((currentPlaylist == null) || !(playlistId.equals(currentPlaylist.id))))
			{
				trackIndex = index;
				autoPlay = true;
				autoPlayPlaylistId = playlistId;
				String title = intent.getStringExtra(EXTRA_TITLE);
				if (title != null)
				{
					// Sent before loading so the screen can show the title while the list is still
					// being fetched.
					broadcastNowPlayingText(title);
				}
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// The load intent can no longer be sent, so nothing will call back; the
					// pending autoplay is dropped.
					autoPlay = false;
				}
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			// Pausing only applies to a playing player; a pause while Preparing is ignored.
			if ((player != null) && (state == PlaybackState.Playing))
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stopPlayback();
			// A screen that is still bound keeps the service alive after stopSelf until it
			// unbinds.
			stopSelf();
		}
		else if (ACTION_PREV.equals(action))
		{
			// playPrevious and advance move the playlist's index themselves, and playTrack then
			// plays whatever index they chose.
			if ((currentPlaylist != null) && (currentPlaylist.playPrevious()))
			{
				playTrack(currentPlaylist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if ((currentPlaylist != null) && (currentPlaylist.advance(Playlist.AdvanceReason.MANUAL)))
			{
				playTrack(currentPlaylist.getCurrentIndex());
			}
		}
		// Not restarted after being killed, so a null intent is only handled defensively.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Cleared only when it still points to this instance, so a newer instance's registration
		// survives.
		if (runningService == this)
		{
			runningService = null;
		}
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	// A paused track resumes; the track already playing or preparing goes on; any other starts.
	private void play(int index)
	{
		if (currentPlaylist == null)
		{
			return;
		}
		if (index < 0)
		{
			// For example, a current index of -1 (nothing chosen yet) becomes 0, the first track.
			index = Math.max(currentPlaylist.getCurrentIndex(),0);
		}
		boolean sameTrack = (currentItem != null) && (AudioItem.sameTrack(currentPlaylist.getItem(index),currentItem));
		// Same track and Paused resumes; same track and Stopped restarts; same track while Playing
		// or Preparing does nothing; a different track always starts fresh.
		if ((sameTrack) && (state == PlaybackState.Paused))
		{
			currentPlaylist.setCurrentIndex(index);
			player.start();
			setState(PlaybackState.Playing);
		}
		else if (!(sameTrack) || (state == PlaybackState.Stopped))
		{
			playTrack(index);
		}
	}

	private void playTrack(int index)
	{
		// Releasing first means the old track stops and its player is freed even when the new
		// index turns out to be invalid.
		releasePlayer();
		if ((currentPlaylist == null) || !(currentPlaylist.isValidIndex(index)))
		{
			stopPlayback();
			return;
		}
		currentPlaylist.setCurrentIndex(index);
		currentItem = currentPlaylist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try
		{
			// Asset tracks lie under the playlist's folder; the others are played from the file the
			// cache keeps for them, else by URL.
			streaming = false;
			if (currentItem.isAsset())
			{
				// Asset urls are relative to the playlist's asset folder, e.g. folder "music" and
				// url "a.mp3" open "music/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(currentPlaylist.folder + "/" + currentItem.url);
				player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				afd.close();
			}
			else
			{
				// Only a pinned entry counts; an unpinned or unknown key gives "", and new
				// File("") never exists, so the track streams from its url.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				String cached = ((cache != null) && (cache.isCached(currentItem.url))) ? cache.getPath(currentItem.url) : "";
				streaming = !(new File(cached).exists());
				player.setDataSource((streaming) ? currentItem.url : cached);
			}
			// Preparation finishes in onPrepared, which starts playback; errors while preparing
			// arrive in onError.
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// Any setup failure, such as a missing asset or a bad url, stops playback and reports
			// the error instead of throwing.
			fail();
			return;
		}
		// Broadcast order: track changed, then Preparing, then the new title.
		broadcast(new Intent("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText(getTrackTitle());
	}

	private void stopPlayback()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void fail()
	{
		String title = getTrackTitle();
		stopPlayback();
		Intent intent = new Intent("com.garnerix.djpongpongremix.broadcast.ERROR");
		// The error text names the track that failed.
		intent.putExtra("com.garnerix.djpongpongremix.extra.ERROR_MESSAGE",getString(R.string.audio_service_error,title));
		broadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// advance returns false when the playlist's repeat and shuffle modes give no next track,
		// which ends playback.
		if ((currentPlaylist != null) && (currentPlaylist.advance(Playlist.AdvanceReason.COMPLETED)))
		{
			playTrack(currentPlaylist.getCurrentIndex());
		}
		else
		{
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp,int what,int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Intent intent = new Intent("com.garnerix.djpongpongremix.broadcast.POSITION_CHANGED");
		intent.putExtra("com.garnerix.djpongpongremix.extra.SEEK_POSITION",getPosition());
		broadcast(intent);
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (currentPlaylist != null)
		{
			// Mirrored into the playlist so holders of the playlist, not just the service, see the
			// player state.
			currentPlaylist.playerState = newState;
		}
		Intent intent = new Intent("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED");
		intent.putExtra("com.garnerix.djpongpongremix.extra.STATE",newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE,playerType);
		broadcast(intent);
		updateNotification();
	}

	private void broadcastNowPlayingText(String text)
	{
		Intent intent = new Intent("com.garnerix.djpongpongremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.garnerix.djpongpongremix.extra.NOW_PLAYING_TEXT",text);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	// The notification names the track; a tap reopens the screen that owns the playlist (its id
	// is the screen's class name) at the playing track.
	private void updateNotification()
	{
		// Stopping removes the notification and leaves the foreground; any other state re-posts it
		// under the same id, replacing the previous one.
		if (state == PlaybackState.Stopped)
		{
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL)
			.setSmallIcon((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
			.setContentTitle(getTrackTitle())
			.setOnlyAlertOnce(true)
			.setShowWhen(false);
		if ((currentPlaylist != null) && (currentPlaylist.id != null))
		{
			builder.setContentText(currentPlaylist.title);
			Intent screenIntent = new Intent();
			screenIntent.setClassName(this,currentPlaylist.id);
			screenIntent.putExtra("AutoPlayTrack",currentPlaylist.getCurrentIndex());
			screenIntent.putExtra("fromNotification",true);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
			// extras to the current track index.
			builder.setContentIntent(PendingIntent.getActivity(this,0,screenIntent,PendingIntent.FLAG_UPDATE_CURRENT));
		}
		startForeground(R.id.audio_playback_notification,builder.build());
	}

	private void playWhenLoaded(Playlist playlist)
	{
		// All conditions must hold: an autoplay is pending, the loaded list is the one it waits
		// for, and the saved index exists in it.
		if ((autoPlay) && (playlist != null) && (playlist.id != null) && (playlist.id.equals(autoPlayPlaylistId)) && (playlist.isValidIndex(trackIndex)))
		{
			// Cleared before playing so later loads or expansions of the same list do not restart
			// it.
			autoPlay = false;
			setPlaylist(playlist);
			playTrack(trackIndex);
		}
	}

	// Called by the playlist managers on their worker threads.
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		// Read once into a local so a concurrent onDestroy clearing the field cannot cause a null
		// dereference here.
		final AudioService service = runningService;
		if (service != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.playWhenLoaded(playlist);
				}
			});
		}
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
		// An expanded list is handled like a freshly loaded one, so a deferred autoplay can start
		// once remote playlist entries are expanded.
		onPlaylistLoaded(playlist);
	}

	public PlaybackState getState()
	{
		return state;
	}

	public Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	// True while the track comes over the network, not from a packaged asset or a downloaded file.
	public boolean isStreaming()
	{
		// False whenever stopped, even though currentItem and the streaming flag keep their last
		// values.
		return (hasTrack()) && (streaming);
	}

	public boolean hasTrack()
	{
		return (state != PlaybackState.Stopped) && (currentItem != null);
	}

	public String getTrackTitle()
	{
		return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	// Playing or paused: the player holds a prepared track.
	private boolean isPrepared()
	{
		// MediaPlayer only gives a valid position and duration after preparation, hence Playing or
		// Paused only.
		return (player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
	}

	// Position and duration in ms, -1 while nothing is prepared.
	public int getPosition()
	{
		return (isPrepared()) ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return (isPrepared()) ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		// Seeks made while preparing or stopped are dropped; a completed seek is reported by
		// onSeekComplete with the new position.
		if (isPrepared())
		{
			player.seekTo(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (currentPlaylist != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (currentPlaylist != null) ? currentPlaylist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String playAction()
	{
		return ACTION_PLAY;
	}

	public String pauseAction()
	{
		return ACTION_PAUSE;
	}

	public String stopAction()
	{
		return ACTION_STOP;
	}

	public String prevAction()
	{
		return ACTION_PREV;
	}

	public String nextAction()
	{
		return ACTION_NEXT;
	}
}
