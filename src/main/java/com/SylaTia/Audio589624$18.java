/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast set empty.
 */
package com.SylaTia;

final class Audio589624$18 implements Runnable {
	final Audio589624	this$0;
	final AudioItem	val$audioItem;

	Audio589624$18(final Audio589624 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio589624.access$5300(this.this$0);
		Audio589624.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// These fields are emptied so values from an earlier display do not carry over.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio589624.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
