package com.garnerix.djpongpongremix;

	/**
	 * Shows the track info received for an item.
	 */
	final class TrackInfoCallbackHandler implements Audio624716_TrackInfoCallback {
		final Audio625208 activity;
		final AudioItem item;
		TrackInfoCallbackHandler(Audio625208 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is the "getting info" dialog; removing it, rather than dismissing, also
			// discards its state.
			activity.removeDialog(3);	// if we are still getting track info, abandon it.
			activity.dismissWaitingForTrackInfo();
			
			activity.artistName = item.artistName;
			if (trackInfo != null) {
				activity.trackName = trackInfo.trackName;
				activity.releaseDate = trackInfo.releaseDate;
				activity.duration = trackInfo.duration;
			}
			else {
				activity.trackName = "";
				activity.releaseDate = "";
				activity.duration = "";
			}
			activity.altText = "";
			activity.detail = item.detail;
			activity.displayInfo();
			// Set after displayInfo so the info shown counts as transient.
			activity.isTransientInfo = true;
			
			activity.dismissInternetNotAvailable();
			// Shown only after the internet dialog is closed so the two dialogs do not stack.
			activity.showDialog(2);
		}
	}
