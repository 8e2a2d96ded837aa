package com.garnerix.djpongpongremix;

final class Audio625223$18 implements Runnable 
{
	final Audio625223 owner;
	final AudioItem item;

	Audio625223$18(Audio625223 instance, AudioItem theItem)
	{
		this.owner = instance;
		this.item = theItem;
	}

	@Override
	public final void run() 
    {
		final Audio625223 local = this.owner;
		final AudioItem item = this.item;

		local.removeDialog(3);
		local.clearTrackInfo();
        local.resetTrackInfoState();

        local.trackInfoTitle = item.title;
		// No lookup result exists on this path, so only the item's own title and description are
		// filled in.
		local.trackInfoArtist = "";
		local.trackInfoAlbum = "";
		local.trackInfoYear = "";
		local.trackInfoShoutcast = "";
		local.trackInfoDescription = item.description;

		local.refreshTrackInfoViews();
		local.showingTrackInfo = true;

		local.showDialog(2);
    }
 }
