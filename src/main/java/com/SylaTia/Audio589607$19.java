/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589607$19 implements Runnable {
    final Audio589607 owner;

    Audio589607$19(final Audio589607 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
