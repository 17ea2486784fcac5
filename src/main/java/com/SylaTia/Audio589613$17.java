/*
 * Fills the track-info fields of Audio589613 for one item from a looked-up TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.SylaTia;

final class Audio589613$17
	implements TrackInfoCallback {
	final Audio589613 audio;
	final AudioItem item;

	Audio589613$17(Audio589613 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// Without a TrackInfo, artist, album and year are blanked, while the title and description
		// still come from the item.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The views are refreshed and the showing flag is set before the dialog is prepared and
		// shown.
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
