package com.dj.aisyah.istri.rasulullah.pu_exe;

/**
 * States of the playlist services, stored by name in their preferences.
 */
public enum PlaylistStatus {
    /**
     * Renaming a constant changes its stored name, so values saved under the old name no longer
     * match.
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
