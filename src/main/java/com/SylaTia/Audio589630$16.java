/*
 * Passes a metadata download result for one item to Audio589630.showTrackInfo; on error status -3
 * or -1 it stores the title argument as the activity's lastFailedUrl and ignores other statuses.
 */
package com.SylaTia;

final class Audio589630$16 implements MetadataTask.DownloadListener {
	final Audio589630 audio;
	final AudioItem item;

	Audio589630$16(Audio589630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio589630.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String title, int status) {
		if (status == -3 || status == -1) {
			audio.lastFailedUrl = title;
		}
	}
}
