/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, with the
 * owner as its context.
 */
package com.SylaTia;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  private final Audio590197 owner;

  TrackInfoErrorToast(Audio590197 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
