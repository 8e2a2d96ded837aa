/*
 * Tests Audio624714_PlaylistManager by calling onHandleIntent directly on a newly created instance
 * and recording the actions of the local broadcasts it sends. Each test starts with the manager's
 * static current-playlist slot empty. load reads the saved JSON file if it is no older than a
 * given age. expand fills a shell playlist from the shipped resource arrays, and needs the content
 * server to resolve the list entries. Saving writes the static slot back to the same file. The
 * tests cover a first start (not found, then expand, save and load), expanding with nothing
 * serving the shipped port, and a saved list keeping its modes and shuffled order until it grows
 * stale.
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio624714_PlaylistManagerTest
{
	/**
	 * One file name is shared by the load, expand and save requests, so each reads what another
	 * wrote.
	 */
	private static final String FILE = "Audio624714_playlist.json";
	/**
	 * The expanded playlist takes this as its id, and the error broadcast carries it back.
	 */
	private static final String OWNER = "com.garnerix.djpongpongremix.Audio624714";
	/**
	 * The shell's path, which the expanded and the reloaded playlist both keep as their folder.
	 */
	private static final String FOLDER = "Audio624714/playlist_0";
	/** The shipped remote entries name this port. */
	private static final int SHIPPED_PORT = 8089;
	
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver in the order the broadcasts arrive; run clears it before each
	 * request.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ContentServer server;
	
	@Before
	public void listen()
	{
		// All five result actions are listened for; adding the default category lets broadcasts
		// that carry it still match the filter.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		filter.addAction(Audio624714_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context $context, final Intent $intent)
			{
				broadcasts.add($intent);
			}
		}, filter);
		// The slot is static, so it is cleared here to keep a playlist from a previous test from
		// being read.
		Audio624714_PlaylistManager.setCurrentPlaylist(null);
	}
	
	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}
	
	/**
	 * Hands the intent to a new manager as the system does and returns the actions broadcast.
	 */
	private List<String> run(final Intent $intent)
	{
		// Clearing first makes the returned list hold only this request's broadcasts.
		broadcasts.clear();
		// onHandleIntent runs synchronously on the test thread; no worker thread is involved.
		Robolectric.buildService(Audio624714_PlaylistManager.class, $intent).create().get().onHandleIntent($intent);
		// LocalBroadcastManager delivers asynchronous broadcasts through the main looper, so the
		// receiver sees nothing until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> actions = new ArrayList<>();
		for (final Intent broadcast : broadcasts)
		{
			actions.add(broadcast.getAction());
		}
		return actions;
	}
	
	private String status()
	{
		// Only the first broadcast's status is read, which is enough for the single-broadcast
		// cases it is used on.
		return broadcasts.get(0).getStringExtra(Audio624714_PlaylistManager.EXTRA_STATUS);
	}
	
	private Intent load(final long $maxAge)
	{
		final Intent intent = new Intent(Audio624714_PlaylistManager.ACTION_LOAD, null, context, Audio624714_PlaylistManager.class);
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_FILENAME, FILE);
		// The maximum age is in milliseconds; the tests pass one day, 86400000, or 10 ms to force
		// a stale file.
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, $maxAge);
		return intent;
	}
	
	/**
	 * The EXPAND request as Audio624714.expandPlaylist makes it: a shell in the static slot, the
	 * shipped arrays, save after expanding.
	 */
	private Intent expand()
	{
		// The shell only names the owner and folder; the tracks come from the resource arrays in
		// the intent.
		final Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
		shell.path = FOLDER;
		shell.ownerClassName = OWNER;
		// The manager expands whatever playlist sits in the static slot, so the shell must be put
		// there before the request runs.
		Audio624714_PlaylistManager.setCurrentPlaylist(shell.build());
		final Intent intent = new Intent(Audio624714_PlaylistManager.ACTION_EXPAND, null, context, Audio624714_PlaylistManager.class);
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio624714_track_files);
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio624714_track_titles);
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio624714_track_descriptions);
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio624714_track_types);
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_FILENAME, FILE);
		intent.putExtra(Audio624714_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}
	
	@Test
	public void firstStartExpandsTheShippedListsSavesAndLoadsThem() throws Exception
	{
		// True because the shipped types include list entries that need expanding.
		assertTrue(Playlist.isExpandable(context, R.array.Audio624714_track_types, R.array.Audio624714_track_files));
		// Nothing has been saved yet, so the load reports NOT_LOADED with status NOT_FOUND.
		assertEquals(List.of(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED), run(load(86400000L)));
		assertEquals("NOT_FOUND", status());
		
		// The server is only started now, because the load above needs no network but expanding
		// the list entries does.
		server = ShippedContent.serve();
		// EXPANDED is followed by SAVED because the request asks to save after expanding.
		assertEquals(List.of(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio624714_PlaylistManager.BROADCAST_PLAYLIST_SAVED), run(expand()));
		final Playlist expanded = Audio624714_PlaylistManager.getCurrentPlaylist();
		// 5 plain entries, 2 tracks of the .m3u list, 2 of the .pls list (a file and a live stream).
		assertEquals(9, expanded.size());
		assertEquals(OWNER, expanded.id);
		assertEquals(FOLDER, expanded.folder);
		assertEquals(AudioItem.Kind.ASSET, expanded.getItem(0).kind);
		assertEquals("List Tone One", expanded.getItem(5).title);
		// Index 5 is the first track of the .m3u list, pointing at the local server's port.
		assertEquals("http://localhost:8089/audio/list_track_1.wav", expanded.getUrl(5));
		assertEquals(AudioItem.Kind.REMOTE, expanded.getItem(7).kind);
		assertEquals("http://localhost:8089/live/stream", expanded.getUrl(8));
		assertTrue(expanded.getItem(8).kind.isLive());
		
		// The file saved a moment ago is well within one day, so it loads.
		assertEquals(List.of(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_LOADED), run(load(86400000L)));
		final Playlist loaded = Audio624714_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEquivalent(expanded));
		assertEquals(FOLDER, loaded.folder);
	}
	
	@Test
	public void expandWithTheServerDownIsAnError() throws Exception
	{
		// Wait while another test run serves the shipped port.
		for (int tries = 0; tries < 60; tries++)
		{
			// Loops at most 60 times with 500 ms waits, about 30 s; the first refused connection
			// means nothing is listening, and after 60 tries the test goes on regardless.
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), SHIPPED_PORT))
			{
				Thread.sleep(500);
			}
			catch (final ConnectException e)
			{
				break;
			}
		}
		// With no server the list entries can't be fetched, so the only broadcast is the error.
		assertEquals(List.of(Audio624714_PlaylistManager.BROADCAST_ERROR), run(expand()));
		assertEquals("ERROR_EXPANDING", status());
		assertEquals(OWNER, broadcasts.get(0).getStringExtra(Audio624714_PlaylistManager.EXTRA_PLAYLIST_ID));
	}
	
	@Test
	public void savedListLoadsWithItsModesUntilStale() throws Exception
	{
		final Playlist saved = new Playlist.PlaylistExpander(context).setResources(context, R.array.Audio624714_track_files, R.array.Audio624714_track_titles, R.array.Audio624714_track_descriptions, R.array.Audio624714_track_types).build();
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Index 3 is set before shuffling, so the saved state includes both a current track and a
		// shuffled order.
		saved.setCurrentIndex(3);
		saved.shuffle();
		Audio624714_PlaylistManager.setCurrentPlaylist(saved);
		final Intent save = new Intent(Audio624714_PlaylistManager.ACTION_SAVE, null, context, Audio624714_PlaylistManager.class);
		save.putExtra(Audio624714_PlaylistManager.EXTRA_FILENAME, FILE);
		// A plain save request gives only SAVED.
		assertEquals(List.of(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_SAVED), run(save));
		
		// Clearing the slot forces the next load to read the file instead of reusing the object in
		// memory.
		Audio624714_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_LOADED), run(load(86400000L)));
		final Playlist loaded = Audio624714_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEquivalent(saved));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		// The shuffled order is kept too.
		for (int i = 0; i < saved.size(); i++)
		{
			// Both lists are advanced the same number of times; matching indices at every step
			// show the shuffled order was saved and restored.
			saved.advance(Playlist.AdvanceReason.MANUAL);
			loaded.advance(Playlist.AdvanceReason.MANUAL);
			assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
		}
		
		// 20 ms is longer than the 10 ms maximum age used below, so the file counts as stale.
		Thread.sleep(20);
		Audio624714_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of(Audio624714_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED), run(load(10L)));
		assertEquals("STALE", status());
		// A stale file is not loaded, so the slot stays empty.
		assertNull(Audio624714_PlaylistManager.getCurrentPlaylist());
	}
}
