/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589603$19 implements Runnable
{
  Audio589603$19(Audio589603 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
	this.activity.removeDialog(3);
	Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
  
  final Audio589603 activity;
}
