package com.garnerix.djpongpongremix;

/**
 * The player type a screen plays with.
 */
public enum PlaybackMode
{
	/**
	 * The only player type, so every screen plays with it.
	 */
	STREAM
}
