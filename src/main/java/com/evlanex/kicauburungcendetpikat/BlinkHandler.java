/*
 * Repeats a task on the main looper with a runnable that runs the task and then re-posts itself.
 * start posts it once, stop removes the pending post, and a flag keeps only one repeat chain
 * running.
 */
package com.evlanex.kicauburungcendetpikat;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread again and again, once every blink period, from start() until
 * stop().
 */
public class BlinkHandler {
    private static final long BLINK_PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean started;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Re-posted only after the task returns, so the 500 ms gap is counted from the end of
            // each run.
            handler.postDelayed(this, BLINK_PERIOD_MILLIS);
        }
    };

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    /**
     * The first run is posted at once. A start while already started changes nothing, so the
     * period stays the same when several callers start it.
     */
    public void start() {
        if (!started) {
            started = true;
            handler.post(repeater);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(repeater);
    }
}
