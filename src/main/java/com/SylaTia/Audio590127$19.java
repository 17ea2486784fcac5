/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590127$19 implements Runnable
{
	final Audio590127 this$0;

	Audio590127$19(Audio590127 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
