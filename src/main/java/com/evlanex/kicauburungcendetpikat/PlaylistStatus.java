/*
 * Lists the stages of loading, expanding and saving a playlist, each with its outcomes. Renaming a
 * constant makes names stored earlier fail valueOf.
 */
package com.evlanex.kicauburungcendetpikat;

/**
 * Where a playlist manager stands with its playlist. The managers store the name in their shared
 * preferences and send it in the STATUS extra, and readers turn it back with valueOf.
 */
public enum PlaylistStatus
{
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
