/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.SylaTia;

import android.widget.Toast;

   final class SetArtistAlbumValues__2 implements Runnable {

      final Audioplayer_1589325247_9c912f085a activity;

      SetArtistAlbumValues__2(Audioplayer_1589325247_9c912f085a activity) {
         this.activity = activity;
      }

      @Override
      public final void run() {
         activity.removeDialog(3);
         Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      };
   }
