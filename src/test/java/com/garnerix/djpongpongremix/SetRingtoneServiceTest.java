/*
 * Drives Audio624714's long-press menu to make a track the notification sound, runs the
 * SetRingtoneService request the screen started, and checks the reply and RingtoneManager's
 * default. setUp installs MediaProvider as the MediaStore under both authorities, mounts storage,
 * binds the two services to built instances and collects RINGTONE_SET and ERROR replies.
 * openScreen saves the shipped list, opens the screen and handles its LOAD. choose, then
 * runService, must follow openScreen. tearDown destroys what was opened and clears the cache map
 * under "audio_cache.dat".
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Reply actions of SetRingtoneService; the ERROR reply carries the message under
	 * extra.ERROR_MESSAGE.
	 */
	private static final String RINGTONE_SET = "com.garnerix.djpongpongremix.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.garnerix.djpongpongremix.SetRingtoneService.ERROR";
	/** Rows of the shipped list before expanding: 0 an asset track, 3 a remote file, 4 a live stream. */
	private static final int ASSET = 0, REMOTE = 3, LIVE = 4;
	/** Context-menu group of "notification sound". */
	private static final int NOTIFICATION = 2;

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp; runService clears it first, so it holds one
	 * run's replies.
	 */
	private final List<Intent> replies = new ArrayList<>();
	/**
	 * One instance behind both authorities, so inserts through either uri land in the same rows.
	 */
	private final MediaProvider media = new MediaProvider();
	/** The screen and services opened, closed after the test so their receivers leave the shared LocalBroadcastManager. */
	private ActivityController<Audio624714> opened;
	private final List<ServiceController<?>> services = new ArrayList<>();

	/** The device's MediaStore as far as ringtones use it: rows with their type and file. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Row ids are 1-based positions: the third insert returns .../3, and row maps it back to
		 * rows.get(2).
		 */
		final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri,ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri,rows.size()); }
		/**
		 * An id that is not a row position (0, or past the end) throws IndexOutOfBoundsException.
		 */
		ContentValues row(Uri uri) { return rows.get((int)(ContentUris.parseId(uri)) - 1); }
		@Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException
		{
			// Opens the file named in DATA read-only; MIME_TYPE above comes from the same row.
			return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String order) { return null; }
		@Override public int update(Uri uri,ContentValues values,String selection,String[] args) { return 0; }
		@Override public int delete(Uri uri,String selection,String[] args) { return 0; }
	}

	@Before
	public void setUp()
	{
		// RingtoneManager reads the type of the user-qualified uri ("0@media").
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,media);
		// Same provider again under the "0@" authority, so both uri forms resolve.
		ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY,media);
		// The screen refuses to start the service on unmounted storage; the last test switches
		// this state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The screen binds both services.
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context,AudioService.class),bound(AudioService.class).onBind(new Intent()));
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context,AudioCacheService.class),new ComponentName(context,AudioCacheService.class),bound(AudioCacheService.class).onBind(new Intent()));
		IntentFilter filter = new IntentFilter(RINGTONE_SET);
		filter.addAction(ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c,Intent intent)
			{
				replies.add(intent);
			}
		},filter);
	}

	@After
	public void tearDown()
	{
		// Null when the test failed before openScreen assigned it.
		if (opened != null)
		{
			opened.pause().stop().destroy();
		}
		for (ServiceController<?> service : services)
		{
			service.destroy();
		}
		// Clears the map installed under "audio_cache.dat", so a later test does not find the
		// downloaded-file mapping.
		AudioCacheService.putCacheMap("audio_cache.dat",null);
	}

	private <T extends Service> T bound(Class<T> type)
	{
		// Kept in services so tearDown destroys it.
		ServiceController<T> service = Robolectric.buildService(type).create();
		services.add(service);
		return service.get();
	}

	/** The screen with the shipped list, loaded by the playlist manager from a saved file. */
	private Audio624714 openScreen() throws Exception
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Audio624714/playlist_0";
		expander.ownerClassName = Audio624714.class.getName();
		// Saved under the file name Audio624714's LOAD request names, so the manager has the
		// shipped list to read.
		new Playlist.PlaylistFile(expander.setResources(context,R.array.Audio624714_track_files,R.array.Audio624714_track_titles,R.array.Audio624714_track_descriptions,R.array.Audio624714_track_types).build()).save(context,"Audio624714_playlist.json");
		opened = Robolectric.buildActivity(Audio624714.class).setup();
		Audio624714 screen = opened.get();
		// The LOAD intent the screen started during setup, taken from the queue.
		Intent load = started(Audio624714_PlaylistManager.class);
		Robolectric.buildService(Audio624714_PlaylistManager.class,load).create().get().onHandleIntent(load);
		// Delivers the manager's answer, so the screen holds its list before any menu is opened.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** The next service the app started of that class, null if none. */
	private Intent started(Class<?> service)
	{
		// getNextStartedService removes each intent it returns, so intents of other classes passed
		// over here are gone for later calls.
		for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; )
		{
			if (service.getName().equals(intent.getComponent().getClassName()))
			{
				return intent;
			}
		}
		return null;
	}

	/** Long-press menu of a row, then the entry of the group, as the window hands it back. */
	private void choose(Audio624714 screen,int group,int row)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Fills the menu the screen would show for that row.
		screen.populateContextMenu(menu,row);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			// Every entry in the group is selected, in menu order.
			if (item.getGroupId() == group)
			{
				screen.onContextItemSelected(item);
			}
		}
	}

	/** Runs the SetRingtoneService request the screen sent; returns the reply's action. */
	private String runService()
	{
		Intent request = started(SetRingtoneService.class);
		// Earlier replies are dropped so the one-reply check covers only this request.
		replies.clear();
		Robolectric.buildService(SetRingtoneService.class,request).create().get().onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1,replies.size());
		return replies.get(0).getAction();
	}

	private static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; )
		{
			out.write(buffer,0,count);
		}
		in.close();
		return out.toByteArray();
	}

	/** The file behind the default sound of a type. */
	private File defaultSound(int type)
	{
		// Null when no default has been set; the remote test relies on this before anything is
		// downloaded.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context,type);
		ContentValues row = media.row(uri);
		// The copy must be registered as a notification sound, not only as a file.
		assertEquals(Boolean.TRUE,row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		return new File(row.getAsString(MediaStore.MediaColumns.DATA));
	}

	@Test
	public void notificationSoundOfAnAssetTrackIsACopyOfItsBytes() throws Exception
	{
		Audio624714 screen = openScreen();
		choose(screen,NOTIFICATION,ASSET);
		assertEquals(RINGTONE_SET,runService());
		File copy = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
		// The copy goes into the public Notifications directory.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),copy.getParentFile());
		// Row 0's asset track is byte-for-byte the shipped file under Audio624714/playlist_0.
		assertArrayEquals(read(context.getAssets().open("Audio624714/playlist_0/track_1.wav")),Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void remoteTrackIsCopiedFromItsDownloadedFileAndFailsWhenNotDownloaded() throws Exception
	{
		Audio624714 screen = openScreen();
		String url = "http://localhost:8089/audio/remote_track.wav";
		choose(screen,NOTIFICATION,REMOTE);
		// Nothing is cached for the url yet, so the service answers ERROR naming it and leaves the
		// default unset.
		assertEquals(ERROR,runService());
		assertTrue(replies.get(0).getStringExtra("com.garnerix.djpongpongremix.extra.ERROR_MESSAGE").contains(url));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION));

		AudioCacheMap cache = new AudioCacheMap(1024,null);
		File downloaded = new File(context.getCacheDir(),"download_1");
		Files.write(downloaded.toPath(),new byte[] {'R','I','F','F',1,2,3});
		// Maps the url to the downloaded file; installing the map under "audio_cache.dat" makes
		// the service find it.
		cache.setPath(url,downloaded.getPath());
		AudioCacheService.putCacheMap("audio_cache.dat",cache);
		choose(screen,NOTIFICATION,REMOTE);
		assertEquals(RINGTONE_SET,runService());
		File copy = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
		// The copy takes the url's last segment as its name.
		assertEquals("remote_track.wav",copy.getName());
		assertArrayEquals(Files.readAllBytes(downloaded.toPath()),Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void liveStreamAndUnmountedStorageAreRefusedWithAToast() throws Exception
	{
		Audio624714 screen = openScreen();
		String type = screen.getString(R.string.notification_sound);
		choose(screen,NOTIFICATION,LIVE);
		// A live-stream row is refused at once, with a toast naming the sound type.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream,type),ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(screen,NOTIFICATION,ASSET);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,type),ShadowToast.getTextOfLatestToast());
		// Neither refusal started a request.
		assertNull(started(SetRingtoneService.class));
	}
}
