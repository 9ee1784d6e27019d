/*
 * Lists the states a playlist manager passes through while loading, expanding and saving a
 * playlist, including the error and cancellation outcome of each.
 */
package cloud.torviria.elgamiditahfid;

/**
 * The state of a playlist manager. It is stored and broadcast by its name.
 */
public enum PlaylistManagerStatus {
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
