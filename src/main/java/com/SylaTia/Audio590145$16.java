/*
 * Listener tying one AudioItem to its activity. A download result is shown as that item's track
 * info, and fetched HTML is kept only for codes -3 and -1.
 */
package com.SylaTia;

final class Audio590145$16 implements MetadataTask.DownloadListener {
	final Audio590145 activity;
	final AudioItem item;

	Audio590145$16(Audio590145 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onFetchResult(String html, int fetchResult) {
		if ((fetchResult != -3) && (fetchResult != -1))
			return;
		activity.lastBadHtml = html;
	}
}
