/*
 * Runnable that closes dialog 3 and reports that track info could not be obtained.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audioplayer_1589330037_f756634cf5$19 implements
        Runnable {
    final Audioplayer_1589330037_f756634cf5 this$0;

    Audioplayer_1589330037_f756634cf5$19(
            Audioplayer_1589330037_f756634cf5 audioplayer_1589330037_f756634cf5) {
        this$0 = audioplayer_1589330037_f756634cf5;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
