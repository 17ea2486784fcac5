/*
 * Runnable that removes dialog 3 and shows a long toast built from the unable_to_get_track_info
 * string.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio589616$19 implements Runnable
{

	final Audio589616 this$0;

	Audio589616$19(Audio589616 audio589616)
	{
		this$0 = audio589616;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
