package com.evnelia.moba.ml.yuassana;

/**
 * State of a playlist manager. The managers persist it under "STATUS" in their preferences and
 * broadcast it by name; readers get it back with valueOf.
 */
enum PlaylistStatus {
    /**
     * Names are stored and read back with valueOf, so renaming or removing a constant breaks saved
     * states.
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
