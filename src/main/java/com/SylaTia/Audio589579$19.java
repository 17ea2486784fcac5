/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a toast on the
 * outer object.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589579$19 implements Runnable {
    final Audio589579 outer;

    Audio589579$19(Audio589579 audio) {
        super();
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
