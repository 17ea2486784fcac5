/*
 * Fills the same track-info fields with only the item's title and description and blanks the
 * artist, album, year and Shoutcast fields, then swaps dialog 3 for dialog 2.
 */
package com.SylaTia;

// Shows the info dialog for the given item without any retrieved track
// information.
final class Audio589621$18 implements Runnable {
	final Audio589621 this$0;
	final AudioItem aitem;

	Audio589621$18(Audio589621 audio589621, AudioItem audioitem) {
		this.this$0 = audio589621;
		this.aitem = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio589621.access$5300(this.this$0);
		Audio589621.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.aitem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.aitem.description;
		Audio589621.access$5100(this.this$0);
		// Set before showDialog, just as in the TrackInfo callback.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
