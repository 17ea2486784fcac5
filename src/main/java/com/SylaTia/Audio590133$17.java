/*
 * When track info arrives for an AudioItem, removes dialog 3, fills the owner's track-info fields
 * from the item and the info, marks track info as showing and opens dialog 2.
 */
package com.SylaTia;

final class Audio590133$17 implements TrackInfoListener {
	final Audio590133 owner;
	final AudioItem item;
	
	Audio590133$17(Audio590133 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio590133.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
		    owner.trackInfoArtist = trackInfo.artist;
		    owner.trackInfoAlbum = trackInfo.album;
		    owner.trackInfoYear = trackInfo.year;
		} else {
		    owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio590133.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio590133.access$5500(owner);
		owner.showDialog(2);
    }
}
