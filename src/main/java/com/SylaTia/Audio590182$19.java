/*
 * Runnable that removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info
 * is unavailable.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590182$19
	implements Runnable
{
	final Audio590182	this$0;

	Audio590182$19(Audio590182 audio590182)
	{
		this$0 = audio590182;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
