/*
 * Download listener tied to one audio item: a finished result is handed, with that item, to the
 * outer object's showTrackInfo.
 */
package com.SylaTia;

final class Audio590039$16 implements Downloader.DownloadListener {
	final /*synthetic*/ Audio590039 outer;
	final /*synthetic*/ AudioItem  item;

	Audio590039$16(Audio590039 audio590039, AudioItem audioItem)
	{
		super();
		outer = audio590039;
		item = audioItem;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int errorCode)
	{
		// Only codes -3 and -1 store the HTML in lastHtml; any other code is ignored.
		if(errorCode == -3
		|| errorCode == -1 ) {
			outer.lastHtml = html;
		}
	}
}
