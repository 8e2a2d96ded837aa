package com.garnerix.djpongpongremix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a file packaged in the assets, a remote file, a live stream or a
 * remote playlist (.m3u/.pls) that the playlist manager expands into its tracks.
 */
public class AudioItem implements Parcelable
{
	/**
	 * What an entry is, named in the shipped track-type arrays as "asset", "remote", "live" or
	 * "playlist".
	 */
	public enum Kind
	{
		ASSET, REMOTE, LIVE, PLAYLIST;
		
		public boolean isLive()
		{
			return this == LIVE;
		}
		
		/**
		 * @return the kind a track-type string names; ASSET for an empty or unknown type.
		 */
		static Kind fromType(final String $type)
		{
			for (final Kind kind : values())
			{
				// Compared ignoring case and surrounding spaces, so " Remote " is REMOTE.
				if ($type != null && kind.name().equalsIgnoreCase($type.trim()))
				{
					return kind;
				}
			}
			// Null also gives ASSET.
			return ASSET;
		}
	}
	
	/**
	 * The "no item" sentinel: it has no url, so it matches nothing.
	 */
	private static final AudioItem NONE = new AudioItem(null, null, null, Kind.ASSET);
	
	public String title;
	public String description;
	/**
	 * File name inside the playlist's asset folder for ASSET, else an absolute address.
	 */
	public String url;
	public String album;
	public String artist;
	public String year;
	public Kind kind;
	
	public AudioItem(final String $title, final String $description, final String $url, final Kind $kind)
	{
		title = $title;
		description = $description;
		url = $url;
		kind = $kind;
	}
	
	public static AudioItem none()
	{
		return NONE;
	}
	
	/**
	 * @return true when the url is an address worth showing (remote file or live stream).
	 */
	public boolean showsUrl()
	{
		return kind == Kind.REMOTE || kind == Kind.LIVE;
	}
	
	/**
	 * @return true for a remote file, which can be downloaded.
	 */
	public boolean isRemote()
	{
		return kind == Kind.REMOTE;
	}
	
	public boolean isAsset()
	{
		return kind == Kind.ASSET;
	}
	
	/**
	 * @return true when the argument is the same track (same kind and url).
	 */
	public boolean matches(final AudioItem $other)
	{
		// A null url matches nothing, not even itself, so NONE never matches.
		return $other != null && url != null && url.equals($other.url) && kind == $other.kind;
	}
	
	public static boolean sameTrack(final AudioItem $a, final AudioItem $b)
	{
		// False when the first item is null.
		return $a != null && $a.matches($b);
	}
	
	// 
	// Parcelable.
	// 
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel $out, final int $flags)
	{
		$out.writeString(title);
		$out.writeString(description);
		$out.writeString(url);
		$out.writeString(album);
		$out.writeString(artist);
		$out.writeString(year);
		// kind must be set here, and the write order must match the reads in createFromParcel.
		$out.writeString(kind.name());
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(final Parcel $in)
		{
			// kind is read last and set below, matching the order in writeToParcel.
			final AudioItem item = new AudioItem($in.readString(), $in.readString(), $in.readString(), null);
			item.album = $in.readString();
			item.artist = $in.readString();
			item.year = $in.readString();
			// valueOf throws for a name Kind does not have.
			item.kind = Kind.valueOf($in.readString());
			return item;
		}
		
		@Override
		public AudioItem[] newArray(final int $size)
		{
			return new AudioItem[$size];
		}
	};
}
