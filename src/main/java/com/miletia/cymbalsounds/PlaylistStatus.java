package com.miletia.cymbalsounds;

/**
 * The stages of loading, expanding and saving a playlist, as the playlist manager reports them.
 */
public enum PlaylistStatus {
    /**
     * Grouped by stage: loading outcomes, then expanding, then saving.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
