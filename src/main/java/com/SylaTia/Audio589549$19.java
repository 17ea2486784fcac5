/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589549$19 implements Runnable {
  final Audio589549 activity;

  Audio589549$19(Audio589549 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
