/*
 * Lists the stages of a playlist manager's load, expand and save runs, each with in-progress,
 * success, error and cancelled outcomes.
 */
package com.E.L.I.lab.dev3939.andapps023;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE got to. The names are stored in the
 * manager's preferences and read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
