package com.garnerix.djpongpongremix;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one track as read from its file; a tag the file lacks is null.
 */
public class TrackInfo
{
	public final String artist;
	public final String album;
	public final String year;
	
	/**
	 * The retriever must already have its data source. It is not released here.
	 */
	TrackInfo(final MediaMetadataRetriever retriever)
	{
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		// The year is the raw tag text, not parsed.
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
