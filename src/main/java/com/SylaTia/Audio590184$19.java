/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string; 1 is
 * Toast.LENGTH_LONG.
 */
package com.SylaTia;

import android.content.Context;
import android.widget.Toast;

final class Audio590184$19 implements Runnable {
	final Audio590184 this$0;

	Audio590184$19(Audio590184 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);

		Context context = this.this$0;
		Toast toast = Toast.makeText(context, R.string.unable_to_get_track_info, 1);

		toast.show();
	}
}
