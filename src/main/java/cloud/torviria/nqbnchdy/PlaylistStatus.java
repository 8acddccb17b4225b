/*
 * The name of each status is saved and broadcast, then parsed back with valueOf, so renaming or
 * removing a constant makes saved or sent values unreadable.
 */
package cloud.torviria.nqbnchdy;

/**
 * Status of the playlist managers' load, expand and save jobs. The names are stored in shared
 * preferences and sent in broadcasts, and read back with valueOf.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
