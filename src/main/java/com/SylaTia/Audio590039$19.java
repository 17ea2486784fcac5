/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590039$19 implements Runnable {
	final /*synthetic*/ Audio590039 outer;

	Audio590039$19(Audio590039 audio590039)
	{
		super();
		outer = audio590039;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
