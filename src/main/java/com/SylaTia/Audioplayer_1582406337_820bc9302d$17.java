/*
 * Callback for a track-info lookup on one AudioItem: it closes dialog 3, stops the lookup, fills
 * the owner's dialog fields from the item and the result, marks the info ready and shows dialog 2.
 * A null result still opens the dialog, with artist, album and genre blank.
 */
package com.SylaTia;

final class Audioplayer_1582406337_820bc9302d$17 implements TrackInfoCallback {
	final Audioplayer_1582406337_820bc9302d activity;

	final AudioItem item;

	Audioplayer_1582406337_820bc9302d$17(Audioplayer_1582406337_820bc9302d audioplayer_1582406337_820bc9302d, final AudioItem audioplayitem) {
		activity = audioplayer_1582406337_820bc9302d;
		item = audioplayitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audioplayer_1582406337_820bc9302d.stopTrackInfoLookup(activity);
		activity.dialogTitle = item.title;
		if (trackinfo != null) {
			activity.dialogArtist = trackinfo.artist;
			activity.dialogAlbum = trackinfo.album;
			activity.dialogGenre = trackinfo.genre;
		} else {
			activity.dialogArtist = "";
			activity.dialogAlbum = "";
			activity.dialogGenre = "";
		}
		// The comment is always left blank, whatever the lookup returned.
		activity.dialogComment = "";
		activity.dialogDescription = item.description;
		Audioplayer_1582406337_820bc9302d.updateTrackInfo(activity);
		activity.trackInfoReady = true;
		Audioplayer_1582406337_820bc9302d.resetTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
