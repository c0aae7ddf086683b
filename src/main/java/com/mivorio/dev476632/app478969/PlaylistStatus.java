package com.mivorio.dev476632.app478969;

/**
 * What the playlist manager last did with its playlist.
 */
public enum PlaylistStatus {
    NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED,
    ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
