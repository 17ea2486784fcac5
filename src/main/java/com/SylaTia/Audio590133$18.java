/*
 * Shows the track-info dialog for an item using only its title and description, setting artist,
 * album, year and the shoutcast field to empty strings before dialog 2 opens.
 */
package com.SylaTia;

final class Audio590133$18 implements Runnable {
	final Audio590133 owner;
	final AudioItem item;
	
	Audio590133$18(Audio590133 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio590133.access$5300(owner);
		Audio590133.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio590133.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
