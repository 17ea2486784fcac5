/*
 * Removes dialog 3 on the owning Audio590129 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590129$19 implements Runnable {

    final Audio590129 owner;

    Audio590129$19(Audio590129 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
