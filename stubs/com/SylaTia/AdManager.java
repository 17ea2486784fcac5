package com.SylaTia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
