/*
 * Fills the Audio590127 track info fields when metadata for an AudioItem arrives: it removes
 * dialog 3, takes title and description from the item and artist, album and year from the
 * metadata, then sets showingTrackInfo and shows dialog 2.
 */
package com.SylaTia;

final class Audio590127$17 implements TrackInfoCallback
{
	final Audio590127 this$0;
	final AudioItem val$a;

	Audio590127$17(Audio590127 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio590127.access$5300(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result blanks artist, album and year so values from an earlier track do not carry
        // over.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio590127.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio590127.access$5500(this$0);
        this$0.showDialog(2);
	}
}
