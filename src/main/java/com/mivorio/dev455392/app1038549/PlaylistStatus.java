/*
 * Loading and expanding each have progress, result, error and cancel values; saving has no cancel
 * value.
 */
package com.mivorio.dev455392.app1038549;

/**
 * The state of a playlist manager's last job. The names are stored in its preferences and sent as
 * the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
