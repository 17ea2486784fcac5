/*
 * Listener for one item's metadata download: each result is passed, with the AudioItem this
 * listener was created for, to handleDownloadResult on the stored
 * Audioplayer_1582406337_820bc9302d, and some messages are copied into its downloadError.
 */
package com.SylaTia;

final class Audioplayer_1582406337_820bc9302d$16 implements MetadataTask.DownloadListener {
	final Audioplayer_1582406337_820bc9302d activity;

	final AudioItem item;

	Audioplayer_1582406337_820bc9302d$16(Audioplayer_1582406337_820bc9302d audioplayer_1582406337_820bc9302d, final AudioItem audioplayitem) {
		activity = audioplayer_1582406337_820bc9302d;
		item = audioplayitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult) {
		Audioplayer_1582406337_820bc9302d.handleDownloadResult(activity, item, downloadresult);
	}

	@Override
	public final void onMessage(String s, int i) {
		// Codes -3 and -1 carry an error message.
		if (i == -3 || i == -1) {
			// This overwrites any earlier message, and other codes are ignored.
			activity.downloadError = s;
		}
	}
}
