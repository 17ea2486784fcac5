/*
 * Fills the activity's track-info fields from the item and the retrieved TrackInfo, using empty
 * strings when it is null, and then swaps dialog 3 for dialog 2.
 */
package com.SylaTia;

// Shows the retrieved track information (or empty fields when there is none)
// in the info dialog.
final class Audio589621$17 implements TrackInfoCallback {
	final Audio589621 this$0;
	final AudioItem aitem;

	Audio589621$17(Audio589621 audio589621, AudioItem audioitem) {
		this.this$0 = audio589621;
		this.aitem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo atrackinfo) {
		this.this$0.removeDialog(3);
		Audio589621.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.aitem.title;
		if (atrackinfo != null) {
			this.this$0.trackInfoArtist = atrackinfo.artist;
			this.this$0.trackInfoAlbum = atrackinfo.album;
			this.this$0.trackInfoYear = atrackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// This callback has no Shoutcast value, so the field is always cleared.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.aitem.description;
		Audio589621.access$5100(this.this$0);
		// Set before showDialog, so the shown dialog finds showingTrackInfo already true.
		this.this$0.showingTrackInfo = true;
		Audio589621.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
