/*
 * Helpers that query either the context's own theme or a separate theme built from one style, and
 * that mix a colour with a theme's primary colour.
 */
package com.fenvera.songs.bryou;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style resource an attribute of the context's theme names, or 0 when it names none.
     */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute still yields the
        // final style id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getThemeOf(Context context, int themeRes) {
        // newTheme starts with no attributes, so the result holds only what themeRes and its
        // parents define, not the context's theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's colorPrimary, or -1 when it has none.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
    }

    /**
     * The colour halfway between the given one and the theme's primary colour, for controls that
     * are off.
     */
    static int adjustColor(Resources.Theme theme, int color) {
        int primary = getPrimaryColor(theme);
        // Alpha comes from color alone, and each channel is averaged with integer division: black
        // 0xFF000000 with primary 0xFF2196F3 gives 0xFF104B79.
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(primary)) / 2,
                (Color.green(color) + Color.green(primary)) / 2,
                (Color.blue(color) + Color.blue(primary)) / 2);
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The result of resolveAttribute is not checked, so the value means something only for an
        // attribute the theme defines.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
