package com.evlanex.kicauburungcendetpikat;

/**
 * When InterstitialHelperBase runs the action of a show call, as returned by its getState().
 */
public class AdState {
    /** Before the interstitial is shown. */
    public static final int RUN_BEFORE_SHOW = 0;
    /** Right after the interstitial is shown. */
    public static final int RUN_AFTER_SHOW = 1;
    /** Only when the interstitial fails. */
    public static final int RUN_ON_FAILURE = 2;
    /** When the interstitial is closed, or fails. */
    public static final int RUN_ON_FINISH = 3;
}
