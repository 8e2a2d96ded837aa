package com.garnerix.djpongpongremix;

/**
 * Shows dialog 2 for a track with only its title and description, without a lookup result.
 */
final class Audio624714$18 implements Runnable
{
	final AudioItem track;
	
	Audio624714$18(final Audio624714 outer, final AudioItem item)
	{
		track = item;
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
		outer.resetTrackInfo();
		// The layout is refreshed before the fields are set here; onTrackInfo does this after
		// setting them.
		outer.updateTrackInfoLayout();
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
