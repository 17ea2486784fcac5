/*
 * Passes download callbacks back to the Audio589616 instance it was built with, pairing any
 * metadata with the stored AudioItem for showTrackInfo.
 */
package com.SylaTia;

final class Audio589616$16 implements DownloadHttpHtml.DownloadListener
{

	final Audio589616 this$0;
	final AudioItem val$newItem;

	Audio589616$16(Audio589616 audio589616, AudioItem audioitem)
	{
		this$0 = audio589616;
		val$newItem = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		this$0.showTrackInfo(val$newItem, metadata);
	}

	/**
	 * Any other status leaves lastBadHtml holding the page saved earlier; it is never cleared
	 * here.
	 */
	@Override
	public final void onDownloadStatus(String html, int status)
	{
		// Keep the page returned by a failed download
		if (status == -3 || status == -1)
			this$0.lastBadHtml = html;
	}
}
