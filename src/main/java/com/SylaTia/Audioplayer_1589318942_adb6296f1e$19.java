/*
 * Removes dialog 3 from the player and shows the unable_to_get_track_info string as a toast.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audioplayer_1589318942_adb6296f1e$19 implements Runnable {
	final Audioplayer_1589318942_adb6296f1e this$0;

	Audioplayer_1589318942_adb6296f1e$19(Audioplayer_1589318942_adb6296f1e audioplayer_1589318942_adb6296f1e)
	{
		this$0 = audioplayer_1589318942_adb6296f1e;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
