/*
 * Runnable that removes dialog 3 and shows unable_to_get_track_info as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589550$19 implements Runnable
{
    final /* synthetic */ Audio589550 this$0;
    
    Audio589550$19(final Audio589550 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
