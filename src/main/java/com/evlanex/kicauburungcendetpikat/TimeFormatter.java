/*
 * Formats time with one static method; Locale.US keeps the digits ASCII whatever the device
 * locale.
 */
package com.evlanex.kicauburungcendetpikat;

import java.util.Locale;

/**
 * Formats a playback time for the time views.
 */
public class TimeFormatter {
    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. For example 65000 gives "1:05" and
     * 3725000 gives "1:02:05".
     */
    public static String format(int millis) {
        // Integer division drops leftover milliseconds, so 1999 gives 0:01.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        // % 60 keeps minutes below an hour: 3725 s is 62 min, shown as 02.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
