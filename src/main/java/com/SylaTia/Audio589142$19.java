/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; it holds only
 * the activity.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589142$19 implements Runnable {
    final Audio589142 activity;

    Audio589142$19 (final Audio589142 activity) {
        super();
        this.activity = activity;
    }


    @Override
    public final void run () {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
