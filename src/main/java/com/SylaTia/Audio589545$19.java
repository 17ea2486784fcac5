/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the owner.
 */
package com.SylaTia;

import android.widget.Toast;

	final class Audio589545$19 implements Runnable {
		final Audio589545 owner;

		Audio589545$19(Audio589545 owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
