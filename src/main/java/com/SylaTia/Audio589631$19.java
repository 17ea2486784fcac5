/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589631$19 implements Runnable {
	
	final com.SylaTia.Audio589631 this$0;
	
	Audio589631$19(com.SylaTia.Audio589631 audio589631)
	{
		this$0 = audio589631;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
