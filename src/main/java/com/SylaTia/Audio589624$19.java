/*
 * Dismisses dialog 3 of an Audio589624 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589624$19 implements Runnable {
	final Audio589624	this$0;

	Audio589624$19(final Audio589624 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
