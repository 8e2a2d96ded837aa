/*
 * Builds a list of the screen titles from SCREENS and TITLES and, on a tap, starts the activity
 * whose class is the app's package plus the tapped screen's name.
 */
package com.garnerix.djpongpongremix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the four audio screens by their titles and opens the one tapped. The screens
 * name it as their parent in R.array.activity_000_classes.
 */
public class MainActivity
	extends
		AppCompatActivity
		implements
			AdapterView.OnItemClickListener
{
	/**
	 * Parallel to TITLES: entry i is both the class opened and the title shown, so both arrays
	 * must keep the same length and order.
	 */
	static final String[] SCREENS = {"Audio624714","Audio624716","Audio625208","Audio625223"};
	static final int[] TITLES = {R.string.Audio624714_activity_title,R.string.Audio624716_activity_title,R.string.Audio625208_activity_title,R.string.Audio625223_activity_title};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
		{
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}
	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id)
	{
		// The position indexes SCREENS in the adapter's order, e.g. the second row opens the
		// package's Audio624716 class.
		startActivity(new Intent().setClassName(this,getPackageName() + "." + SCREENS[position]));
	}
}
