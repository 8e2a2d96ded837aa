package com.garnerix.djpongpongremix;

/**
 * Listener for station statistics about one track; it forwards a successful result to the outer
 * activity.
 */
final class Audio624716$16 implements OnlineStatsTask.ResultListener
{
	final AudioItem track;
	
	Audio624716$16(final Audio624716 outer, final AudioItem item)
	{
		track = item;
		this.outer = outer;
	}
	
	final Audio624716 outer;
	
	/**
	 * @see com.garnerix.djpongpongremix.OnlineStatsTask.ResultListener#onTrackLoaded(com.garnerix.djpongpongremix.StationInfo)
	 */
	@Override
	public final void onTrackLoaded(final StationInfo $stationInfo)
	{
		outer.showTrackInfo(track, $stationInfo);
	}
	
	/**
	 * @see com.garnerix.djpongpongremix.OnlineStatsTask.ResultListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String $html, final int $statusCode)
	{
		// Only status codes -3 and -1 keep the returned HTML; any other error is dropped.
		if ($statusCode == -3 || $statusCode == -1)
		{
			outer.lastFailedHtml = $html;
		}
		
		return;
	}
}
