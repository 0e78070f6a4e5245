/*
 * IntentService that restores a saved AudioCacheMap on its worker thread, reading a
 * Java-serialized map of URI to CacheItem from a private app file into a fresh AudioCacheMap. Both
 * outcome broadcasts carry CATEGORY_DEFAULT and echo the FILENAME extra, so a receiver can tell
 * which request they answer.
 */
package com.evlanex.kicauburungcendetpikat;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's file named FILENAME and
 * broadcasts LOADED with it in AUDIO_CACHE, or ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME");
        AudioCacheMap cacheMap = new AudioCacheMap();
        // A name not saved yet loads as an empty map, so switching to a new file starts afresh.
        if (getFileStreamPath(fileName).exists()) {
            try {
                // openFileInput reads from the app's private files directory, where
                // AudioCacheSaver's openFileOutput writes.
                ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
                try {
                    // A stored object that is not a Map throws ClassCastException here, which is
                    // caught below so the service reports ERROR instead of crashing.
                    cacheMap.items.putAll((Map<String, CacheItem>) in.readObject());
                } finally {
                    in.close();
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                Intent error = new Intent("com.evlanex.kicauburungcendetpikat.AudioCacheLoader.broadcast.ERROR");
                error.addCategory(Intent.CATEGORY_DEFAULT);
                error.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME", fileName);
                sendBroadcast(error);
                return;
            }
        }
        Intent loaded = new Intent("com.evlanex.kicauburungcendetpikat.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.evlanex.kicauburungcendetpikat.extra.FILENAME", fileName);
        loaded.putExtra("com.evlanex.kicauburungcendetpikat.extra.AUDIO_CACHE", cacheMap);
        sendBroadcast(loaded);
    }
}
