/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audioplayer_1610980418_6e00296e09$19 implements Runnable {
    final Audioplayer_1610980418_6e00296e09 audioplayer;

    Audioplayer_1610980418_6e00296e09$19(final Audioplayer_1610980418_6e00296e09 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
