/*
 * Shows the track-info dialog for an item using only its title and description, with the artist,
 * album, year and shoutcast fields blanked.
 */
package com.SylaTia;

final class Audio589613$18
	implements Runnable {
	final Audio589613 audio;
	final AudioItem item;

	Audio589613$18(Audio589613 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		audio.clearTrackInfo();
		// The dialog is prepared here before the fields are filled and the views refreshed.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
