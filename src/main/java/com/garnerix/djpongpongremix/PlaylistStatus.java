package com.garnerix.djpongpongremix;

/**
 * State of the last operation of a playlist manager (stored by name in its SharedPreferences).
 */
public enum PlaylistStatus
{
	/**
	 * Stored by name, so renaming a constant makes earlier stored values unreadable.
	 */
	UNKNOWN,
	LOADING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	ERROR_SAVING,
	STALE,
	FRESH,
	NOT_FOUND
}
