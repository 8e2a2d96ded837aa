/*
 * Drives the cache service with the intents a screen would send, against a ContentServer started
 * once for the class on a free local port, and records the DELETED, ERROR, ALREADY_IN_CACHE and
 * LOADED local broadcasts it sends. Each test starts with the in-memory map for "audio_cache.dat"
 * cleared, a new service created and that file selected. await then runs every service registered
 * in started, including those the cache service itself starts, until the condition holds. Intents
 * aimed at AudioService are kept in played instead of being run. Saves are counted, so a test can
 * wait for every saver answer before a restarted service reads the file back.
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService driven with the intents the screens send, against the stub content server; the
 * services it starts (downloader, loader, saver, updater) are run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Shared by all tests: started in startServer and stopped in stopServer, so every test reaches
	 * the same port.
	 */
	private static ContentServer server;
	/**
	 * Static because the port is only known inside startServer; it names a finite track that
	 * downloads to completion.
	 */
	private static String TRACK;
	/**
	 * The live stream path, used where a download must still be in DOWNLOADING when it is
	 * cancelled.
	 */
	private static String STREAM;
	/**
	 * Controllers keyed by class name; ShippedContent.await delivers started intents to these, so
	 * the cache service registers itself here before anything is sent.
	 */
	private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
	/**
	 * Filled by receiver in arrival order; tests read index 0, so it is cleared once the startup
	 * load has answered.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Intents for AudioService taken by takenByCaller, which the player would have received;
	 * nothing runs them here.
	 */
	private final List<Intent> played = new ArrayList<>();
	/** Saves started: the file is written once the saver has answered each. */
	private int saves;
	private Context context;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Matches only the filter built in setUp, and is registered in setUp and unregistered in
	 * tearDown for each test.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Binding port 0 lets the OS choose a port; the socket closes before the server takes it.
		int port = freePort();
		server = new ContentServer(port);
		server.start();
		TRACK = "http://localhost:" + port + "/audio/remote_track.wav";
		STREAM = "http://localhost:" + port + "/live/stream";
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		// The map is static and keyed by file name, so without this a map from an earlier test
		// would still be in memory and the file would never be read again.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DELETED);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(AudioCacheService.BROADCAST_LOADED);
		// An intent's categories must all be in the filter, so adding the default category lets
		// broadcasts that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		startCacheService();
	}

	/** LocalBroadcastManager outlives the test, so its receivers go with the test. */
	@After
	public void tearDown()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/** Creates the service and selects the cache file, as a screen does when it binds. */
	private void startCacheService()
	{
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// Registering the controller lets await hand intents addressed to the cache service back
		// to this instance.
		started.put(AudioCacheService.class.getName(), controller);
		service.setCacheFile("audio_cache.dat");
		// Selecting the file leads to a broadcast; waiting for it and then clearing leaves
		// broadcasts empty for the test's own answers.
		await(() -> !broadcasts.isEmpty());
		broadcasts.clear();
	}

	private void send(String action, String uri)
	{
		Intent intent = new Intent(action, null, context, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		context.startService(intent);
	}

	/** Runs the services started so far and delivers broadcasts until the condition holds. */
	private void await(BooleanSupplier condition)
	{
		// Any intent that takenByCaller accepts is kept by this test instead of being run by
		// ShippedContent.
		ShippedContent.await(condition, 10000, started, this::takenByCaller);
	}

	/** Counts the saves, and keeps the intents for AudioService, which is not run here. */
	private boolean takenByCaller(Intent intent)
	{
		String name = intent.getComponent().getClassName();
		// The saver is counted but still run, because false is returned for it below.
		saves += name.equals(AudioCacheSaver.class.getName()) ? 1 : 0;
		if (name.equals(AudioService.class.getName()))
		{
			played.add(intent);
			return true;
		}
		// false means ShippedContent runs the intent with its own controllers.
		return false;
	}

	private CacheItem.CacheState state(String uri)
	{
		return service.getCacheItem(uri).state;
	}

	private void download(String uri)
	{
		send(AudioCacheService.ACTION_DOWNLOAD, uri);
		// Returns only once the item is DOWNLOADED, so callers may read its path and file straight
		// away.
		await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
	}

	@Test
	public void downloadStoresThePinnedFileAndAgainFindsItInTheCache()
	{
		download(TRACK);
		File file = new File(service.getItemPath(TRACK));
		assertTrue(service.getCacheItem(TRACK).pinned);
		assertTrue(file.getParent().startsWith(context.getFilesDir().getPath()));
		// The length is allowed to differ from 8110 bytes by up to 100 bytes.
		assertEquals(8000 + 44 + 66, file.length(), 100);
		// No file with the .tmp suffix may remain beside the finished download.
		assertFalse(new File(file.getPath() + ".tmp").exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request for a file already downloaded is answered from the cache, with one
		// broadcast carrying the stored path.
		send(AudioCacheService.ACTION_DOWNLOAD, TRACK);
		await(() -> broadcasts.size() == 1);
		assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, broadcasts.get(0).getAction());
		assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayStartsThePlayerOnceTheFileIsCached()
	{
		Intent play = new Intent("com.garnerix.djpongpongremix.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", 3);
		Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
		// The cache service fires this PendingIntent once the file is cached; it reaches
		// AudioService, so takenByCaller puts it in played.
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(context, 1, play, 0));
		context.startService(intent);
		await(() -> !played.isEmpty());
		assertEquals(CacheItem.CacheState.DOWNLOADED, state(TRACK));
		assertTrue(new File(service.getItemPath(TRACK)).exists());
		// The track index set on the play intent must reach the player unchanged, here 3.
		assertEquals(3, played.get(0).getIntExtra("com.garnerix.djpongpongremix.extra.TRACK_INDEX", -1));
	}

	@Test
	public void cancelStopsARunningDownloadAndLeavesNoFile()
	{
		send(AudioCacheService.ACTION_DOWNLOAD, STREAM);
		// Cancelling is only checked against a running download, so the test waits for DOWNLOADING
		// first.
		await(() -> state(STREAM) == CacheItem.CacheState.DOWNLOADING);
		String path = service.getItemPath(STREAM);
		service.cancelDownload(STREAM);
		await(() -> state(STREAM) == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".tmp").exists());
		// Cancelling leaves neither the final file nor its .tmp file, and ends the foreground
		// state.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * The cancel lands while the request is still being sent, before any response header: the
	 * server reads only its first byte until the download has ended, and the long query keeps the
	 * rest from fitting in the socket buffers.
	 */
	@Test
	public void cancelBeforeTheHeadersArriveEndsTheDownloadAndLeavesNoFile() throws Exception
	{
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch ended = new CountDownLatch(1);
		try (ServerSocket silent = new ServerSocket())
		{
			// Set before bind so that the socket accepted from this server starts with the small
			// buffer.
			silent.setReceiveBufferSize(4096);
			silent.bind(new InetSocketAddress("localhost", 0));
			new Thread(() ->
			{
				try (Socket socket = silent.accept())
				{
					// Reads a single byte, signals that the request has arrived, then holds the
					// connection without reading more until the download has ended.
					socket.getInputStream().read();
					requested.countDown();
					ended.await();
				}
				catch (IOException | InterruptedException e)
				{
				}
			}).start();
			// 32 << 20 is 33,554,432 'x' characters, far more than both socket buffers hold, so
			// sending the request blocks after the first bytes.
			String uri = "http://localhost:" + silent.getLocalPort() + "/audio/remote_track.wav?" + "x".repeat(32 << 20);
			send(AudioCacheService.ACTION_DOWNLOAD, uri);
			await(() -> requested.getCount() == 0);
			String path = service.getItemPath(uri);
			service.cancelDownload(uri);
			await(() -> state(uri) == CacheItem.CacheState.CANCELLED);
			// Released only after CANCELLED, so the server cannot let the request finish before
			// the cancel is handled.
			ended.countDown();
			assertFalse(new File(path).exists());
			assertFalse(new File(path + ".tmp").exists());
			// The downloader must still stop itself after a cancel that came while it was blocked
			// sending.
			await(() -> shadowOf(started.get(FileDownloader.class.getName()).get()).isStoppedBySelf());
		}
	}

	@Test
	public void downloadWithTheServerDownGivesErrorAndNoFile() throws Exception
	{
		// freePort closes its socket, so nothing listens on this port and the connection is
		// refused.
		String uri = "http://localhost:" + freePort() + "/audio/remote_track.wav";
		send(AudioCacheService.ACTION_DOWNLOAD, uri);
		await(() -> state(uri) == CacheItem.CacheState.ERROR);
		assertFalse(service.getCacheItem(uri).pinned);
		assertFalse(new File(service.getItemPath(uri)).exists());
		// The error broadcast is awaited separately, since it may arrive after the state has
		// changed.
		await(() -> !broadcasts.isEmpty());
		assertEquals(AudioCacheService.BROADCAST_ERROR, broadcasts.get(0).getAction());
		assertEquals(uri, broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
		assertNotNull(broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void deleteRemovesTheCachedFile()
	{
		download(TRACK);
		File file = new File(service.getItemPath(TRACK));
		send(AudioCacheService.ACTION_DELETE, TRACK);
		await(() -> !broadcasts.isEmpty());
		assertEquals(AudioCacheService.BROADCAST_DELETED, broadcasts.get(0).getAction());
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(TRACK).pinned);
	}

	/** Entries added before any cache file is chosen go into the first file chosen. */
	@Test
	public void firstCacheFileChosenKeepsTheEntriesAddedBeforeIt()
	{
		// Replaces the setUp service with one that has no cache file selected, and registers it in
		// started again.
		controller.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		started.put(AudioCacheService.class.getName(), controller);
		download(TRACK);
		// The entry downloaded before this point must survive selecting the file, still pinned and
		// DOWNLOADED.
		service.setCacheFile("audio_cache.dat");
		await(() -> !broadcasts.isEmpty());
		assertEquals(CacheItem.CacheState.DOWNLOADED, state(TRACK));
		assertTrue(service.getCacheItem(TRACK).pinned);
	}

	/** A load of a file other than the current one ends too, so that file can be loaded again. */
	@Test
	public void otherCacheFileLoadsAgainOnceItsLoadHasEnded()
	{
		List<Intent> saved = ShippedContent.saverAnswers();
		Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context, AudioCacheService.class);
		save.putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat");
		// Saving "other.dat" first gives the loads below a file to read.
		context.startService(save);
		await(() -> !saved.isEmpty());
		List<Intent> loaded = ShippedContent.broadcasts(new IntentFilter("com.garnerix.djpongpongremix.AudioCacheLoader.broadcast.LOADED"));
		for (int i = 1; i <= 2; i++)
		{
			// Clearing the map before each load forces a real read; the second LOADED answer only
			// comes if the first load has ended.
			AudioCacheService.putCacheMap("other.dat", null);
			Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, context, AudioCacheService.class);
			load.putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat");
			context.startService(load);
			// A copy of i, because the lambda can only capture an effectively final local.
			int answers = i;
			await(() -> loaded.size() == answers);
		}
		assertNotNull(AudioCacheService.getCacheMap("other.dat"));
	}

	@Test
	public void cacheSavedOnDestroyIsLoadedOnTheNextStart()
	{
		List<Intent> saved = ShippedContent.saverAnswers();
		download(TRACK);
		String path = service.getItemPath(TRACK);
		// Destroying the service starts the saves; a save counts as done once the saver has
		// answered.
		controller.destroy();
		// Waits until at least one save started and every started save has an answer, so the file
		// is complete before it is read back.
		await(() -> (saves > 0) && (saved.size() == saves));

		// A new process: no map in memory, the service reads the file back.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// The old controllers must not receive the intents of the new service.
		started.clear();
		startCacheService();
		await(() -> service.isItemPresent(TRACK));
		CacheItem item = service.getCacheItem(TRACK);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		assertEquals(path, item.path);
	}
}
