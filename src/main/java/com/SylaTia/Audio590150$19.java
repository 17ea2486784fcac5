/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590150$19 implements Runnable {
	final Audio590150 outer;

	Audio590150$19(Audio590150 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
