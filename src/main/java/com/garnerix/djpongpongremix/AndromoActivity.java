package com.garnerix.djpongpongremix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, shows the
 * action bar with its title, and offers Up to the first parent activity that can be reached.
 */
public abstract class AndromoActivity
	extends
		AppCompatActivity
{
	/**
	 * Tells whether one of an activity's parents (getParentClassNamesArray) is an activity of this
	 * application, so that Up can go there.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity,String style)
		{
			// The cast means only activities extending this class can be checked; any other
			// activity throws ClassCastException here.
			return getReachableParent((AndromoActivity)(activity)) != null;
		}
	}
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract void setContentView();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean getHandleCustomWindowColor();
	/** Called once the toolbar colours are known; -1 means no swatch, and "use the theme" for the tint. */
	protected abstract void onToolbarSwatchReady(int swatchColor,int tintColor);
	/** Called after the screen is created, when its ads may be loaded. */
	public void onDelayedAdLoad()
	{
	}
	private static String getReachableParent(AndromoActivity activity)
	{
		for (String className : activity.getParentClassNamesArray())
		{
			try
			{
				// getActivityInfo throws NameNotFoundException for a class this application does
				// not declare, so that parent is skipped and the next one in the array is tried.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity,className),0);
				return className;
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		// Null when no listed parent is declared, including when the array is empty.
		return null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is set before getSupportActionBar(), so an action bar the layout provides is
		// the one configured below.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if ((actionBar != null) && (isToolbarEnabled()))
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1,-1);
		// Posted to the decor view, so ads load on a later turn of the main thread, after creation
		// has finished.
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}
	protected void setToolbarTitle(int stringResId)
	{
		setTitle(stringResId);
	}
	protected boolean onCreateOptionsMenu(MenuInflater inflater,Menu menu,boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ((item.getItemId() == android.R.id.home) && (isParentReachable()))
		{
			Intent intent = new Intent();
			// Relies on isParentReachable() being true only when getReachableParent() finds a
			// class, because its result is used unchecked.
			intent.setClassName(this,getReachableParent(this));
			// CLEAR_TOP with SINGLE_TOP returns to an existing parent in the task instead of
			// stacking a new one, and finish() removes this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
