/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the activity.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audioplayer_1589321647_9e37053155$19 implements Runnable { final Audioplayer_1589321647_9e37053155 activity;
Audioplayer_1589321647_9e37053155$19(final Audioplayer_1589321647_9e37053155 this$0) {
	this.activity = this$0;
}
@Override
public final void run() {
	this.activity.removeDialog(3);
	Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
