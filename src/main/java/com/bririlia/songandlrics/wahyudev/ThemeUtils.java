/*
 * Static helpers that resolve theme attributes through a context's theme and read text colours
 * from a style. obtainStyle asks for the two entries of TEXT_COLORS, and the getters read them
 * back by index, so those indexes must match the array order.
 */
package com.bririlia.songandlrics.wahyudev;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    /**
     * Index 0 is read by getTextColor and index 1 by getInactiveColor; reordering this array swaps
     * the colours they return.
     */
    private static final int[] TEXT_COLORS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0 when the theme has none. */
    static int getResourceId(Context context, int attr) {
        // Passing true to resolveAttribute follows references, so an attribute that points at
        // another attribute resolves to the final resource.
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The boolean result is ignored, so an attribute the theme lacks gives the initial data of
        // a new TypedValue, 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The primary and secondary text colours of a style, in that order. */
    static TypedArray obtainStyle(Context context, int styleId) {
        // The caller owns the returned TypedArray and, per the Android rule, must recycle it after
        // reading.
        return context.obtainStyledAttributes(styleId, TEXT_COLORS);
    }

    static int getTextColor(TypedArray style) {
        // The default of 0 means a style without a primary text colour yields fully transparent
        // 0x00000000.
        return style.getColor(0, 0);
    }

    /** The style's secondary text colour, or the active colour when it has none. */
    static int getInactiveColor(TypedArray style, int activeColor) {
        return style.getColor(1, activeColor);
    }
}
