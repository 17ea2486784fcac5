/*
 * Removes dialog 3 on the player and shows a long toast with the unable_to_get_track_info string,
 * using the player as the Context.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audioplayer_1605487065_71c59023ae$19 implements Runnable
{
	final Audioplayer_1605487065_71c59023ae outer;
	
	Audioplayer_1605487065_71c59023ae$19(Audioplayer_1605487065_71c59023ae player)
	{
		outer = player;
	}
	
	@Override
    public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
    }
}
