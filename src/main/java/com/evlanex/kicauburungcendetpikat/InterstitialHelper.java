/*
 * Answers the base helper's ad questions with never ready and never shown, and loads nothing.
 */
package com.evlanex.kicauburungcendetpikat;

import android.app.Activity;

// Stand-in for the interstitial ads: no ad network is built in, so no interstitial is ever ready or shown.
public class InterstitialHelper extends InterstitialHelperBase {
    /**
     * The action would run once the interstitial closes; as none shows, show runs it at once.
     */
    @Override
    protected int getState() {
        return AdState.RUN_ON_FINISH;
    }

    @Override
    protected boolean canShow(Activity activity) {
        // Like isReady and tryShow, this always answers false, whatever the activity.
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected void load() {
    }
}
