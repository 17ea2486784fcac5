/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590131$19 implements Runnable {
    final Audio590131 audio;

    Audio590131$19(Audio590131 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
