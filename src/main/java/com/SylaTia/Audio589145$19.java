/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589145$19
  implements Runnable
{
  final Audio589145 this$0;

  Audio589145$19(Audio589145 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
