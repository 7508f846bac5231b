/*
 * Reads colours and resource ids from a context's theme, and wraps a context in another theme.
 * Both colour lookups go through getColor, which reads one attribute and falls back to a default
 * the caller gives.
 */
package com.melvalin.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0.
     */
    public static int getAttributeResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();

        // resolveRefs is true, so references are followed through to the final resource. An
        // attribute the theme lacks yields 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttributeColor(final Context context, final int attr) {
        return getColor(context, attr, 0);
    }

    public static Context getThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getActiveColor(final Context context) {
        // The literal default is used only when the theme gives no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The theme's secondary text colour, else the active colour.
     */
    public static int getInactiveColor(final Context context, final int activeColor) {
        return getColor(context, android.R.attr.textColorSecondary, activeColor);
    }

    /**
     * Asks for a single attribute, so the TypedArray has one entry at index 0.
     */
    private static int getColor(final Context context, final int attr, final int defaultColor) {
        final TypedArray array = context.obtainStyledAttributes(new int[]{attr});

        try {
            return array.getColor(0, defaultColor);
        } finally {
            // Recycling in finally returns the array even if getColor throws. The array must not
            // be used after this.
            array.recycle();
        }
    }
}
