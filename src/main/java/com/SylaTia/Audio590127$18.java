/*
 * Shows the track info dialog for an AudioItem with no metadata: removes dialog 3, blanks artist,
 * album, year and shoutcast, keeps the item's title and description, and shows dialog 2.
 */
package com.SylaTia;

final class Audio590127$18 implements Runnable
{
	final Audio590127 this$0;
	final AudioItem val$a;

	Audio590127$18(Audio590127 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run() {
        this$0.removeDialog(3);
        Audio590127.access$5300(this$0);
        // Unlike the metadata callback, access$5500 runs here before the fields are filled.
        Audio590127.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio590127.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}
}
