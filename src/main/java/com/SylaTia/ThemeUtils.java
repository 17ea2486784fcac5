package com.SylaTia;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour that a theme attribute gives, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context. */
    public static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** Whether the theme lays lists out in columns (its column_layout attribute, false if unset). */
    public static boolean usesColumnLayout(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.column_layout});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /** The shorter of the screen's width and height, in pixels. */
    public static int getShortestScreenSide(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** The secondary text colour of a themed context, or primaryColor when it has none. */
    public static int getSecondaryColor(Context themedContext, int primaryColor) {
        int color = resolveColor(themedContext, android.R.attr.textColorSecondary);
        return color != 0 ? color : primaryColor;
    }
}
