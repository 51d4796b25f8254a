/*
 * Names the steps of loading, expanding and saving a playlist, each followed by its outcomes;
 * UNKNOWN means no state is known.
 */
package com.bradador.ggeneration;

/**
 * What a playlist manager is doing or last did. Stored in preferences by name(), so the names are
 * part of the saved state.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
