/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589604$19 implements Runnable {
    final Audio589604 this$0;

    Audio589604$19(Audio589604 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
