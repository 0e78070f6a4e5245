/*
 * Defines the per-URI calls on a cache of audio files: status, download flag, file path, playback
 * progress and per-segment status, plus the cache folder and the names files get there. A Listener
 * set through setListener is told of status changes by audio URI.
 */
package com.evlanex.kicauburungcendetpikat;

import com.evlanex.kicauburungcendetpikat.CacheItem.Status;

/**
 * The calls on a map of cached audio, by audio URI. AudioCacheMap holds the items and
 * AudioCacheService forwards each call to its current map.
 */
public interface CacheSession {

    interface Listener {
        void onStatusChanged(String audioUri, Status status);
    }

    boolean containsAudio(String audioUri);

    boolean isDownloaded(String audioUri);

    Status getStatus(String audioUri);

    void setStatus(String audioUri, Status status);

    String getFilePath(String audioUri);

    void setFilePath(String audioUri, String filePath);

    void setDownloaded(String audioUri, boolean downloaded);

    /**
     * The folder the cached files go in.
     */
    String getCachePath();

    /**
     * segmentIndex picks the entry in the item's segments list.
     */
    void setItemStatusAt(String audioUri, int segmentIndex, Status status);

    /**
     * The name the file of fromUri gets in the cache folder.
     */
    String getFileName(String fromUri);

    /**
     * The full path the file of fromUri gets in the cache folder.
     */
    String createFilePath(String fromUri);

    void setProgress(String audioUri, int progress);

    CacheItem getCacheItem(String audioUri);

    void setListener(Listener listener);
}
