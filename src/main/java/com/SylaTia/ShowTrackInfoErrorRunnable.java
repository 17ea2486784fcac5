/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Audio590162 activity;
	ShowTrackInfoErrorRunnable(Audio590162 call){
		this.activity = call;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
