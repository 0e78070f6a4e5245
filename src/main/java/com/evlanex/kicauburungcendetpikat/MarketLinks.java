/*
 * Decides which store a device uses and opens store links with a fallback. isAmazon reads the
 * device manufacturer, extractPackageName takes the id out of a "details?id=" link,
 * getAlternativeStoreLink rebuilds that id as a market: link, and openLink tries a link, then a
 * web link, then shows a toast. Every method is static, and the class keeps no state beyond the
 * fixed ALTERNATIVE_STORE flag.
 */
package com.evlanex.kicauburungcendetpikat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links for Market235558: which store the device uses and how a link is opened there.
 */
public class MarketLinks {
    /**
     * True for a build published in a store other than Google Play and Amazon. This one is
     * published on Google Play: its link (Market235558_sublink) is a Play link.
     */
    private static final boolean ALTERNATIVE_STORE = false;

    /**
     * @return whether this is an Amazon device (Kindle Fire), whose store is Amazon's.
     */
    public static boolean isAmazon() {
        // Compares case-insensitively, so "amazon" and "AMAZON" both count.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAlternativeStore() {
        return ALTERNATIVE_STORE;
    }

    /**
     * @param link a Play link such as "details?id=com.example.app".
     * @return the value of its id parameter, or "" when it has none.
     */
    public static String extractPackageName(String link) {
        String packageName = Uri.parse("market://" + link).getQueryParameter("id");
        return packageName != null ? packageName : "";
    }

    /**
     * @return the app's page as a market: link, which the store apps installed on a device
     * answer, or null when the link names no app.
     */
    public static String getAlternativeStoreLink(Context c, String link) {
        String packageName = extractPackageName(link);
        // A link without an id gives "", and "" is reported as null rather than as a link to an
        // empty package.
        if (packageName.length() == 0) {
            return null;
        }
        return "market://details?id=" + packageName;
    }

    /**
     * Opens the link in the app that handles it; when no app does, opens the web link instead,
     * and when that fails too, says so in a toast.
     */
    public static void openLink(Context c, String link, String webLink) {
        try {
            // ActivityNotFoundException means no installed app handles the link. Only that
            // exception triggers the web-link fallback.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            try {
                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
            } catch (ActivityNotFoundException e2) {
                // Reached only when neither link has a handler. Nothing is thrown to the caller.
                Toast.makeText(c, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
