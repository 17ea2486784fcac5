/*
 * Removes dialog 3 and shows a toast on the captured Audio589596 saying track info could not be
 * fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589596$19 implements Runnable
{
    final /* synthetic */ Audio589596 f$0;

    Audio589596$19(Audio589596 audio589596) {
        this.f$0 = audio589596;
    }

    @Override
    public final void run() {
        this.f$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.f$0, R.string.unable_to_get_track_info, 1).show();
    }
}
