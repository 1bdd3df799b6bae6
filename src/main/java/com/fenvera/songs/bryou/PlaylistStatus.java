/*
 * Loading ends as FRESH, STALE, NOT_FOUND, an error or cancelled; expanding and saving have their
 * own running, done and error values.
 */
package com.fenvera.songs.bryou;

/**
 * What Audio587999_PlaylistManager last did with the playlist, stored in its preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING,
}
