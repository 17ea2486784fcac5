/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589151$19 implements Runnable {
	
	final Audio589151 owner;

	Audio589151$19(Audio589151 pOwner) {
		owner = pOwner;
	}

	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
	
}
