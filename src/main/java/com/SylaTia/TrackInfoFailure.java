/*
 * Runnable that removes dialog 3 on the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.SylaTia;

final class TrackInfoFailure implements Runnable {
    final Audioplayer_1610880519_b48cbf5602 outer;

    TrackInfoFailure(Audioplayer_1610880519_b48cbf5602 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
