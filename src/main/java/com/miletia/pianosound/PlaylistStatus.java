/*
 * Names the states of the manager's load, expand and save jobs: running, done and failed for each,
 * and cancelled for load and expand.
 */
package com.miletia.pianosound;

/**
 * Where the playlist manager stands with its last job. The manager stores the name in its shared
 * preferences and sends it with its broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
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
