/*
 * Download listener bound to one AudioItem: it passes each result with that item to
 * Audio590182.access$3300. For error codes -3 and -1 it keeps the returned HTML in lastBadHtml.
 */
package com.SylaTia;

final class Audio590182$16 implements MetadataTask.DownloadListener
{
	final Audio590182	this$0;
	final AudioItem	val$i;

	Audio590182$16(Audio590182 audio590182, AudioItem audioitem)
	{
		this$0 = audio590182;
		val$i = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		Audio590182.access$3300(this$0, val$i, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			case -3:
			case -1:
				this$0.lastBadHtml = html;
				break;

			// Any other code leaves lastBadHtml as it was.
			default:
				break;
		}
	}
}
