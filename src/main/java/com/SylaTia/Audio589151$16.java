/*
 * Download listener for one item: a success hands the result to Audio589151.showTrackInfo, error
 * types -3 and -1 store the message in owner.lastBadHtml, and other failures are dropped.
 */
package com.SylaTia;

final class Audio589151$16 implements DownloadService.DownloadListener {

	final AudioItem item;

	final Audio589151 owner;

	Audio589151$16(Audio589151 pOwner, AudioItem pItem) {
		owner = pOwner;
		item = pItem;
	}

	@Override
	public final void onDownloaded(DownloadResult pResult) {
		Audio589151.showTrackInfo(owner, item, pResult);
		return;
	}

	@Override
	public final void onFailed(String pMessage, int pErrorType) {
		if (pErrorType == -3
				|| pErrorType == -1) {
			owner.lastBadHtml = pMessage;
		}
		return;
	}
	
}
