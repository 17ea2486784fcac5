/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info text,
 * using the owner as the Context.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589577$19 implements Runnable {
    final Audio589577 this$0;

    Audio589577$19(Audio589577 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
