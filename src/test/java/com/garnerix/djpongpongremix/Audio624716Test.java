package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Audio624716 screen opened as the launcher opens it, with AudioService bound as it binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio624716Test
{
	private ServiceController<AudioService> service;

	private Audio624716 open()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.garnerix.djpongpongremix.audio.action.START",null,app,AudioService.class);
		service = Robolectric.buildService(AudioService.class,bind).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,new ComponentName(app,AudioService.class),service.get().onBind(bind));
		Intent bindCache = new Intent(app,AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,new ComponentName(app,AudioCacheService.class),Robolectric.buildService(AudioCacheService.class,bindCache).create().get().onBind(bindCache));
		Audio624716 screen = Robolectric.buildActivity(Audio624716.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void tappedRowPlaysItsAssetTrackThroughTheBoundService()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000,0));
		Audio624716 screen = open();
		RecyclerView list = (RecyclerView)(screen.findViewById(R.id.recycler));
		list.measure(View.MeasureSpec.makeMeasureSpec(480,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(800,View.MeasureSpec.EXACTLY));
		list.layout(0,0,480,800);
		assertEquals(3,list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		// The intents the screen started for AudioService reach it in order, as the system hands them on.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
		{
			if (started.getComponent().getClassName().equals(AudioService.class.getName()))
			{
				service.withIntent(started).startCommand(0,1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		AudioService audio = service.get();
		assertTrue(audio.isPlaying());
		assertEquals("Test Tone Two",audio.getTrackTitle());
		assertEquals("Test Tone Two",((TextView)(screen.findViewById(R.id.track_title))).getText().toString());
		assertEquals(View.VISIBLE,screen.findViewById(R.id.pause).getVisibility());
	}

	/** lastBadHtml is what OnlineStatsListener.onError writes and what the next request reads. */
	@Test
	public void liveStreamWhoseStatsFailedIsShownWithoutASecondFetch() throws Exception
	{
		Audio624716 screen = open();
		String url;
		try (ServerSocket closed = new ServerSocket(0))
		{
			url = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio624716.class.getName(),"Audio624716");
		Audio624716_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {url},new String[] {"Live"},new String[] {"On air"},new String[] {"live"}).getExpandedPlaylist());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.garnerix.djpongpongremix.Audio624716.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		for (long end = System.currentTimeMillis() + 10000; screen.lastBadHtml == null && System.currentTimeMillis() < end;)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(url,screen.lastBadHtml);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		screen.onContextItemSelected(info);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen.infoTask);
		assertTrue(screen.showingTrackInfo);
		assertEquals("Live",((TextView)(ShadowDialog.getLatestDialog().findViewById(R.id.title_text))).getText().toString());
	}
}
