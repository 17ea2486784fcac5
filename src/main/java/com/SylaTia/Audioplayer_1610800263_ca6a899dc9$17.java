/*
 * Handles the track info result for one captured audio item: it removes dialog 3, fills the host's
 * track title, artist and album, sets the track and recording id from the item with an empty
 * recording note, marks yesNoResponded, and then shows dialog 2.
 */
package com.SylaTia;

final class Audioplayer_1610800263_ca6a899dc9$17 implements TrackInfoCallback {
	final Audioplayer_1610800263_ca6a899dc9 this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1610800263_ca6a899dc9$17(Audioplayer_1610800263_ca6a899dc9 host, AudioItem audioItem) {
		this.this$0 = host;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo infoResults) {
		this.this$0.removeDialog(3);
		Audioplayer_1610800263_ca6a899dc9.access$5300(this.this$0);
		
		// A null result blanks all three fields rather than leaving the values from an earlier
		// track.
		if(infoResults != null) {
			this.this$0.trackTitle = infoResults.title;
			this.this$0.trackArtist = infoResults.artist;
			this.this$0.trackAlbum = infoResults.album;
		}
		else {
			this.this$0.trackTitle = "";
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
		}
		
		this.this$0.myTrack = this.val$audioItem.track;
		this.this$0.recordingNote = "";
		this.this$0.recordingId = this.val$audioItem.recordingId;
		Audioplayer_1610800263_ca6a899dc9.access$5100(this.this$0);
		this.this$0.yesNoResponded = true;
		Audioplayer_1610800263_ca6a899dc9.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
