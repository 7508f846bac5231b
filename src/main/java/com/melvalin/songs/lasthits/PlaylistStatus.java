package com.melvalin.songs.lasthits;

/**
 * States of the playlist manager's requests, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Renaming or reordering constants can change how a state stored before reads back.
     */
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
    ERROR_SAVING
}
