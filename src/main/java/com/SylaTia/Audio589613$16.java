/*
 * Relays a metadata download to Audio589613: a result is shown as track info for the held item.
 */
package com.SylaTia;

final class Audio589613$16
	implements MetadataTask.DownloadListener {
	final Audio589613 audio;
	final AudioItem item;

	Audio589613$16(Audio589613 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the HTML; other codes are ignored.
		if ((code == -3) || (code == -1))
			this.audio.lastBadHtml = html;
	}
}
