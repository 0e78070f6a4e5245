package com.evlanex.kicauburungcendetpikat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial prompts shown within the app. Runs a pending action at the point
 * selected by {@link #getState()}.
 */
public abstract class InterstitialHelperBase {
    /**
     * These statics are shared by every helper instance and the audio receiver.
     */
    static Context appContext;
    static boolean awaitingItem;
    static boolean isShowing;
    static AudioItem currentItem;
    private static AudioServiceReceiver receiver;

    boolean adEnabled = true;
    private Runnable pendingAction;

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    /**
     * Shows the advertisement, which must be implemented by a class extending {@link InterstitialHelperBase}.
     *
     * @param activity The currently focused activity on screen.
     * @param action Action to perform on dismissal or error.
     * @return the result of {@link #tryShow(Activity)}.
     */
    public final boolean show(Activity activity, Runnable action) {
        // Stored first so handleFailure or handleDismissed can run it later, after show returns.
        pendingAction = action;
        // runPendingAction clears the action, so the check below cannot run it a second time.
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdBanner.onInterstitialFinished();
        }

        boolean shown = tryShow(activity);
        // If nothing was shown, the action still runs now, whatever the state, so the caller's
        // action is not left waiting.
        if (!shown || getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdBanner.onInterstitialFinished();
        }
        return shown;
    }

    protected abstract boolean isReady();

    protected abstract boolean tryShow(Activity activity);

    /**
     * Loads the interstitial prompt, which must be implemented by a class extending
     * {@link InterstitialHelperBase}.
     */
    protected abstract void load();

    protected void onClosed() {

    }

    protected final void handleFailure() {
        // On failure, RUN_ON_FINISH runs the action too, because no dismissal will follow.
        if (getState() == AdState.RUN_ON_FAILURE || getState() == AdState.RUN_ON_FINISH) runPendingAction();
        AdBanner.onInterstitialFinished();
    }

    protected final void handleDismissed() {
        if (getState() == AdState.RUN_ON_FINISH) runPendingAction();
        AdBanner.onInterstitialFinished();
    }

    /**
     * Runs the action at most once per show call. If the action throws, it stays pending.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        /*
          Broadcast receiver for receiving state change intents from the audio service.

          This receiver is here to assist the interstitial prompt advertisement with the state
          of the media player.
         */

        @Override
        public void onReceive(Context c, Intent i) {
            if (i != null && "com.evlanex.kicauburungcendetpikat.broadcast.STATE_CHANGED".equals(i.getAction())) {
                String state = i.getStringExtra("com.evlanex.kicauburungcendetpikat.extra.STATE");
                // valueOf throws if the extra is missing or names no PlayerState.
                switch (AudioService.PlayerState.valueOf(state)) {
                case Paused:
                    // Only the first Paused broadcast after awaitingItem is set records the item.
                    if (awaitingItem) {
                        currentItem = i.getParcelableExtra("com.evlanex.kicauburungcendetpikat.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    static void registerReceiver(Context context) {
        // Registers at most once; later calls do nothing until unregisterReceiver clears the
        // field.
        if (receiver == null) {
            // Create an intent filter to listen to the broadcast sent from
            // the audio service so that it can inform us of state changes
            IntentFilter intentFilter = new IntentFilter(
                "com.evlanex.kicauburungcendetpikat.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // Throws IllegalArgumentException if the receiver is not registered with this
                // context.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so a later registerReceiver call can
            // register again.
            receiver = null;
        }
    }
}
