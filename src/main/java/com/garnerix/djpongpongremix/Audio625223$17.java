package com.garnerix.djpongpongremix;

final class Audio625223$17
implements TrackInfoListener
{
	final Audio625223 owner;
	final AudioItem item;

	Audio625223$17(Audio625223 instance, AudioItem theItem)
	{
		this.owner = instance;
		this.item = theItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		final Audio625223 local = this.owner;
		final AudioItem item = this.item;

		// Dialog 3 is removed before dialog 2 is shown below.
		local.removeDialog(3);
		local.clearTrackInfo();
		local.trackInfoTitle = item.title;
		// With no info, the artist, album and year fields are set to empty strings so that values
		// from an earlier track are not shown.
		if (info != null)
		{
			local.trackInfoArtist = info.artist;
			local.trackInfoAlbum = info.album;
			local.trackInfoYear = info.year;
		}
		else
		{
			local.trackInfoArtist = "";
			local.trackInfoAlbum = "";
			local.trackInfoYear = "";
		}
		local.trackInfoShoutcast = "";
		local.trackInfoDescription = item.description;

		local.refreshTrackInfoViews();
		local.showingTrackInfo = true;

		// Here the state is reset after the views are refreshed, whereas $18 resets it before
		// filling the fields.
		local.resetTrackInfoState();
		local.showDialog(2);
	}
}
