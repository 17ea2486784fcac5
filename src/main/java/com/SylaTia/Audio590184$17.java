/*
 * Handles a track info result for one AudioItem: it closes dialog 3 and the progress display, and
 * fills the track info fields of Audio590184 from the item and the result. It then rebuilds the
 * list items, refreshes the views and shows dialog 2.
 */
package com.SylaTia;

final class Audio590184$17 implements TrackInfoCallback {
	final Audio590184 this$0;
	final AudioItem val$item;

	Audio590184$17(Audio590184 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.hideProgress();
		this.this$0.trackInfoTitle = this.val$item.title;

		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.createListItems();

		this.this$0.showingTrackInfo = true;
		this.this$0.updateViews();

		this.this$0.showDialog(2);
	}
}
