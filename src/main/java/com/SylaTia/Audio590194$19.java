/*
 * Runnable that closes dialog 3 and warns that track info was unavailable.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590194$19
        implements Runnable
{
    final Audio590194 activity;

    Audio590194$19(Audio590194 audio590194)
    {
        activity = audio590194;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
