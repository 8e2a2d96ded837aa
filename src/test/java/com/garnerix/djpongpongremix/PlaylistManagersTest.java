/*
 * Drives each of the four screens' playlist managers (IntentServices) with the intents its screen
 * would send, and checks the one local broadcast each request answers with. listen must come
 * before handle: it replaces the broadcasts list with a fresh receiver list, and answer reads only
 * that list. handle runs onHandleIntent directly, then idles the main looper so the queued local
 * broadcasts are delivered. expand stores a shell playlist in the manager's static slot before
 * building the intent, so the EXPAND it returns has something to fill.
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The rules the four playlist managers share, each manager driven with the intents its screen
 * sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Ends with a dot so it can prefix both class names and action strings directly.
	 */
	private static final String PACKAGE = "com.garnerix.djpongpongremix.";
	private static final String[] SCREENS = {"Audio624714", "Audio624716", "Audio625208", "Audio625223"};
	private final Context context = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;

	/**
	 * Example: action("Audio624714", "action.LOAD") gives
	 * "com.garnerix.djpongpongremix.Audio624714.PlaylistManager.action.LOAD"; actions carry the
	 * screen, extras (below) do not.
	 */
	private static String action(String screen, String name)
	{
		return PACKAGE + screen + ".PlaylistManager." + name;
	}

	private static String extra(String name)
	{
		return PACKAGE + "PlaylistManager.extra." + name;
	}

	/**
	 * Throws ClassNotFoundException when no such manager exists, and ClassCastException if the
	 * class is not an IntentService.
	 */
	private Class<? extends IntentService> manager(String screen) throws Exception
	{
		return Class.forName(PACKAGE + screen + "_PlaylistManager").asSubclass(IntentService.class);
	}

	/** The screen's manager answers from now on, in the order sent. */
	private void listen(String screen)
	{
		IntentFilter filter = new IntentFilter();
		// The five answer kinds a manager can send; anything else it broadcasts is not recorded.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(action(screen, "broadcast." + name));
		}
		broadcasts = ShippedContent.broadcasts(filter);
	}

	/** Runs the intent on the manager's worker, then lets the main thread deliver its answers. */
	private static void handle(IntentService service, Intent intent)
	{
		ShippedContent.handle(service, intent);
		// Local broadcasts are delivered on the main looper; without this idle the list would
		// still be empty when answer runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String answer()
	{
		// Exactly one answer, so a request answered twice fails here too.
		assertEquals(1, broadcasts.size());
		// The greedy ".*\\." strips up to the last dot: "...broadcast.PLAYLIST_NOT_LOADED" with
		// STATUS "ERROR_LOADING" becomes "PLAYLIST_NOT_LOADED:ERROR_LOADING"; a missing STATUS
		// shows as ":null".
		return broadcasts.get(0).getAction().replaceAll(".*\\.", "") + ":" + broadcasts.get(0).getStringExtra(extra("STATUS"));
	}

	/** The EXPAND request as the screen makes it: its empty shell in the manager's slot, its shipped arrays. */
	private Intent expand(String screen, int folder) throws Exception
	{
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
		shell.path = screen + "/playlist_" + folder;
		shell.ownerClassName = PACKAGE + screen;
		Playlist list = shell.build();
		// Audio625208's manager names its slot setter setLoadedPlaylist; the default branch covers
		// Audio625223 and any other string.
		switch (screen)
		{
			case "Audio624714": Audio624714_PlaylistManager.setCurrentPlaylist(list); break;
			case "Audio624716": Audio624716_PlaylistManager.setCurrentPlaylist(list); break;
			case "Audio625208": Audio625208_PlaylistManager.setLoadedPlaylist(list); break;
			default: Audio625223_PlaylistManager.setCurrentPlaylist(list); break;
		}
		Intent intent = new Intent(action(screen, "action.EXPAND"), null, context, manager(screen));
		for (String arrays : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
		{
			// Example: "FILES" gives "Audio624714_track_files", and "TRACK_TYPES" becomes
			// "track_types", then "types", giving "Audio624714_track_types".
			String name = screen + "_track_" + arrays.toLowerCase().replace("track_", "");
			// getIdentifier yields 0 when no such array exists, and that 0 is sent as the id.
			intent.putExtra(extra(arrays + "_RES_ID"), context.getResources().getIdentifier(name, "array", context.getPackageName()));
		}
		return intent;
	}

	@Test
	public void fileThatHoldsNoPlaylistIsNotLoadedWithErrorLoading() throws Exception
	{
		for (String screen : SCREENS)
		{
			// The file is rewritten for each screen, so every manager reads unparseable text under
			// its own file name.
			try (OutputStream out = context.openFileOutput(screen + ".json", Context.MODE_PRIVATE))
			{
				out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
			}
			listen(screen);
			Intent load = new Intent(action(screen, "action.LOAD"), null, context, manager(screen));
			load.putExtra(extra("FILENAME"), screen + ".json");
			handle(Robolectric.buildService(manager(screen), load).create().get(), load);
			assertEquals(screen, "PLAYLIST_NOT_LOADED:ERROR_LOADING", answer());
		}
	}

	@Test
	public void cancelBeforeTheExpandIsAnsweredOnceAsCancelled() throws Exception
	{
		// The index also picks the folder, so screen i expands playlist_i.
		for (int i = 0; i < SCREENS.length; i++)
		{
			listen(SCREENS[i]);
			Intent cancel = new Intent(action(SCREENS[i], "action.CANCEL"), null, context, manager(SCREENS[i]));
			ServiceController<? extends IntentService> service = Robolectric.buildService(manager(SCREENS[i]), cancel).create();
			// The cancel reaches this instance through onStartCommand before the expand is handled
			// on the same instance, and exactly one CANCELLED_EXPANDING answer must follow.
			service.get().onStartCommand(cancel, 0, 1);
			handle(service.get(), expand(SCREENS[i], i));
			assertEquals(SCREENS[i], "ERROR:CANCELLED_EXPANDING", answer());
		}
	}

	/** A notification's play of an unloaded list waits for it; the expanded list is the one it plays. */
	@Test
	public void expandedListIsHandedToThePlayerWaitingForIt() throws Exception
	{
		// Every data source reports a 3000 ms duration and no preparation delay, so playback can
		// start without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// serve retries port 8089 every 500 ms for up to 60 tries.
		ContentServer server = ShippedContent.serve();
		try
		{
			// One player serves all four screens in turn.
			AudioService player = Robolectric.buildService(AudioService.class).create().get();
			for (int i = 0; i < SCREENS.length; i++)
			{
				Intent load = new Intent(action(SCREENS[i], "action.LOAD"), null, context, manager(SCREENS[i]));
				Intent play = new Intent(player.playAction(), null, context, AudioService.class);
				// After expansion, row 6 must be titled "List Tone Two", an entry of the content
				// server's M3U list.
				play.putExtra(PACKAGE + "extra.TRACK_INDEX", 6);
				play.putExtra(PACKAGE + "extra.PLAYLIST_ID", PACKAGE + SCREENS[i]);
				play.putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, i, load, 0));
				// The player has no list with this id yet; the expand handled next must reach it.
				player.onStartCommand(play, 0, 1);
				Intent expand = expand(SCREENS[i], i);
				handle(Robolectric.buildService(manager(SCREENS[i]), expand).create().get(), expand);
				assertTrue(SCREENS[i], player.isPlaying());
				assertEquals(PACKAGE + SCREENS[i], player.getCurrentPlaylist().id);
				assertEquals("List Tone Two", player.getTrackTitle());
			}
		}
		finally
		{
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop();
		}
	}
}
