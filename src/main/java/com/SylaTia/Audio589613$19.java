/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589613$19
	implements Runnable {
	final Audio589613 audio;

	Audio589613$19(Audio589613 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
