/*
 * Provides static helpers over a Context's theme. resolveThemeId and createThemedContext produce a
 * context for a sub-theme, and the color methods read attributes from such a context through
 * resolveColor.
 */
package com.evlanex.kicauburungcendetpikat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and themes from theme attributes. A color of -1 means the attribute is not set.
 */
public class ThemeAttributes {
    /**
     * @return the id of the theme or style the attribute refers to, or 0 when it refers to none.
     */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource, so resourceId
        // names the style itself.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return a context whose theme is the context's own theme with the given theme laid over it,
     * as a view with android:theme sees it.
     */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * @return the theme's primary text color, the color of a toolbar title in that theme.
     */
    public static int getTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * Mutes a color as the theme mutes its secondary text: the color keeps its hue and takes the
     * alpha of the theme's secondary text color. Without one the color is returned unchanged.
     */
    public static int getSecondaryTextColor(Context themedContext, int color) {
        int secondary = resolveColor(themedContext, android.R.attr.textColorSecondary);
        if (secondary == -1) {
            return color;
        }
        // For example, secondary 0x99FFFFFF and color 0xFF2196F3 give 0x992196F3.
        return (secondary & 0xFF000000) | (color & 0x00FFFFFF);
    }

    /**
     * @return the color the attribute holds (for a color state list, its default color), or -1.
     */
    public static int resolveColor(Context context, int attr) {
        // The attribute is read from the context's theme, and the one-entry array puts it at index
        // 0.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.hasValue(0) ? a.getColor(0, -1) : -1;
        // recycle hands the array back to the system pool, so it must not be read afterwards.
        a.recycle();
        return color;
    }
}
