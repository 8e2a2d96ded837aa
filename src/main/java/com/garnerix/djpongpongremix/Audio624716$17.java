package com.garnerix.djpongpongremix;

/**
 * Callback that fills the outer activity's track info fields from a lookup and shows dialog 2.
 */
final class Audio624716$17 implements TrackInfoCallback
{
	final AudioItem track;
	
	Audio624716$17(final Audio624716 outer, final AudioItem item)
	{
		track = item;
		this.outer = outer;
	}
	
	final Audio624716 outer;
	
	/**
	 * @see com.garnerix.djpongpongremix.TrackInfoCallback#onTrackInfo(com.garnerix.djpongpongremix.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo $trackInfo)
	{
		// Dialog 3 is closed before resetTrackInfo clears the fields, and the title is written
		// after the reset.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = track.title;
		if ($trackInfo != null)
		{
			outer.trackInfoArtist = $trackInfo.artist;
			outer.trackInfoAlbum = $trackInfo.album;
			outer.trackInfoYear = $trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoLayout();
		outer.showDialog(2);
		
		return;
	}
}
