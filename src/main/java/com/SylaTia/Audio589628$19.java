/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589628$19
    implements Runnable
{

    final Audio589628 this$0;

    Audio589628$19(Audio589628 audio589628)
    {
        this$0 = audio589628;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
