/*
 * Removes one of the owner's dialogs and shows a toast saying track info could not be fetched.
 */
package com.SylaTia;

import android.widget.Toast;

final class Audio590213$19
	implements Runnable
{
	final Audio590213 this$0;

	Audio590213$19(Audio590213 audio590213)
	{
		this$0 = audio590213;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
