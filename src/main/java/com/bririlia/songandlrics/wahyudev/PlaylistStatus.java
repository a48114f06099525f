/*
 * Lists the job states the playlist manager records: loading, expanding and saving each have a
 * running state, results and an error, and loading and expanding can be cancelled.
 */
package com.bririlia.songandlrics.wahyudev;

/**
 * The state of the playlist manager's last job, kept in its preferences.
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
