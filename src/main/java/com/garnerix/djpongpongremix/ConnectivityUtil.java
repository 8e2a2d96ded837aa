package com.garnerix.djpongpongremix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for downloads and cached files. Its callers pass no Context, so it asks the
 * running application for one.
 */
public class ConnectivityUtil
{
	/**
	 * The running application, or null outside an app process.
	 */
	static Context getContext()
	{
		try
		{
			// ActivityThread is not part of the public SDK, so it is reached by reflection. Any
			// failure here gives null instead of an exception.
			return (Context)(Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static ConnectivityManager getManager()
	{
		Context context = getContext();
		return (context == null) ? null : (ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/**
	 * True while a network connection is up.
	 */
	public static boolean isAvailable()
	{
		ConnectivityManager manager = getManager();
		// No manager and no active network both count as offline.
		NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	/**
	 * True while the app may use the network: a connection is up.
	 */
	public static boolean isNetworkAllowed()
	{
		return isAvailable();
	}

	/**
	 * True while downloads may run: a connection is up and it is not metered (Wi-Fi and the like).
	 */
	public static boolean isDownloadAllowed()
	{
		ConnectivityManager manager = getManager();
		// Any metered connection, such as mobile data, blocks downloads even while it is up.
		return isAvailable() && !manager.isActiveNetworkMetered();
	}
}
