/*
 * Gives the app's player type, which is always PlayerType.STREAM whatever the context.
 */
package com.SylaTia;

import android.content.Context;

/**
 * Player settings of the app.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
