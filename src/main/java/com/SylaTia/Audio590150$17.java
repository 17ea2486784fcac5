/*
 * Handles a track-info result for one AudioItem: it closes dialog 3 and the progress display,
 * fills the outer track-info fields, and opens dialog 2.
 */
package com.SylaTia;

final class Audio590150$17 implements TrackInfoCallback {
	final Audio590150 outer;
	final AudioItem audioItem;

	Audio590150$17(Audio590150 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.trackInfoTitle = audioItem.title;

		// A null result clears artist, album and year so values from an earlier track don't carry
		// over.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;					
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		// The views are refreshed only after all fields are set, so they show the new values.
		outer.updateTrackInfoViews();
		outer.trackInfoShowing = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
