/*
 * Listens for a metadata download for one AudioItem: a result goes to the owner's showTrackInfo,
 * and error codes -3 or -1 record the failing URL in lastBadHtml.
 */
package com.SylaTia;

	final class Audio589545$16 implements MetadataTask.DownloadListener {
		final Audio589545 owner;
		final AudioItem item;

		Audio589545$16(Audio589545 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMetadata(DownloadResult downloadResult) {
			owner.showTrackInfo(item, downloadResult);
		}

		@Override
		public final void onError(String url, int errorCode) {
			if (errorCode == -3 || errorCode == -1) {
				owner.lastBadHtml = url;
			}
		}
	}
