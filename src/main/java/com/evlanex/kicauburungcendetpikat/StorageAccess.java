/*
 * Wraps one static check of the external storage state; the private constructor keeps the class
 * from being instantiated.
 */
package com.evlanex.kicauburungcendetpikat;

import android.os.Environment;

/**
 * Whether the cache folder on external storage can be used.
 */
public final class StorageAccess {

    private StorageAccess() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
