/*
 * Persists a map on the service's worker thread: the map comes from the AUDIO_CACHE parcelable
 * extra, and its items HashMap goes through ObjectOutputStream into a private app file. Every
 * outcome broadcast echoes the FILENAME it was given, so a receiver can pair it with the request,
 * and AudioCacheLoader reads the same file name back.
 */
package com.evlanex.kicauburungcendetpikat;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the items of the AudioCacheMap in AUDIO_CACHE to the app's file named FILENAME, then
 * broadcasts SAVED, CANCELLED when no map came to write, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
        AudioCacheMap cacheMap = intent.getParcelableExtra("com.evlanex.kicauburungcendetpikat.extra.AUDIO_CACHE");
        if (cacheMap == null) {
            broadcast("com.evlanex.kicauburungcendetpikat.AudioCacheSaver.broadcast.CANCELLED", fileName);
            return;
        }
        try {
            // MODE_PRIVATE replaces any earlier content, so each save stores the whole map rather
            // than adding to it.
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                out.writeObject(cacheMap.items);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            broadcast("com.evlanex.kicauburungcendetpikat.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }
        broadcast("com.evlanex.kicauburungcendetpikat.AudioCacheSaver.broadcast.SAVED", fileName);
    }

    /**
     * All three outcomes share CATEGORY_DEFAULT and the FILENAME extra, the same shape as
     * AudioCacheLoader's broadcasts.
     */
    private void broadcast(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
