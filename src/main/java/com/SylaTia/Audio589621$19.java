package com.SylaTia;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be
// retrieved.
final class Audio589621$19 implements Runnable {
	final Audio589621 this$0;

	Audio589621$19(Audio589621 audio589621) {
		this.this$0 = audio589621;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows only a toast; dialog 2 is not opened here.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
