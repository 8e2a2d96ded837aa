package com.garnerix.djpongpongremix;

	/**
	 * Displays what we have about the item without track info (empty strings for the track fields).
	 */
	final class ShowDialogRunnable implements Runnable {
		final Audio625208 activity;
		final AudioItem item;
		ShowDialogRunnable(Audio625208 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void run() {
			// Dialog 3 is removed before showing dialog 2 so only the info dialog remains.
			activity.removeDialog(3);	// if we are still getting track info, abandon it.

			activity.dismissWaitingForTrackInfo();
			activity.dismissInternetNotAvailable();	// close the dialog box stating internet is not available

			activity.artistName = item.artistName;
			activity.trackName = "";
			activity.releaseDate = "";
			activity.duration = "";
			activity.altText = "";
			activity.detail = item.detail;
			activity.displayInfo();
			// Set after displayInfo, matching the track info path.
			activity.isTransientInfo = true;
			
			activity.showDialog(2);
		}
	}
