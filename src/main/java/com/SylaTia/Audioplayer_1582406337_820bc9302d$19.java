/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audioplayer_1582406337_820bc9302d$19 implements Runnable {
	final Audioplayer_1582406337_820bc9302d activity;

	Audioplayer_1582406337_820bc9302d$19(Audioplayer_1582406337_820bc9302d audioplayer_1582406337_820bc9302d) {
		activity = audioplayer_1582406337_820bc9302d;
	}

	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
