/*
 * Removes dialog 3 from the host and shows a toast with the unable-to-get-track-info message.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589662$19 implements Runnable
{
  final Audio589662 this$0;

  Audio589662$19(Audio589662 paramAudio589662)
  {
    this.this$0 = paramAudio589662;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
