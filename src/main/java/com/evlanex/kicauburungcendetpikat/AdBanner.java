package com.evlanex.kicauburungcendetpikat;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the banner ads: no ad network is built in, so no banner is ever shown.
public class AdBanner {
    /**
     * Would place a banner in the screen's ad layout; the layout stays empty.
     */
    public static void setup(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would load a new banner when a screen comes back.
     */
    public static void refresh() {
    }

    /**
     * Would let the banners go on after an interstitial has ended.
     */
    public static void onInterstitialFinished() {
    }
}
