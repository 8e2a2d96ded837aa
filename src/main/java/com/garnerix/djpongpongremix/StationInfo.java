package com.garnerix.djpongpongremix;

/**
 * Listener statistics of a live stream's station, as its status page reports them.
 */
public class StationInfo
{
	/**
	 * Zeros and "" rather than nulls, so fields can be read without checks. equals is not
	 * overridden, so a new all-zero instance is not empty().
	 */
	private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");
	
	public final int currentListeners;
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String description;
	
	/**
	 * Package-private: only this package builds instances.
	 */
	StationInfo(final int currentListeners, final int online, final int peakListeners, final int maxListeners, final int uniqueListeners, final int bitrate, final String description)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}
	
	/**
	 * The one "no statistics" instance; callers compare against it by reference.
	 */
	public static StationInfo empty()
	{
		return EMPTY;
	}
	
	/**
	 * What the station says it is playing; "" when it says nothing.
	 */
	public String getDescription()
	{
		return description;
	}
}
