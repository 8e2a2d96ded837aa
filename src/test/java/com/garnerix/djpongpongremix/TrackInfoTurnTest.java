package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each screen turned while the tags of an asset row are being read: it comes back before its list
 * does, and the restored lookup still shows the track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTurnTest
{
	@Test
	public void trackInfoLookupOutlivesATurnBeforeTheListIsBack() throws Exception
	{
		ContentServer server = ShippedContent.serve();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		// Both services are created once and bound for all four screens.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.get().onBind(new Intent(app, AudioService.class)));
		Intent bindCache = new Intent(app, AudioCacheService.class);
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, bindCache).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cache.get().onBind(bindCache));
		// The lookup started before the turn never ends, so the screen saves it as pending.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		try
		{
			for (String screen : new String[] {"Audio624714", "Audio624716", "Audio625208", "Audio625223"})
			{
				Class<? extends Activity> type = Class.forName("com.garnerix.djpongpongremix." + screen).asSubclass(Activity.class);
				ActivityController<? extends Activity> opened = Robolectric.buildActivity(type).setup();
				// Runs the LOAD the screen started, so its list is there before the menu item is
				// chosen.
				ShippedContent.runStartedServices(player.get(), Class.forName(type.getName() + "_PlaylistManager").asSubclass(IntentService.class));
				RoboMenuItem info = new RoboMenuItem(0);
				info.setGroupId(6);
				assertTrue(screen, opened.get().onContextItemSelected(info));
				// The turned screen is checked before any started service runs again, so its list
				// is not back yet.
				Activity turned = opened.recreate().get();
				// Robolectric keeps no managed dialog in the saved state: the lookup's dialog is
				// restored here as a device restores it, before the list is loaded again.
				turned.showDialog(3);
				shadowOf(Looper.getMainLooper()).idle();
				// No task ever runs under the overridden executor, so the title shown comes from
				// what the turned screen restored.
				assertEquals(screen, "Test Tone One", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
				// Each screen is closed so its receivers and bindings do not reach the next.
				opened.pause().stop().destroy();
			}
		}
		finally
		{
			cache.destroy();
			player.destroy();
			server.stop();
		}
	}
}
