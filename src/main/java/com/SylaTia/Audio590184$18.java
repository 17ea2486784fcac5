/*
 * Shows track info for one AudioItem using only its title and description: it clears artist,
 * album, year and shoutcast, rebuilds the list items and opens dialog 2.
 */
package com.SylaTia;

final class Audio590184$18 implements Runnable {
	final Audio590184 this$0;
	final AudioItem val$item;

	Audio590184$18(Audio590184 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.hideProgress();
		this.this$0.updateViews();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.createListItems();

		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);
	}
}
