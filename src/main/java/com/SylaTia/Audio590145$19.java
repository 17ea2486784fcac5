/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590145$19 implements Runnable {
	final Audio590145 activity;

	Audio590145$19(Audio590145 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
