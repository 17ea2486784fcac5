/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590133$19 implements Runnable {
	final Audio590133 owner;
	
	Audio590133$19(Audio590133 paramAudio) {
		owner = paramAudio;
	}
    
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
