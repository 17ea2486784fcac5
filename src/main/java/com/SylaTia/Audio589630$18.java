/*
 * Shows track info for one item without looked-up metadata. It closes dialog 3, clears and
 * refreshes the fields, sets the item's title and description with the other fields empty, then
 * populates them and shows dialog 2.
 */
package com.SylaTia;

final class Audio589630$18 implements Runnable {
	final Audio589630 audio;
	final AudioItem item;

	Audio589630$18(Audio589630 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio589630.clearTrackInfo(audio);
		Audio589630.refreshTrackInfo(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio589630.populateTrackInfo(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
