/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info string instead
 * of track info.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589618$19 implements Runnable {
        final Audio589618 activity;

        Audio589618$19(Audio589618 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
}
