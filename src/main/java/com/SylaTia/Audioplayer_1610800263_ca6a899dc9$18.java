/*
 * Updates the host as the track info callback does, but without any info: title, artist, album and
 * note are blanked, the item's track and recording id are set, and dialog 2 is shown after dialog
 * 3 is removed.
 */
package com.SylaTia;

final class Audioplayer_1610800263_ca6a899dc9$18 implements Runnable {
	final Audioplayer_1610800263_ca6a899dc9 this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1610800263_ca6a899dc9$18(Audioplayer_1610800263_ca6a899dc9 host, AudioItem audioItem) {
		this.this$0 = host;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1610800263_ca6a899dc9.access$5300(this.this$0);
		// Here access$5500 runs before access$5100 and before yesNoResponded is set, the reverse
		// of the callback's order.
		Audioplayer_1610800263_ca6a899dc9.access$5500(this.this$0);
		this.this$0.myTrack = this.val$audioItem.track;
		this.this$0.trackTitle = "";
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.recordingNote = "";
		this.this$0.recordingId = this.val$audioItem.recordingId;
		Audioplayer_1610800263_ca6a899dc9.access$5100(this.this$0);
		this.this$0.yesNoResponded = true;
		this.this$0.showDialog(2);
	}
}
