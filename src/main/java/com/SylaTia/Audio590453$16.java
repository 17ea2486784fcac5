/*
 * Relays a download result for one AudioItem to Audio590453 via access$3300 and records
 * lastBadHtml on two status codes.
 */
package com.SylaTia;

final class Audio590453$16 implements MetadataTask.DownloadListener {
	final AudioItem item;
	final Audio590453 this$0;

	Audio590453$16(Audio590453 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.item = audioitem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		Audio590453.access$3300(this.this$0, this.item, result);
	}

	@Override
	public final void onStatus(String lastBadHtml, int trackIndex) {
		// Every other trackIndex is ignored, and lastBadHtml keeps its previous value.
		if (trackIndex == -3 || trackIndex == -1) {
			this.this$0.lastBadHtml = lastBadHtml;
		}
	}
}
