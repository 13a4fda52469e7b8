/*
 * Lists the load, expand and save outcomes the playlist manager records, stored under their names.
 */
package com.zalvania.lgukorterbru;

/**
 * The playlist manager's state, stored by name in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
