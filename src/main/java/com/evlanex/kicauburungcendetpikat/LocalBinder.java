/*
 * Lets a bound client reach the service object through the binder. The weak reference does not
 * keep the service alive, so get() may return null.
 */
package com.evlanex.kicauburungcendetpikat;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; serviceReference holds the service itself.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
