package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Downloads for offline play through Audio624714's row menu and the bound cache service, against
 * the stub content server on the shipped port; started services run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio624714CacheTest
{
	/**
	 * The host and port must match the stub server and the url in the screen's playlist, or the
	 * download never completes.
	 */
	private static final String TRACK = "http://localhost:8089/audio/remote_track.wav";
	/**
	 * Row index of the remote track. openScreen waits for more than REMOTE rows so this row
	 * exists.
	 */
	private static final int REMOTE = 3;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> binds = new ArrayList<>();
	private Context context;
	private ContentServer server;
	private ActivityController<Audio624714> screen;
	private AudioCacheService cache;
	private AudioService player;
	private MediaPlayer mediaPlayer;
	/** Saves started: the file is written once the saver has answered each. */
	private int saves;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// Clears the static cache map, so downloads from an earlier test don't carry over.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// The track plays for a second, from the network or from its kept file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keeps the latest player created, so a test can check which source it was given.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = created);
		server = ShippedContent.serve();
		Intent bind = new Intent("com.garnerix.djpongpongremix.audio.action.START", null, context, AudioService.class);
		// Bound before the screen opens, so the screen's bindService connects to this instance.
		player = (AudioService)(bindable(AudioService.class, bind));
		openScreen();
	}

	@After
	public void tearDown()
	{
		screen.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services.values())
		{
			service.destroy();
		}
		server.stop();
	}

	/** Creates a service the screen binds, as the system would on bindService. */
	private Service bindable(Class<? extends Service> type, Intent bind)
	{
		ServiceController<? extends Service> controller = Robolectric.buildService(type, bind).create();
		services.put(type.getName(), controller);
		binds.add(bind);
		// Registers the binder, so bindService returns this controller's service rather than a new
		// one.
		shadowOf((android.app.Application)(context)).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(context, type), controller.get().onBind(bind));
		return controller.get();
	}

	private void openScreen()
	{
		cache = (AudioCacheService)(bindable(AudioCacheService.class, new Intent(context, AudioCacheService.class)));
		screen = Robolectric.buildActivity(Audio624714.class).setup();
		await(() -> (screen.get().recyclerView.getAdapter() != null) && (screen.get().recyclerView.getAdapter().getItemCount() > REMOTE));
	}

	/** Runs the services started so far and delivers broadcasts until the condition holds. */
	private void await(BooleanSupplier condition)
	{
		ShippedContent.await(condition, 20000, services, this::takenByCaller);
	}

	/** Counts the saves; the bound intents, which Robolectric lists among the started ones, are not started. */
	private boolean takenByCaller(Intent intent)
	{
		// Every saver intent is counted. True only for bound intents, which keeps them from being
		// run as started services.
		saves += intent.getComponent().getClassName().equals(AudioCacheSaver.class.getName()) ? 1 : 0;
		return binds.stream().anyMatch(intent::filterEquals);
	}

	/** The group ids of the remote track's row menu. */
	private List<Integer> menu()
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(context);
		screen.get().populateContextMenu(menu, REMOTE);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	private void select(int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(context);
		screen.get().populateContextMenu(menu, REMOTE);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				chosen = menu.getItem(i);
			}
		}
		// When several items share a group, the last one is chosen.
		assertTrue(screen.get().onContextItemSelected(chosen));
	}

	/** The cache check the screen starts when the cache service connects has run. */
	private boolean refreshed()
	{
		try
		{
			// Reads the private field by name, so renaming it in the screen breaks this check.
			Field field = Audio624714.class.getDeclaredField("cacheTask");
			field.setAccessible(true);
			AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>)(field.get(screen.get()));
			return (task != null) && (task.getStatus() == AsyncTask.Status.FINISHED);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private CacheItem item()
	{
		return cache.getCacheItem(TRACK);
	}

	@Test
	public void downloadFromTheMenuKeepsTheFileUntilDeleted()
	{
		assertTrue(menu().containsAll(List.of(11, 12, 14)));
		assertFalse(menu().contains(19));
		select(12);
		assertEquals(CacheItem.CacheState.QUEUED, item().state);
		assertTrue(menu().contains(13));
		await(() -> item().state == CacheItem.CacheState.DOWNLOADED);
		File file = new File(item().path);
		assertTrue(item().pinned);
		assertTrue(file.exists());
		assertTrue(menu().containsAll(List.of(19, 15)));
		assertFalse(menu().contains(12));

		// Back on the screen, the cache check keeps the file it finds.
		screen.pause().stop();
		screen.restart().start().resume();
		await(this::refreshed);
		assertTrue(item().pinned);

		select(19);
		// Deleting is asynchronous, so the test waits for the file to go.
		await(() -> !file.exists());
		assertFalse(item().pinned);
		assertTrue(menu().contains(12));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackOnceDownloaded()
	{
		select(11);
		await(() -> player.isPreparing() || player.isPlaying());
		assertEquals(CacheItem.CacheState.DOWNLOADED, item().state);
		assertTrue(new File(item().path).exists());
		assertEquals(TRACK, player.getCurrentItem().url);
		// The player reads the downloaded file, not the network.
		assertEquals(DataSource.toDataSource(item().path), shadowOf(mediaPlayer).getDataSource());
		assertFalse(player.isStreaming());

		// The playing track's menu offers pause, stop and rewind; paused, play (the kept file).
		await(player::isPlaying);
		assertTrue(menu().containsAll(List.of(16, 17, 18)));
		assertFalse(menu().contains(15));
		select(16);
		await(player::isPaused);
		assertTrue(menu().containsAll(List.of(15, 17, 18)));
	}

	@Test
	public void cacheSavedWhenTheScreenLeavesIsLoadedOnTheNextStart()
	{
		List<Intent> saved = ShippedContent.saverAnswers();
		select(12);
		await(() -> item().state == CacheItem.CacheState.DOWNLOADED);
		String path = item().path;
		screen.pause().stop().destroy();
		// Unbound and never started, the cache service is destroyed by the system.
		services.remove(AudioCacheService.class.getName()).destroy();
		// Waits until at least one save has started and every started save has answered, so the
		// file is written.
		await(() -> (saves > 0) && (saved.size() == saves));

		// A new process: nothing in memory, the file is read back.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		openScreen();
		await(() -> cache.isItemPresent(TRACK));
		assertTrue(item().pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item().state);
		assertEquals(path, item().path);
		assertTrue(menu().contains(19));
	}
}
