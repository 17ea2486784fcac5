/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched, using the Audio589602
 * instance as the context.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589602$19 implements Runnable {

    final Audio589602 this$0;

    Audio589602$19(Audio589602 audio589602) {
        this$0 = audio589602;
    }

    @Override
    public void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
