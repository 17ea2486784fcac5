/*
 * Listens for one download on behalf of Audio590150, showing the track info for the item it was
 * built with, or keeping the returned HTML for two error codes.
 */
package com.SylaTia;

final class Audio590150$16 implements MetadataTask.DownloadListener {
	final Audio590150 outer;
	final AudioItem audioItem;

	Audio590150$16(Audio590150 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(DownloadResult trackInfo) {
		outer.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the HTML on the outer object; any other error code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
