/*
 * Drives AudioService straight through its controller, with ShadowMediaPlayer standing in for
 * playback. setUp gives Track 0, 1 and 2 durations of 1000, 2000 and 3000 ms, records each state,
 * track and error broadcast as a short string in events, and binds to reach the service. It then
 * hands the service a three-track remote list with index 0 and autoplay off. send starts one
 * command and idles the main looper, so preparation and its broadcasts have finished before a test
 * asserts. Tests check event order, resume position, the notification's tap intent, repeat modes,
 * both error paths, asset tracks and loading a list on demand.
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: bind, hand over a list, start actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Tracks resolve through the media info added in setUp, keyed by data source, so this address
	 * is only a key and no server is contacted.
	 */
	private static final String URL = "http://localhost:8089/test/track";
	/**
	 * Each entry is the action's last segment plus ":" and the state or error message, if any.
	 */
	private final List<String> events = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Replaced by every new MediaPlayer, so it names the player of the latest play; tests use it
	 * to raise errors.
	 */
	private MediaPlayer lastPlayer;

	@Before
	public void setUp()
	{
		Context context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 3; i++)
		{
			// The second argument is the preparation delay; 0 lets preparation complete when the
			// looper runs.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i + ".mp3"),new ShadowMediaPlayer.MediaInfo(1000 * (i + 1),0));
		}
		ShadowMediaPlayer.setCreateListener((player,shadow) -> lastPlayer = player);
		IntentFilter filter = new IntentFilter("com.garnerix.djpongpongremix.broadcast.STATE_CHANGED");
		filter.addAction("com.garnerix.djpongpongremix.broadcast.TRACK_CHANGED");
		filter.addAction("com.garnerix.djpongpongremix.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c,Intent intent)
			{
				String extra = intent.getStringExtra("com.garnerix.djpongpongremix.extra.STATE");
				if (extra == null)
				{
					extra = intent.getStringExtra("com.garnerix.djpongpongremix.extra.ERROR_MESSAGE");
				}
				// The greedy pattern removes everything up to the last dot:
				// "com.garnerix.djpongpongremix.broadcast.STATE_CHANGED" with state "Playing"
				// gives "STATE_CHANGED:Playing".
				events.add(intent.getAction().replaceAll(".*\\.","") + (extra != null ? ":" + extra : ""));
			}
		},filter);
		Intent bind = new Intent("com.garnerix.djpongpongremix.audio.action.START",null,context,AudioService.class);
		controller = Robolectric.buildService(AudioService.class,bind).create();
		// Reaches the service through the binder's reference, as a bound screen would.
		service = (AudioService)(((AudioBinder)(controller.get().onBind(bind))).serviceReference.get());
		playlist = list("remote","remote","remote");
		service.setPlaylist(playlist);
		service.trackIndex = 0;
		// Autoplay is off, so a list change or bind alone starts nothing and every test begins
		// with an explicit play.
		service.setAutoPlay(false);
	}

	private static Playlist list(String... types)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.garnerix.djpongpongremix.Audio624714","Audio624714");
		expander.path = "Audio624714/playlist_0";
		String[] files = new String[types.length];
		String[] titles = new String[types.length];
		for (int i = 0; i < types.length; i++)
		{
			files[i] = URL + i + ".mp3";
			titles[i] = "Track " + i;
		}
		// The empty array leaves the third field empty for every track; titles are "Track 0" to
		// "Track n-1".
		return expander.expand(files,titles,new String[0],types).getExpandedPlaylist();
	}

	private void send(String action,int trackIndex)
	{
		Intent intent = new Intent(action,null,RuntimeEnvironment.getApplication(),AudioService.class);
		if (trackIndex >= 0)
		{
			intent.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX",trackIndex);
		}
		controller.withIntent(intent).startCommand(0,1);
		// Without idling, preparation and its broadcasts would still be queued when the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(int millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPausePlay_preparesPlaysResumesAndNotifiesOwningScreen()
	{
		send(service.playAction(),1);
		assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]",events.toString());
		assertEquals("Track 1",service.getTrackTitle());
		// Track 1 was given 1000 * (1 + 1) = 2000 ms in setUp.
		assertEquals(2000,service.getDuration());
		assertTrue(service.isPlaying());
		assertEquals(AudioService.PlaybackState.Playing,playlist.playerState);
		idleFor(500);
		send(service.pauseAction(),-1);
		int position = service.getPosition();
		assertTrue(service.isPaused());
		send(service.playAction(),1);
		// Play with the paused track's index resumes rather than restarts: only Paused and Playing
		// follow, and the position is unchanged.
		assertEquals("[STATE_CHANGED:Paused, STATE_CHANGED:Playing]",events.subList(3,5).toString());
		assertEquals(position,service.getPosition());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Tapping the notification reopens the list's owning screen with the track to play and a
		// flag marking where it came from.
		assertEquals("com.garnerix.djpongpongremix.Audio624714",tap.getComponent().getClassName());
		assertEquals(1,tap.getIntExtra("AutoPlayTrack",-1));
		assertTrue(tap.getBooleanExtra("fromNotification",false));
	}

	@Test
	public void nextAndCompletion_followRepeatMode()
	{
		send(service.playAction(),2);
		// At the last track with repeat off, next keeps Track 2.
		send(service.nextAction(),-1);
		assertEquals("Track 2",service.getTrackTitle());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.nextAction(),-1);
		// ALL_TRACKS wraps next from the last track back to Track 0.
		assertEquals("Track 0",service.getTrackTitle());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		events.clear();
		// Track 0 lasts 1000 ms, so after 1100 ms it has completed and ONE_TRACK starts it again.
		idleFor(1100);
		assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]",events.toString());
		assertEquals("Track 0",service.getTrackTitle());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.playAction(),2);
		// Track 2 lasts 3000 ms; after 3100 ms with repeat off playback ends, and the last event
		// is Stopped.
		idleFor(3100);
		assertFalse(service.hasTrack());
		assertEquals("STATE_CHANGED:Stopped",events.get(events.size() - 1));
	}

	@Test
	public void stop_broadcastsStoppedAndEndsTheNotification()
	{
		send(service.playAction(),0);
		send(service.stopAction(),-1);
		assertEquals("STATE_CHANGED:Stopped",events.get(events.size() - 1));
		// -1 marks that no track is loaded after stop.
		assertEquals(-1,service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failingDataSource_broadcastsError()
	{
		// A preparation delay of -1 leaves preparation pending, so the test raises the error
		// itself below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "1.mp3"),new ShadowMediaPlayer.MediaInfo(1000,-1));
		send(service.playAction(),1);
		shadowOf(lastPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Stopped, ERROR:Unable to play Track 1]",events.toString());
		events.clear();
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "2.mp3"),new IOException("no such file"));
		send(service.playAction(),2);
		// An exception from setting the source ends the play before TRACK_CHANGED or Preparing is
		// sent.
		assertEquals("[STATE_CHANGED:Stopped, ERROR:Unable to play Track 2]",events.toString());
	}

	@Test
	public void assetTrack_opensTheFileUnderThePlaylistFolder() throws IOException
	{
		// An asset reaches the player as a file descriptor, named here by its offset in the package.
		DataSource.setFileDescriptorTransform((fd,offset) -> "asset@" + offset);
		try
		{
			// The asset's offset in the package is the key the transform above produces for its
			// file descriptor.
			long offset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio624714/playlist_0/track_2.wav").getStartOffset();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset),new ShadowMediaPlayer.MediaInfo(4321,0));
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.garnerix.djpongpongremix.Audio624714","Audio624714");
			expander.path = "Audio624714/playlist_0";
			playlist = expander.expand(new String[] { "track_2.wav", "missing.wav" },new String[] { "Two", "Gone" },new String[0],new String[] { "asset", "asset" }).getExpandedPlaylist();
			service.setPlaylist(playlist);
			send(service.playAction(),0);
			assertTrue(service.isPlaying());
			assertEquals(4321,service.getDuration());
			// An asset opened as a file descriptor does not count as streaming.
			assertFalse(service.isStreaming());
			send(service.playAction(),1);
			assertEquals("ERROR:Unable to play Gone",events.get(events.size() - 1));
		}
		finally
		{
			// The transform is static, so it is reset even if an assertion fails.
			DataSource.reset();
		}
	}

	@Test
	public void autoplayOfAnUnloadedList_loadsItThenPlays() throws Exception
	{
		// With no list the service cannot play at once; the play intent carries the list id and a
		// PendingIntent that loads it.
		service.setPlaylist(null);
		Context context = RuntimeEnvironment.getApplication();
		Intent load = new Intent("com.garnerix.djpongpongremix.Audio624714.PlaylistManager.action.LOAD",null,context,Audio624714_PlaylistManager.class);
		Intent play = new Intent(service.playAction(),null,context,AudioService.class);
		play.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX",2);
		play.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_ID",playlist.id);
		play.putExtra("com.garnerix.djpongpongremix.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(context,1,load,0));
		controller.withIntent(play).startCommand(0,1);
		// The service asks for the list by starting the load intent it was given.
		assertEquals(load.getAction(),shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		// The test stands in for the playlist manager by handing the loaded list to the service
		// itself.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Track 2",service.getTrackTitle());
		assertTrue(service.isPlaying());
	}
}
