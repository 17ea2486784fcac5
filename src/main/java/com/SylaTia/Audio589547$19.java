/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589547$19 implements Runnable {
    final Audio589547 this$0;

    Audio589547$19(Audio589547 audio589547) {
        this.this$0 = audio589547;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
