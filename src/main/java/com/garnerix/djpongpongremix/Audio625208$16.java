package com.garnerix.djpongpongremix;

	/**
	 * Receives the result of the online lookup for an item.
	 */
	final class TrackInfoResultListener implements Audio624716_OnlineStatsTask.ResultListener {
		final Audio625208 activity;
		final AudioItem item;
		
		TrackInfoResultListener(Audio625208 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onResult(StationInfo info) {
			activity.displayStationInfo(item, info);
		}
		
		@Override
		public final void onError(String error, int status) {
			// Only these statuses keep the error text.
			if (status == -3 || status == -1) {
				activity.trackInfoError = error;
			}
		}
	}
