/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589630$19 implements Runnable {
	final Audio589630 audio;

	Audio589630$19(Audio589630 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
