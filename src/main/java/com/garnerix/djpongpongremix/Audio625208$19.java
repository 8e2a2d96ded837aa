package com.garnerix.djpongpongremix;

import android.widget.Toast;

	/**
	 * Closes the "getting info" dialog and reports that no track info could be got.
	 */
	final class UnableToGetTrackInfoRunnable implements Runnable {
		final Audio625208 activity;
		UnableToGetTrackInfoRunnable(Audio625208 activity) {
			super();
			this.activity = activity;
		}
		@Override
		public final void run() {
			activity.removeDialog(3);	// close "Getting info" dialog if there is one
			// A long toast is used since no dialog stays open to show this message.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
