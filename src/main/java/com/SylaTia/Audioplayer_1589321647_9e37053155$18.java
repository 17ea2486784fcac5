/*
 * Runnable for one AudioItem that fills the activity's track fields from the item's title and
 * location alone. It blanks artist, album, genre and comment, marks the info as available and
 * shows dialog 2.
 */
package com.SylaTia;

final class Audioplayer_1589321647_9e37053155$18 implements Runnable { final AudioItem item; final Audioplayer_1589321647_9e37053155 activity;
Audioplayer_1589321647_9e37053155$18(final Audioplayer_1589321647_9e37053155 this$0, final AudioItem audioItemArgument) {
	this.activity = this$0;
	this.item = audioItemArgument;
}
@Override
public final void run() {
	this.activity.removeDialog(3);
	// Unlike the track-info callback, access$5500 runs here before the fields are filled and
	// before trackInfoAvailable is set.
	Audioplayer_1589321647_9e37053155.access$5300(this.activity);
	Audioplayer_1589321647_9e37053155.access$5500(this.activity);
	this.activity.trackTitle = item.title;
	this.activity.trackArtist = "";
	this.activity.trackAlbum = "";
	this.activity.trackGenre = "";
	this.activity.trackComment = "";
	this.activity.trackLocation = item.location;							
	Audioplayer_1589321647_9e37053155.access$5100(this.activity);
	this.activity.trackInfoAvailable = true;	
	this.activity.showDialog(2);
}
}
