package com.garnerix.djpongpongremix;

import android.widget.Toast;

final class Audio625223$19 implements Runnable 
{
	final Audio625223 owner;

	Audio625223$19(Audio625223 instance)
	{
		this.owner = instance;
	}

	@Override
	public final void run() 
    {
		final Audio625223 local = this.owner;

		// Dialog 3 is removed first, then a long toast tells the user that track info could not be
		// fetched.
		local.removeDialog(3);
		Toast.makeText(local,
        		R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
 }
