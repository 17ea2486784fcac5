/*
 * Static lookups of the app's theme id and its name; getAppName reads app_name and ignores
 * themeId.
 */
package com.SylaTia;

import android.content.Context;

/**
 * The app's name and theme.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    public static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }
}
