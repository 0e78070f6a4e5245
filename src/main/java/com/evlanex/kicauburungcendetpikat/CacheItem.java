/*
 * Holds the cache state of one audio URI as plain public fields that CacheSession implementations
 * read and write. Being Serializable lets the items be written to a file and read back later.
 */
package com.evlanex.kicauburungcendetpikat;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Cache state of one audio URI: its status, whether its file is downloaded, where that file is
 * and the playback progress. Serializable, since AudioCacheSaver writes the items to a file.
 */
public class CacheItem implements Serializable {

    /**
     * A fixed serialVersionUID keeps files written earlier readable after changes that Java
     * serialization counts as compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * NONE to ERROR are the cache and download states; PLAYING, STREAMING, STOPPED and PAUSED are
     * the playback marks the screens set.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    /**
     * Starts as "", so an item with no file still gives a non-null path.
     */
    public String filePath = "";
    public int progress;
    /**
     * Status of each segment of the audio by index, as set through setItemStatusAt.
     */
    public final ArrayList<Status> segments = new ArrayList<>();

    /**
     * A new item, as for a URI that is not in the map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
