/*
 * Closes dialog 3 and tells the user, in a toast, that track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589615$19 implements Runnable {

    final Audio589615 outer;

    Audio589615$19(Audio589615 audio589615) {
        outer = audio589615;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
