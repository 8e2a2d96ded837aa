package com.garnerix.djpongpongremix;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no banner and loads nothing.
 */
public class AdHelper
{
	public static void showBanner(Activity activity,LinearLayout container)
	{
	}
	public static void refresh()
	{
	}
}
