package com.garnerix.djpongpongremix;

import android.content.Context;

/**
 * App-wide values the screens show: the theme's accent colour and the label used in share texts.
 */
public class AppUtils
{
	/** The accent colour of the context's theme. */
	public static int getAccentColor(Context context)
	{
		return ThemeHelper.getThemeColor(context,R.attr.colorAccent);
	}

	/** The app's label, shared as "listening to" text when no track text exists; the colour is not part of a plain-text label. */
	public static String getShareLabel(Context context,int accentColor)
	{
		// loadLabel gives a CharSequence that may carry styling; toString() keeps only the text.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
