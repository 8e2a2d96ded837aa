package com.garnerix.djpongpongremix;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio624714$19 implements Runnable
{
	Audio624714$19(final Audio624714 outer)
	{
		this.outer = outer;
	}
	
	final Audio624714 outer;
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The outer activity serves as the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
