package com.SylaTia;

import android.widget.Toast;

final class Audioplayer_1610800263_ca6a899dc9$19 implements Runnable {
	final Audioplayer_1610800263_ca6a899dc9 this$0;
	
	Audioplayer_1610800263_ca6a899dc9$19(Audioplayer_1610800263_ca6a899dc9 host) {
		this.this$0 = host;
	}
	
	/**
	 * Dialog 3 is removed before the toast appears, so it is rebuilt fresh if it is shown again.
	 */
	@Override
	public final void run() {
		// let the user know that the track info couldn't be read
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
