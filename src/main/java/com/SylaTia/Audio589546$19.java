/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the owner.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589546$19 implements java.lang.Runnable {

    final Audio589546 owner;

    Audio589546$19(Audio589546 audio) {
        this.owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
