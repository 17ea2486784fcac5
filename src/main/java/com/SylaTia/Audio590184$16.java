/*
 * Passes download outcomes for one captured AudioItem to its Audio590184: a completed result goes
 * to handleDownloadResult, and only errors with code -3 or -1 store the returned text in
 * lastBadHtml.
 */
package com.SylaTia;

final class Audio590184$16 implements Downloader.DownloadListener {
	final Audio590184 this$0;
	final AudioItem val$item;

	Audio590184$16(Audio590184 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		this.this$0.handleDownloadResult(this.val$item, result);
		return;
	}

	@Override
	public final void onDownloadError(String badHTML, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.this$0.lastBadHtml = badHTML;
		return;
	}
}
