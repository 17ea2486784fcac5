/*
 * Takes track info for one AudioItem, copies it into its Audio589624's track-info fields, removes
 * dialog 3, sets showingTrackInfo and shows dialog 2.
 */
package com.SylaTia;

final class Audio589624$17 implements TrackInfoCallback {
	final Audio589624	this$0;
	final AudioItem	val$audioItem;

	Audio589624$17(final Audio589624 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.this$0.removeDialog(3);
		Audio589624.access$5300(this.this$0);
		// Title and description always come from the AudioItem, not from info.
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null info still leads to dialog 2, with artist, album and year set to empty strings.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio589624.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio589624.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
