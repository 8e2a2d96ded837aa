/*
 * Checks navigation two ways: the launcher lists four screen titles in a fixed order and tapping a
 * row starts that screen, and a test-only Screen decides its Up button through ParentChecker from
 * a parent list the test sets.
 */
package com.garnerix.djpongpongremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void launcherListsTheFourScreensAndOpensTheOneTapped()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The launcher's ListView is the first child of the content view.
		ListView list = (ListView)(((ViewGroup)(activity.findViewById(android.R.id.content))).getChildAt(0));
		list.measure(0,0);
		// Laying out creates the row views, so getChildAt(2) returns the third row.
		list.layout(0,0,480,800);
		assertEquals(4,list.getAdapter().getCount());
		int[] titles = {R.string.Audio624714_activity_title,R.string.Audio624716_activity_title,R.string.Audio625208_activity_title,R.string.Audio625223_activity_title};
		for (int i = 0; i < 4; i++)
		{
			assertEquals(activity.getString(titles[i]),list.getAdapter().getItem(i));
		}
		assertEquals(activity.getString(R.string.Audio625208_activity_title),((TextView)(list.getChildAt(2))).getText().toString());
		shadowOf(list).performItemClick(2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Tapping position 2 starts the screen whose title sits at index 2.
		assertEquals("com.garnerix.djpongpongremix.Audio625208",started.getComponent().getClassName());
	}

	/** A screen whose parent list is given by the test, deciding Up through ParentChecker as the screens do. */
	public static class Screen extends AndromoActivity
	{
		/**
		 * Static because Robolectric creates the activity; each test sets it before setup.
		 */
		static String[] parents;
		@Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this,"material"); }
		@Override public String[] getParentClassNamesArray() { return parents; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
		@Override protected String getActivityTitleForAnalytics() { return ""; }
		@Override protected void setContentView() { setContentView(new TextView(this)); }
		@Override protected boolean isToolbarEnabled() { return true; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override protected void onToolbarSwatchReady(int swatchColor,int tintColor) { }
	}

	@Test
	public void upButtonFollowsWhetherTheParentIsReachable()
	{
		// The first entry names no class and the second names MainActivity, which is enough to
		// show Up.
		Screen.parents = new String[] {"com.garnerix.djpongpongremix.Missing","com.garnerix.djpongpongremix.MainActivity"};
		Screen screen = Robolectric.setupActivity(Screen.class);
		ActionBar actionBar = screen.getSupportActionBar();
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		MenuItem home = new RoboMenuItem(android.R.id.home);
		assertTrue(screen.onOptionsItemSelected(home));
		assertEquals(MainActivity.class.getName(),shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Up starts MainActivity and finishes this screen.
		assertTrue(screen.isFinishing());

		// With only the missing class, Up is neither shown nor handled.
		Screen.parents = new String[] {"com.garnerix.djpongpongremix.Missing"};
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		assertFalse((controller.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertFalse(controller.get().onOptionsItemSelected(home));
	}
}
