/*
 * Listens for a download made for one item of an Audio589631. Status result codes -3 and -1 keep
 * the received text in lastBadHtml, and other codes are ignored. A finished download passes the
 * item and result to showTrackInfo.
 */
package com.SylaTia;

final class Audio589631$16 implements MetadataTask.DownloadListener {
	
	final com.SylaTia.Audio589631 this$0;
	final AudioItem val$item;
	
	Audio589631$16(com.SylaTia.Audio589631 audio589631, AudioItem audioitem)
	{
		this$0 = audio589631;
		val$item = audioitem;
	}

	@Override
	public final void onStatus(String result, int resultCode)
	{
		if(resultCode == -3 || resultCode == -1)
		{
			this$0.lastBadHtml = result;
			return;
		} else
		{
			return;
		}
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		this$0.showTrackInfo(val$item, result);
	}
}
