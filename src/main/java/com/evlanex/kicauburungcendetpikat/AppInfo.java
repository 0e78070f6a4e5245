package com.evlanex.kicauburungcendetpikat;

import android.content.Context;

/**
 * The app's name and accent color.
 */
public class AppInfo {
    /**
     * @return the theme's colorAccent, or -1 when the theme has none.
     */
    public static int getAccentColor(Context context) {
        return ThemeAttributes.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * @param accentColor the screens pass their accent color; a plain-text name has no color, so
     *                    it is not used.
     * @return the app's label as the launcher shows it.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
