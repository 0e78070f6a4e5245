/*
 * Implements CacheSession over a HashMap keyed by audio URI string. Getters never add entries and
 * return defaults for unknown URIs: Status.NONE, an empty path, false, or a separate empty
 * CacheItem. Cache file names and paths come from the URI alone, under a fixed folder on external
 * storage. The map is passed between components as a Parcelable, and AudioCacheSaver and
 * AudioCacheLoader keep its items on disk with Java serialization.
 */
package com.evlanex.kicauburungcendetpikat;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.evlanex.kicauburungcendetpikat.CacheItem.Status;

import java.io.File;
import java.util.HashMap;

/**
 * The cached audio items by URI. Every setter adds the item for a URI not in the map yet, and a
 * change of an item's status goes to the listener. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    /**
     * One shared instance, so anything set on it, items or listener, is seen by every user of
     * EMPTY_CACHE.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * AudioCacheSaver writes this map to the file and AudioCacheLoader reads it back.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * A copy made by CREATOR starts with none until setListener is called.
     */
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the stored item itself, so each setter changes the map's entry in place.
     */
    private CacheItem obtainItem(String audioUri) {
        CacheItem item = items.get(audioUri);
        if (item == null) {
            item = new CacheItem();
            items.put(audioUri, item);
        }
        return item;
    }

    @Override
    public boolean containsAudio(String audioUri) {
        return items.containsKey(audioUri);
    }

    @Override
    public boolean isDownloaded(String audioUri) {
        CacheItem item = items.get(audioUri);
        // An unknown URI counts as not downloaded.
        return item != null && item.downloaded;
    }

    @Override
    public Status getStatus(String audioUri) {
        CacheItem item = items.get(audioUri);
        return item != null ? item.status : Status.NONE;
    }

    /**
     * The listener hears only real changes, not a status set again.
     */
    @Override
    public void setStatus(String audioUri, Status status) {
        CacheItem item = obtainItem(audioUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(audioUri, status);
        }
    }

    @Override
    public String getFilePath(String audioUri) {
        CacheItem item = items.get(audioUri);
        // An unknown URI gives an empty string; a known item returns its filePath as stored.
        return item != null ? item.filePath : "";
    }

    @Override
    public void setFilePath(String audioUri, String filePath) {
        obtainItem(audioUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String audioUri, boolean downloaded) {
        obtainItem(audioUri).downloaded = downloaded;
    }

    @Override
    public String getCachePath() {
        // Built afresh on each call from the external storage root; the folder is not created
        // here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evlanex.kicauburungcendetpikat/cache").getPath();
    }

    /**
     * Segments below segmentIndex that were never set are NONE.
     */
    @Override
    public void setItemStatusAt(String audioUri, int segmentIndex, Status status) {
        CacheItem item = obtainItem(audioUri);
        // Example: with 2 segments and segmentIndex 4, NONE is appended at 2, 3 and 4, then index
        // 4 is set, leaving size 5. A negative index skips the loop and set throws
        // IndexOutOfBoundsException.
        while (item.segments.size() <= segmentIndex)
            item.segments.add(Status.NONE);
        item.segments.set(segmentIndex, status);
    }

    /**
     * The URI's last path segment in safe characters, after the URI's hash in hex, so two URIs
     * that end in the same name get different files.
     */
    @Override
    public String getFileName(String fromUri) {
        // getLastPathSegment gives null for a URI with no path segments, such as a bare host,
        // leaving a name of just the hash and an underscore.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null)
            name = "";
        // Example: for a URI ending in my song.mp3 the space becomes _, giving the hex hash then
        // _my_song.mp3; a negative hashCode prints as eight hex digits in two's complement.
        return Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createFilePath(String fromUri) {
        // Depends only on the URI string, so the same URI always maps to the same file.
        return new File(getCachePath(), getFileName(fromUri)).getPath();
    }

    @Override
    public void setProgress(String audioUri, int progress) {
        obtainItem(audioUri).progress = progress;
    }

    /**
     * The map's own item, or a new empty one for a URI not in the map (which is not added).
     */
    @Override
    public CacheItem getCacheItem(String audioUri) {
        CacheItem item = items.get(audioUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The items go as one serialized map, the same form AudioCacheSaver writes to its file.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only items are written; createFromParcel must read back exactly this one serializable.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap cacheMap = new AudioCacheMap();
            // The cast matches the HashMap that writeToParcel wrote.
            cacheMap.items.putAll((HashMap<String, CacheItem>) in.readSerializable());
            return cacheMap;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }

    };

}
