/*
 * Answers the cache switches from constants, so caching is always on and offline mode is always
 * off.
 */
package com.evlanex.kicauburungcendetpikat;

/**
 * The cache settings. The app has no settings screen for them, so they are fixed here.
 */
public final class CacheSettings {

    private static final boolean CACHING_ENABLED = true;
    private static final boolean OFFLINE_MODE_ENABLED = false;

    /**
     * Only static answers are given, so no instance is ever made.
     */
    private CacheSettings() {
    }

    /**
     * While caching is enabled, downloaded files are kept in the cache.
     */
    public static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    /**
     * In offline mode, tracks still queued for the cache are downloaded again.
     */
    public static boolean isOfflineModeEnabled() {
        return OFFLINE_MODE_ENABLED;
    }
}
