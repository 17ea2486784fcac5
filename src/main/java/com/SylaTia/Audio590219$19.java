/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590219$19 implements Runnable
{
   Audio590219$19( Audio590219 audio )
   {
      outer = audio;
   }

   @Override
   public final void run()
   {
      outer.removeDialog( 3 );
      Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
   }
   final Audio590219 outer;
}
