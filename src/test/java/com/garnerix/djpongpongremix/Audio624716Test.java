/*
 * Tests the Audio624716 screen with AudioService bound through a START-action intent and
 * AudioCacheService bound, while the content server runs for every test. open creates both
 * services, registers their binders, sets up the screen and then runs whatever requests it
 * started; close assumes open was called. load replaces the screen's list with a one-track
 * playlist and sends the PLAYLIST_LOADED broadcast directly, without involving the manager.
 * rowMenu fills a context menu for a row through populateContextMenu and collects its group ids.
 * The tests cover tapping a row to play it, a live stream with no stats that is remembered in
 * lastBadUrl so a second info request makes no second fetch, and queuing a remote track in the
 * cache.
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Audio624716 screen opened as the launcher opens it, with AudioService bound as it binds it;
 * the intents it starts are handed to the service and the playlist manager as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio624716Test
{
	private ContentServer contentServer;
	private ServiceController<AudioService> service;
	private ServiceController<AudioCacheService> cacheController;
	private AudioCacheService cache;
	private ActivityController<Audio624716> opened;

	/**
	 * Only the server starts here, so a test can set up media info or its own server before it
	 * opens the screen.
	 */
	@Before
	public void serve() throws Exception
	{
		// The shipped remote, live and list entries name the content server's default port.
		contentServer = ShippedContent.serve();
	}

	private Audio624716 open()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The bind intent carries the START action, and the binder is matched to this exact intent
		// on the next lines.
		Intent bind = new Intent("com.garnerix.djpongpongremix.audio.action.START",null,app,AudioService.class);
		service = Robolectric.buildService(AudioService.class,bind).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,new ComponentName(app,AudioService.class),service.get().onBind(bind));
		Intent bindCache = new Intent(app,AudioCacheService.class);
		cacheController = Robolectric.buildService(AudioCacheService.class,bindCache).create();
		cache = cacheController.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,new ComponentName(app,AudioCacheService.class),cache.onBind(bindCache));
		// Both binders are registered before setup, so the screen's binds during create and start
		// receive them.
		opened = Robolectric.buildActivity(Audio624716.class).setup();
		Audio624716 screen = opened.get();
		// Processes the screen's startup requests, including expanding the shipped list.
		runStartedServices();
		return screen;
	}

	@After
	public void close()
	{
		// The screen is taken down before the services it is bound to.
		opened.pause().stop().destroy();
		cacheController.destroy();
		service.destroy();
		contentServer.stop();
	}

	private void runStartedServices()
	{
		ShippedContent.runStartedServices(service.get(),Audio624716_PlaylistManager.class);
	}

	/** Hands the screen a one-track list the way the playlist manager does after a load. */
	private static void load(Audio624716 screen,String url,String type)
	{
		// The expander is built from the screen's class name and its folder name, with no context
		// or resources.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio624716.class.getName(),"Audio624716");
		// The four arrays are files, titles, descriptions and types; the type string also serves
		// as the title, so a "live" entry is titled "live".
		Audio624716_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {url},new String[] {type},new String[] {""},new String[] {type}).getExpandedPlaylist());
		// The category is added because the screen's receiver is matched against broadcasts that
		// carry it; the idle that follows delivers the broadcast.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The group ids of a row's context menu, and the item of the given group. */
	private static MenuItem rowMenu(Audio624716 screen,int row,List<Integer> groups,int group)
	{
		// A standalone menu builder stands in for the menu the system would pass to the screen.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.populateContextMenu(menu,row);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++)
		{
			groups.add(menu.getItem(i).getGroupId());
			// Every group id is recorded, and the last item whose group matches is returned, or
			// null if no item does.
			chosen = (menu.getItem(i).getGroupId() == group) ? menu.getItem(i) : chosen;
		}
		return chosen;
	}

	@Test
	public void tappedRowPlaysItsAssetTrackThroughTheBoundService()
	{
		// Every data source reports a 3000 ms duration, so playback can start for any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000,0));
		Audio624716 screen = open();
		RecyclerView list = (RecyclerView)(screen.findViewById(R.id.recycler));
		list.measure(View.MeasureSpec.makeMeasureSpec(480,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(800,View.MeasureSpec.EXACTLY));
		// Laying out at 480 by 800 px creates view holders for the rows near the top, row 1 among
		// them.
		list.layout(0,0,480,800);
		// The expanded list: the .m3u and .pls entries give two tracks each.
		assertEquals(9,list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		// The tap starts a play request, which only reaches the service here.
		runStartedServices();
		AudioService audio = service.get();
		assertTrue(audio.isPlaying());
		assertEquals("Test Tone Two",audio.getTrackTitle());
		assertEquals("Test Tone Two",((TextView)(screen.findViewById(R.id.track_title))).getText().toString());
		assertEquals(View.VISIBLE,screen.findViewById(R.id.pause).getVisibility());
	}

	/** lastBadUrl is what OnlineStatsListener.onError writes and what the next request reads. */
	@Test
	public void liveStreamWithoutStatsIsShownWithoutASecondFetch() throws Exception
	{
		AtomicInteger fetches = new AtomicInteger();
		// Port 0 picks a free port; the handler counts every request and answers with a page that
		// contains no station statistics.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/",exchange ->
		{
			fetches.incrementAndGet();
			byte[] page = "<html>no statistics here</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200,page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try
		{
			Audio624716 screen = open();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			load(screen,url,"live");
			// The item in group 6 triggers the info request, whose stats fetch goes to the local
			// server.
			MenuItem info = rowMenu(screen,0,new ArrayList<>(),6);
			screen.onContextItemSelected(info);
			// Polls for up to 10 s, idling the main looper, until the fetch fails and the screen
			// records the URL.
			for (long end = System.currentTimeMillis() + 10000; (screen.lastBadUrl == null) && (System.currentTimeMillis() < end);)
			{
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(url,screen.lastBadUrl);
			// The progress dialog stays up after the failure until the user cancels it.
			ShadowDialog.getLatestDialog().cancel();
			// Idling after the cancel lets the screen handle the dialog closing before the second
			// request.
			shadowOf(Looper.getMainLooper()).idle();
			// Selected again for the same URL, the screen now skips the fetch: no task is left
			// pending, the server still counts one request, and the info dialog is shown.
			screen.onContextItemSelected(info);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(screen.infoTask);
			assertEquals(1,fetches.get());
			assertTrue(screen.showingTrackInfo);
			// "live" is the title that load gave the track.
			assertEquals("live",((TextView)(ShadowDialog.getLatestDialog().findViewById(R.id.title_text))).getText().toString());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void remoteTrackIsQueuedForDownloadThroughTheBoundCacheService()
	{
		Audio624716 screen = open();
		// The shipped Remote Tone row.
		String url = "http://localhost:8089/audio/remote_track_3.wav";
		List<Integer> groups = new ArrayList<>();
		// Selecting the item in group 12 returns true and queues the URL in the bound cache
		// service.
		assertTrue(screen.onContextItemSelected(rowMenu(screen,3,groups,12)));
		// Groups 11, 12 and 14 are all offered for a remote row.
		assertTrue(groups.containsAll(List.of(11,12,14)));
		assertEquals(CacheItem.CacheState.QUEUED,cache.getCacheItem(url).state);
		groups.clear();
		// Once the track is queued, the menu offers group 13 instead of 12.
		rowMenu(screen,3,groups,13);
		assertTrue(groups.contains(13));
		assertFalse(groups.contains(12));
	}
}
