/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590453$19 implements Runnable {
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio590453 this$0;

    Audio590453$19(Audio590453 audio590453) {
        this.this$0 = audio590453;
    }
}
