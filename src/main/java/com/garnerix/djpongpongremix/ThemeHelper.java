package com.garnerix.djpongpongremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app theme and from the toolbar theme it names.
 */
public class ThemeHelper
{
	/** The resource id a theme attribute refers to, 0 when the theme does not set it. */
	public static int resolveThemeAttr(Context context,int attrResId)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed. resourceId is 0 when the attribute holds
		// a literal value instead of a resource.
		if (context.getTheme().resolveAttribute(attrResId,value,true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/** A context styled with the given theme, to read its colours. */
	public static Context createTheme(Context context,int themeResId)
	{
		return new ContextThemeWrapper(context,themeResId);
	}

	/** The primary text colour of a themed context (active controls). */
	public static int getPrimaryColor(Context themed)
	{
		// The fallback is 0, so an unset primary colour reads as fully transparent.
		return getTextColor(themed,android.R.attr.textColorPrimary,0);
	}

	/** The secondary text colour of a themed context (inactive controls), or the fallback. */
	public static int getTintedColor(Context themed,int fallbackColor)
	{
		return getTextColor(themed,android.R.attr.textColorSecondary,fallbackColor);
	}

	/** The colour a theme attribute holds, 0 when unset. */
	public static int getThemeColor(Context context,int attrResId)
	{
		TypedValue value = new TypedValue();
		if (!(context.getTheme().resolveAttribute(attrResId,value,true)))
		{
			return 0;
		}
		// A colour given directly: data holds the ARGB value.
		if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT))
		{
			return value.data;
		}
		// A colour state list: its default colour.
		return (value.resourceId != 0) ? ContextCompat.getColor(context,value.resourceId) : 0;
	}

	private static int getTextColor(Context themed,int attrResId,int fallbackColor)
	{
		// Resolved through the themed context, so a wrapper from createTheme reads its own theme.
		// The array must not be used after recycle.
		TypedArray array = themed.obtainStyledAttributes(new int[]{attrResId});
		try
		{
			return array.getColor(0,fallbackColor);
		}
		finally
		{
			array.recycle();
		}
	}
}
