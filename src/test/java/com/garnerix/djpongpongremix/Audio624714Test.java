/*
 * Drives the Audio624714 screen under Robolectric against a created AudioService and
 * AudioCacheService, with ShippedContent's local content server running and every asset track
 * faked as one 61-second tone tagged with an artist and album. Setup registers both services'
 * binders with the shadow application before the screen is built, so the screen's bind calls
 * receive them. After the screen opens, and after each helper click, runStartedServices hands
 * whatever the screen started to the service and the playlist manager. Helpers lay the list out at
 * a fixed size, rebuild the options menu from the action bar, pick row context menu entries and
 * wait for the track info dialog. The tests cover listing and playback, repeat and shuffle modes
 * kept in stored settings, and row info for a live station and a tagged asset.
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio624714 opened as the launcher opens it, bound to a real AudioService; the intents it
 * starts are handed to the service and the playlist manager as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio624714Test
{
	/**
	 * One application instance is shared by the services, the screens and the stored preferences
	 * read back in the shuffle test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started in open and stopped in close, so each test gets a fresh server on the shipped port.
	 */
	private ContentServer server;
	/**
	 * The created service whose binder the screen receives; the tests assert on its state
	 * directly.
	 */
	private AudioService service;
	/**
	 * The shuffle test reassigns this to a second screen, and the helpers then act on that newer
	 * screen.
	 */
	private Audio624714 activity;
	/** Screens and services opened, closed after the test so their receivers leave the shared LocalBroadcastManager. */
	private final List<ActivityController<Audio624714>> screens = new ArrayList<>();
	/**
	 * Destroyed in close after every screen, so the screens unbind before their services go away.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	
	/**
	 * Media info and tags are registered before anything is built, and both binders are registered
	 * before openScreen, because the screen binds and can load tracks while it is being set up.
	 */
	@Before
	public void open() throws Exception
	{
		// The shipped remote and live entries name the content server's default port.
		server = ShippedContent.serve();
		// Asset tracks reach the player and the tag reader as file descriptors: one 61 s tagged tone.
		DataSource.setFileDescriptorTransform((fd,offset) -> "asset");
		// The second MediaInfo argument is a zero preparation delay; the 61000 ms duration is what
		// the screen later shows as 1:01.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"),new ShadowMediaPlayer.MediaInfo(61000,0));
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),MediaMetadataRetriever.METADATA_KEY_ARTIST,"Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),MediaMetadataRetriever.METADATA_KEY_ALBUM,"Placeholders");
		Intent bind = new Intent(app,AudioService.class);
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class,bind).create();
		services.add(player);
		service = player.get();
		// This registers the binder for the AudioService component, so any bind to that component
		// receives it, whatever the intent's extras or action.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,AudioService.class),service.onBind(bind));
		Intent bindCache = new Intent(app,AudioCacheService.class);
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class,bindCache).create();
		services.add(cache);
		// Here the binder is matched to this exact intent, so the screen's cache bind must use an
		// equal intent to get it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,new ComponentName(app,AudioCacheService.class),cache.get().onBind(bindCache));
		activity = openScreen();
		// Processes the load or expand requests the screen started while opening, so each test
		// begins with the shipped list in place.
		runStartedServices();
	}
	
	@After
	public void close()
	{
		for (ActivityController<Audio624714> screen : screens)
		{
			// Each screen is taken down in lifecycle order, including the second screen opened by
			// the shuffle test.
			screen.pause().stop().destroy();
		}
		for (ServiceController<?> controller : services)
		{
			controller.destroy();
		}
		server.stop();
		// Clears the file descriptor transform set in open, so later tests resolve data sources
		// normally.
		DataSource.reset();
	}
	
	private Audio624714 openScreen()
	{
		// setup takes the screen through create, start, resume and visible, so its views and bound
		// services are ready when this returns.
		ActivityController<Audio624714> screen = Robolectric.buildActivity(Audio624714.class).setup();
		screens.add(screen);
		return screen.get();
	}
	
	private void runStartedServices()
	{
		ShippedContent.runStartedServices(service,Audio624714_PlaylistManager.class);
	}
	
	private RecyclerView list()
	{
		// Measures and lays out at 480 by 4000 px on every call, so rows changed since the last
		// pass are rebound before the caller reads them.
		RecyclerView list = (RecyclerView)(activity.findViewById(R.id.recycler));
		list.measure(View.MeasureSpec.makeMeasureSpec(480,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(4000,View.MeasureSpec.EXACTLY));
		list.layout(0,0,480,4000);
		// getChildAt on the returned list counts laid-out rows from the top; the first test reads
		// nine of them, one per list entry.
		return list;
	}
	
	private String text(View root,int id)
	{
		return ((TextView)(root.findViewById(id))).getText().toString();
	}
	
	private void click(int id)
	{
		activity.findViewById(id).performClick();
		// A click can start service intents, for example play or pause, and they only take effect
		// once they are handed over here.
		runStartedServices();
	}
	
	/** The options menu as the action bar holds it, made and prepared afresh. */
	private Menu optionsMenu()
	{
		activity.invalidateOptionsMenu();
		// Running the main looper lets the menu be recreated and prepared before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The options menu lives in the action bar's ActionMenuView, found by searching the
		// window's decor view.
		return actionMenuView(activity.getWindow().getDecorView()).getMenu();
	}
	
	private static ActionMenuView actionMenuView(View view)
	{
		// Depth-first search that returns the first ActionMenuView found, or null if the tree has
		// none.
		if (view instanceof ActionMenuView)
		{
			return (ActionMenuView)(view);
		}
		// The instanceof test in the loop condition makes a plain view, which has no children,
		// fall through to null.
		for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup)(view)).getChildCount()); i++)
		{
			ActionMenuView found = actionMenuView(((ViewGroup)(view)).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
	
	private boolean checked(Menu menu,int parentId,int id)
	{
		// The modes are checkable items inside a submenu under the parent item, so the parent is
		// looked up first.
		return menu.findItem(parentId).getSubMenu().findItem(id).isChecked();
	}
	
	/** Long-presses a row, then picks the entry of its context menu; returns the entries offered. */
	private List<String> contextMenu(int row,String entry)
	{
		// A long press on the row opens its context menu as an alert dialog, which the next line
		// fetches as the latest one.
		list().getChildAt(row).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		List<String> entries = new ArrayList<>();
		// Entry labels come from the dialog's list adapter, in the order they are shown.
		ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			entries.add(adapter.getItem(i).toString());
		}
		// The entry is clicked by its position in the collected labels.
		menu.clickOnItem(entries.indexOf(entry));
		return entries;
	}
	
	/** Waits for a track info task to bring up the info dialog, and returns it. */
	private Dialog trackInfoDialog() throws InterruptedException
	{
		// Polls up to 500 times at 10 ms intervals, about five seconds, idling the main looper so
		// the background task can post its dialog; a timeout returns whatever dialog is latest and
		// leaves the failure to the caller's asserts.
		for (int i = 0; i < 500 && !((ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog) && ShadowDialog.getLatestDialog().isShowing()); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog();
	}
	
	@Test
	public void listsTheShippedTracksAndPlaysTheOneTappedWithPauseAndPlaySwapping()
	{
		RecyclerView list = list();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			titles.add(text(list.getChildAt(i),R.id.row_title));
		}
		// The two list entries are expanded into the tracks they name.
		assertEquals(Arrays.asList("Test Tone One","Test Tone Two","Test Tone Three","Remote Tone","Test Radio","List Tone One","List Tone Two","List Tone Three","Test Radio"),titles);
		
		// Row 1 is the second shipped track, "Test Tone Two".
		list.getChildAt(1).performClick();
		runStartedServices();
		assertTrue(service.isPlaying());
		assertEquals("Test Tone Two",service.getCurrentItem().title);
		assertEquals("Test Tone Two",text(activity.getWindow().getDecorView(),R.id.track_title));
		// 61000 ms from the faked media info gives 61 s, shown as 1:01.
		assertEquals("1:01",text(activity.getWindow().getDecorView(),R.id.time_total));
		// The row image only becomes visible on the row now playing, which list() rebinds on its
		// fresh layout pass.
		assertEquals(View.VISIBLE,list().getChildAt(1).findViewById(R.id.row_image).getVisibility());
		assertEquals(View.GONE,activity.findViewById(R.id.play).getVisibility());
		
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE,activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE,activity.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE,activity.findViewById(R.id.pause).getVisibility());
		
		// A bare RoboMenuItem carrying only the share id is enough to reach the screen's share
		// handling.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND,share.getAction());
		assertEquals("Listening to Test Tone Two",share.getStringExtra(Intent.EXTRA_TEXT));
		
		// Refresh expands the list again; its item shows a spinner until the list arrives.
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		// The refresh item comes from the real menu, so its action view state can be checked
		// before and after the list arrives.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		runStartedServices();
		assertFalse(refresh.isActionViewExpanded());
	}
	
	@Test
	public void shuffleAndRepeatButtonsCycleAreStoredAndCheckedInTheMenu()
	{
		// Nothing has been stored yet, so repeat starts off.
		assertTrue(checked(optionsMenu(),R.id.repeat_mode,R.id.repeat_mode_off));
		// Each repeat tap moves off to single, single to all, and all back to off; the toasts
		// follow the same order.
		int[] items = {R.id.repeat_mode_single,R.id.repeat_mode_all,R.id.repeat_mode_off};
		String[] toasts = {"Repeating the current song","Repeating all songs","Repeat is off"};
		for (int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[i],ShadowToast.getTextOfLatestToast());
			assertTrue(checked(optionsMenu(),R.id.repeat_mode,items[i]));
		}
		// A fourth tap lands on single again, which the service holds as ONE_TRACK.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK,service.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on",ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE,service.getCurrentPlaylist().shuffleMode);
		
		// A new screen reads both back from the stored settings.
		activity = openScreen();
		Menu menu = optionsMenu();
		assertTrue(checked(menu,R.id.repeat_mode,R.id.repeat_mode_single));
		assertTrue(checked(menu,R.id.shuffle_mode,R.id.shuffle_mode_on));
		// The shuffle mode is stored as the enum's name under the preference file and key shown
		// here.
		assertEquals("SHUFFLE",app.getSharedPreferences("com.garnerix.djpongpongremix.AudioActivity",Context.MODE_PRIVATE).getString("PLAYLIST_MODE",null));
		// This tap goes to the new screen, turning shuffle off again.
		click(R.id.indicator_shuffle);
		assertTrue(checked(optionsMenu(),R.id.shuffle_mode,R.id.shuffle_mode_off));
	}
	
	@Test
	public void rowMenuOffersTheTrackActionsAndShowsStationListenersOrTags() throws Exception
	{
		// One listener tunes in to the live stream; the station's status page counts it.
		try (InputStream stream = new URL("http://localhost:8089/live/stream").openStream())
		{
			// Reading the first 44 bytes makes the connection a counted listener; the enclosing
			// try keeps it open until the info dialog has been checked.
			stream.read(new byte[44]);
			// Row 4 is "Test Radio", the live entry; every one of the six entries offered is
			// asserted.
			List<String> entries = contextMenu(4,"Track info");
			assertEquals(Arrays.asList("Track info","Set as ringtone","Set as notification sound","Set as alarm sound","Share","Stream"),entries);
			Dialog info = trackInfoDialog();
			// For a station the title text holds the name and the station description, separated
			// by a blank line.
			assertEquals("Test Radio\n\nDJ Pong Pong Test Radio",text(info.getWindow().getDecorView(),R.id.title_text));
			// The status lines come from the server's station page, with the one open connection
			// counted as both listener and unique listener.
			assertEquals("Station is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 100\nBitrate: 64 kbps",text(info.getWindow().getDecorView(),R.id.shoutcast_text));
			((android.support.v7.app.AlertDialog)(info)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		
		// Row 0 is an asset track, so its info comes from the artist and album tags registered in
		// open.
		contextMenu(0,"Track info");
		Dialog info = trackInfoDialog();
		assertEquals("Tone Maker",text(info.getWindow().getDecorView(),R.id.artist_text));
		assertEquals("Placeholders",text(info.getWindow().getDecorView(),R.id.album_text));
		// No year tag was registered, so the year line is hidden.
		assertEquals(View.GONE,info.findViewById(R.id.year_text).getVisibility());
		// The station status line only applies to live entries, so an asset hides it.
		assertEquals(View.GONE,info.findViewById(R.id.shoutcast_text).getVisibility());
	}
}
