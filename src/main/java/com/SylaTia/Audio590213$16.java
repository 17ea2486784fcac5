/*
 * Listens for stream results for one AudioItem: it passes each metadata update to the owning
 * Audio590213 to show and keeps the response text in lastBadHtml for codes -3 and -1.
 */
package com.SylaTia;

final class Audio590213$16
	implements PlaylistFactory.IcyResultListener
{
	final Audio590213 this$0;
	final AudioItem ai;

	Audio590213$16(Audio590213 audio590213, AudioItem audioitem)
	{
		this$0 = audio590213;
		ai = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		this$0.showTrackInfo(ai, streammetadata);
	}

	@Override
	public final void onResponse(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
