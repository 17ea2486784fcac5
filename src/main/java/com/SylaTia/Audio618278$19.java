/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio618278$19 implements Runnable
{
	final Audio618278 this$0;

	Audio618278$19(final Audio618278 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
