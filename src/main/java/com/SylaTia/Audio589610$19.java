/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589610$19 implements Runnable {

   final Audio589610 this$0;


   Audio589610$19(Audio589610 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
