/*
 * Fills the owning activity's track-info fields for one item: title and description come from the
 * item, and artist, album and year come from the info, or are empty when it is null. It then
 * closes dialog 3, populates and refreshes the fields, and shows dialog 2.
 */
package com.SylaTia;

final class Audio589630$17 implements TrackInfoCallback {
	final Audio589630 audio;
	final AudioItem item;

	Audio589630$17(Audio589630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio589630.clearTrackInfo(audio);

		audio.trackInfoTitle = item.title;

		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio589630.populateTrackInfo(audio);

		audio.showingTrackInfo = true;

		Audio589630.refreshTrackInfo(audio);

		audio.showDialog(2);
	}
}
