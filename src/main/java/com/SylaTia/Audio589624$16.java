/*
 * Forwards one AudioItem's download result to its Audio589624 and records the URL of some failed
 * downloads.
 */
package com.SylaTia;

final class Audio589624$16 implements Downloader.DownloadListener {
	final Audio589624	this$0;
	final AudioItem	val$audioItem;

	Audio589624$16(final Audio589624 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onDownloaded(final DownloadResult metadata) {
		Audio589624.access$3300(this.this$0, this.val$audioItem, metadata);
	}

	@Override
	public final void onError(final String url, final int error) {
		// Only error codes -3 and -1 set lastBadUrl; any other code is ignored.
		if (error == -3 || error == -1)
			this.this$0.lastBadUrl = url;
	}
}
