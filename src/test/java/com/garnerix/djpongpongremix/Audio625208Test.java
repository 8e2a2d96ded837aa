/*
 * Tests Audio625208 with AudioService and AudioCacheService created and bound in setUp and the
 * content server running. Each test opens the screen through open, with an optional start intent,
 * and open then runs the requests the screen started; tearDown assumes the screen was opened. The
 * tests cover a tapped row playing through the bound service, the row menu groups offered for a
 * remote row against an asset row, share text built from a track's artist, album and year, and an
 * autoplay extra being honoured when the loaded list arrives while the service is stopped.
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio625208 with AudioService and AudioCacheService bound as the app binds them, the content server running; its rules where they differ from Audio624714. */
@RunWith(RobolectricTestRunner.class)
public class Audio625208Test
{
	/**
	 * Assigned in setUp; the autoplay test also uses it to write preferences and send broadcasts.
	 */
	private Application app;
	private ContentServer server;
	/**
	 * The AudioService controller, destroyed in tearDown after the screen.
	 */
	private ServiceController<AudioService> services;
	private ServiceController<AudioCacheService> cacheService;
	private AudioService service;
	private ActivityController<Audio625208> screen;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The shipped remote, live and list entries name the content server's default port.
		server = ShippedContent.serve();
		// Every data source reports a 3000 ms duration, so any track can start playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000,0));
		Intent bind = new Intent("com.garnerix.djpongpongremix.audio.action.START",null,app,AudioService.class);
		services = Robolectric.buildService(AudioService.class,bind).create();
		service = services.get();
		// This variant matches the AudioService component whatever the bind intent's action.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,AudioService.class),service.onBind(bind));
		Intent bindCache = new Intent(app,AudioCacheService.class);
		cacheService = Robolectric.buildService(AudioCacheService.class,bindCache).create();
		// The cache binder is matched to this exact intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,new ComponentName(app,AudioCacheService.class),cacheService.get().onBind(bindCache));
	}

	/** Closes the screen and the services, so their receivers do not outlive the test in the shared LocalBroadcastManager. */
	@After
	public void tearDown()
	{
		// Every test calls open, so the screen is set whenever this runs.
		screen.pause().stop().destroy();
		cacheService.destroy();
		services.destroy();
		server.stop();
	}

	private Audio625208 open(Intent intent)
	{
		// A null intent makes the screen start with the default launch intent.
		screen = Robolectric.buildActivity(Audio625208.class,intent).setup();
		// Handles the screen's startup requests, such as expanding the shipped list.
		runStartedServices();
		return screen.get();
	}

	private void runStartedServices()
	{
		ShippedContent.runStartedServices(service,Audio625208_PlaylistManager.class);
	}

	@Test
	public void tappedRowIsPlayedByTheBoundServiceAndShownInTheControls()
	{
		Audio625208 activity = open(null);
		RecyclerView list = (RecyclerView)(activity.findViewById(R.id.recycler));
		list.measure(View.MeasureSpec.makeMeasureSpec(480,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(800,View.MeasureSpec.EXACTLY));
		// At 480 by 800 px the rows near the top get view holders, row 1 among them.
		list.layout(0,0,480,800);
		// The .m3u and .pls entries are expanded into the four tracks they name.
		assertEquals(9,list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		// The tap's play request only reaches the service here.
		runStartedServices();
		assertTrue(service.isPlaying());
		assertEquals("Test Tone Two",service.getTrackTitle());
		assertEquals(View.VISIBLE,activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE,activity.findViewById(R.id.play).getVisibility());
		assertEquals("Test Tone Two",((TextView)(activity.findViewById(R.id.track_title))).getText().toString());
	}

	private List<Integer> rowMenuGroups(Audio625208 activity,int row)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// populateContextMenu fills the standalone menu for the given row, as a long press would.
		activity.populateContextMenu(menu,row);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	@Test
	public void rowMenuOffersDownloadsForTheRemoteTrackOnceTheCacheServiceIsBound()
	{
		Audio625208 activity = open(null);
		// Row 3 is the shipped remote track.
		List<Integer> remote = rowMenuGroups(activity,3);
		// The groups list is used as the failure message, so a failing run shows what was offered.
		assertTrue(remote.toString(),remote.containsAll(Arrays.asList(11,12,14)));
		List<Integer> asset = rowMenuGroups(activity,0);
		// The asset row offers group 15 and not group 11.
		assertTrue(asset.toString(),asset.contains(15) && !asset.contains(11));
	}

	@Test
	public void shareTextListsArtistThenAlbumThenYear()
	{
		Audio625208 activity = open(null);
		// The first adapter item is changed directly, and the share text built afterwards reads
		// these fields.
		AudioItem item = ((PlaylistAdapter)(((RecyclerView)(activity.findViewById(R.id.recycler))).getAdapter())).getItem(0);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "1999";
		// Only the group id matters here; group 4 selects share, and the context menu position is
		// left as it is.
		RoboMenuItem share = new RoboMenuItem(0);
		share.setGroupId(4);
		assertTrue(activity.onContextItemSelected(share));
		// Artist, album and year are joined with commas in parentheses after the title.
		assertEquals(activity.getString(R.string.listening_to,"Test Tone One (Artist, Album, 1999)"),shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		item.artist = "";
		activity.onContextItemSelected(share);
		// An empty artist is left out, along with its comma.
		assertEquals(activity.getString(R.string.listening_to,"Test Tone One (Album, 1999)"),shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void autoPlayTrackStartsOnceTheLoadedListArrivesWhileTheServiceIsStopped()
	{
		// Audio624714 drops an autoplay request while the service is stopped; this screen plays it.
		app.getSharedPreferences("com.garnerix.djpongpongremix.Audio625208.PlaylistManager",Context.MODE_PRIVATE).edit().putString("STATUS","LOADING").commit();
		// Index 2 is the third shipped track, "Test Tone Three".
		Intent start = new Intent(app,Audio625208.class).putExtra("AutoPlayTrack",2);
		Audio625208 activity = open(start);
		// Nothing has played yet, so the autoplay request arrives while the service is stopped.
		assertEquals(AudioService.PlaybackState.Stopped,service.getState());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
		expander.path = "Audio625208/playlist_2";
		expander.setResources(activity,R.array.Audio625208_track_files,R.array.Audio625208_track_titles,R.array.Audio625208_track_descriptions,R.array.Audio625208_track_types);
		expander.ownerClassName = Audio625208.class.getName();
		// The list is built from the shipped arrays and placed in the manager's loaded slot, as a
		// finished load would leave it.
		Audio625208_PlaylistManager.setLoadedPlaylist(expander.build());
		// The broadcast carries the default category, matching how the screen's receiver listens.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio625208_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		// Running the started services hands over the play request the screen made on receiving
		// the list.
		runStartedServices();
		assertTrue(service.isPlaying());
		assertEquals("Test Tone Three",service.getTrackTitle());
	}
}
