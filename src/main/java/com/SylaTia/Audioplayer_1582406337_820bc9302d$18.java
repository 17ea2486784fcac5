/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description, blanking the
 * other fields, after closing dialog 3 and stopping the track-info lookup.
 */
package com.SylaTia;

final class Audioplayer_1582406337_820bc9302d$18 implements Runnable {
	final Audioplayer_1582406337_820bc9302d activity;

	final AudioItem item;

	Audioplayer_1582406337_820bc9302d$18(Audioplayer_1582406337_820bc9302d audioplayer_1582406337_820bc9302d, final AudioItem audioplayitem) {
		activity = audioplayer_1582406337_820bc9302d;
		item = audioplayitem;
	}

	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1582406337_820bc9302d.stopTrackInfoLookup(activity);
		// Unlike the lookup callback, this resets the dialog before its fields are filled.
		Audioplayer_1582406337_820bc9302d.resetTrackInfoDialog(activity);
		activity.dialogTitle = item.title;
		activity.dialogArtist = "";
		activity.dialogAlbum = "";
		activity.dialogGenre = "";
		activity.dialogComment = "";
		activity.dialogDescription = item.description;
		Audioplayer_1582406337_820bc9302d.updateTrackInfo(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
