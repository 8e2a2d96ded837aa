package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Audio625223 opened as the launcher opens it, bound to running AudioService and AudioCacheService,
 * with the content server its shipped list names; started intents go to the player and the
 * playlist manager as the system would hand them on.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio625223Test
{
	private Application app;
	private ContentServer server;
	private ServiceController<AudioService> service;
	private ServiceController<AudioCacheService> cacheService;
	private ActivityController<Audio625223> opened;
	private Audio625223 screen;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The shipped remote, live and list entries name the content server's default port.
		server = ShippedContent.serve();
		// Every track the player opens, an asset file or a remote one, plays for 3 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000,0));
		// Created and registered before the screen is set up, so the screen's bind reaches this
		// running instance and not a fresh one.
		service = Robolectric.buildService(AudioService.class).create();
		Intent bind = new Intent("com.garnerix.djpongpongremix.audio.action.START",null,app,AudioService.class);
		// The binder registered for the START intent is the one the service itself returns, so the
		// screen and the test drive the same object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,bind.getComponent(),service.get().onBind(bind));
		Intent cache = new Intent(app,AudioCacheService.class);
		cacheService = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,cache.getComponent(),cacheService.get().onBind(cache));
		// setup runs create, start and resume, and the screen binds to both services during these
		// steps.
		opened = Robolectric.buildActivity(Audio625223.class).setup();
		screen = opened.get();
		// The manager finds no saved list, expands the shipped one and hands it to the screen.
		runStartedServices();
	}

	/** Closes the screen and the services, so their receivers do not outlive the test in the shared LocalBroadcastManager. */
	@After
	public void tearDown()
	{
		// The screen goes first, while the services it is bound to are still alive.
		opened.pause().stop().destroy();
		cacheService.destroy();
		service.destroy();
		server.stop();
	}

	/**
	 * Moves the main looper clock forward, running every task posted for that span.
	 */
	private void idle(int millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void runStartedServices()
	{
		ShippedContent.runStartedServices(service.get(),Audio625223_PlaylistManager.class);
	}

	/**
	 * Lists the group of each entry of the row's menu in order; tapping an entry is decided by its
	 * group, as the selections below show.
	 */
	private List<Integer> groups(int position)
	{
		ContextMenu menu = new ContextMenuBuilder(screen);
		screen.populateContextMenu(menu,position);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedRowPlaysThroughTheBoundService_rowMenuPausesAndTheTimeBlinks()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Without a measure and a layout the RecyclerView creates no view holders, and the row
		// lookup below would find none.
		list.measure(0,0);
		list.layout(0,0,480,800);
		assertEquals(9,list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		runStartedServices();
		assertTrue(service.get().isPlaying());
		assertEquals("Test Tone Two",text(R.id.track_title));
		// The 3000 ms every track reports shows as "0:03".
		assertEquals("0:03",text(R.id.time_total));
		assertEquals(View.VISIBLE,screen.findViewById(R.id.pause).getVisibility());

		// The playing row's menu offers pause, stop and rewind (an asset row: play); its pause entry
		// pauses the service. Paused, the current time blinks; playing again, it stays shown.
		assertEquals("[6, 1, 2, 3, 4, 15]",groups(0).toString());
		assertEquals("[6, 1, 2, 3, 4, 16, 17, 18]",groups(1).toString());
		// The id names the row and the group names the entry: 16 is the pause entry listed for row
		// 1.
		RoboMenuItem pause = new RoboMenuItem(1);
		pause.setGroupId(16);
		assertTrue(screen.onContextItemSelected(pause));
		runStartedServices();
		assertTrue(service.get().isPaused());
		Set<Integer> seen = new HashSet<>();
		// Four half-second steps cover 2 seconds; a blinking time shows both visibilities in that
		// span.
		for (int i = 0; i < 4; i++)
		{
			idle(500);
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		assertEquals(2,seen.size());
		screen.findViewById(R.id.play).performClick();
		runStartedServices();
		// Longer than all the blink steps above, so a blink still running would have been caught
		// hidden.
		idle(2000);
		assertEquals(View.VISIBLE,screen.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void sharedRowText_namesArtistBeforeAlbum()
	{
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "1999";
		RoboMenuItem share = new RoboMenuItem(0);
		share.setGroupId(4);
		assertTrue(screen.onContextItemSelected(share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND,sent.getAction());
		assertEquals(screen.getString(R.string.listening_to,"Test Tone One (Artist, Album, 1999)"),sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoRowEntry_showsTheAssetTrackAndEndsTheLookup()
	{
		// The lookup runs inline on the caller, so it has ended before the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		assertTrue(screen.onContextItemSelected(info));
		// Runs the posted result tasks without moving the clock.
		idle(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Test Tone One",((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A short placeholder tone packaged with the app.",((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// Both are cleared once the lookup ends, so none is left pending after the dialog shows.
		assertNull(screen.pendingItem);
		assertNull(screen.pendingTask);
	}
}
