package com.garnerix.djpongpongremix;

final class Audio625223$16
implements StreamReader.Listener
{
	final Audio625223 owner;
	final AudioItem item;

	Audio625223$16(Audio625223 instance, AudioItem theItem)
	{
		this.owner = instance;
		this.item = theItem;
	}

	@Override
	public final void onNowPlaying(NowPlaying nowPlaying)
	{
		this.owner.showTrackInfo(this.item, nowPlaying);
	}

	@Override
	public final void onError(String speech, int errorCode)
	{
		switch (errorCode)
		{
		// Only error codes -3 and -1 keep the text, storing it in lastBadHtml. All other codes are
		// ignored.
		case -3:
		case -1:
			this.owner.lastBadHtml = speech;
			break;

		default:
			break;
		}
	}
}
