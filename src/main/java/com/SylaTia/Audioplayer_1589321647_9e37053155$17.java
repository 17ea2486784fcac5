/*
 * Track-info callback for one AudioItem. It removes dialog 3, copies the item's title and location
 * plus the result's artist, album and genre into the activity's track fields, marks the info as
 * available and shows dialog 2.
 */
package com.SylaTia;

final class Audioplayer_1589321647_9e37053155$17 implements TrackInfoCallback { final AudioItem item; final Audioplayer_1589321647_9e37053155 activity;
Audioplayer_1589321647_9e37053155$17(final Audioplayer_1589321647_9e37053155 this$0,final AudioItem audioItemArgument) {
	this.activity = this$0;
	this.item = audioItemArgument;
}
@Override
public final void onTrackInfo(final TrackInfo trackInfo) {
	this.activity.removeDialog(3);
	Audioplayer_1589321647_9e37053155.access$5300(this.activity);
	this.activity.trackTitle = item.title;
	// A null TrackInfo still leads to the dialog, with artist, album and genre set to empty
	// strings. The comment is blanked in both cases.
	if (trackInfo != null) {
		this.activity.trackArtist = trackInfo.artist;
		this.activity.trackAlbum = trackInfo.album;
		this.activity.trackGenre = trackInfo.genre;
	} else {
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
	}
	this.activity.trackComment = "";
	this.activity.trackLocation = item.location;
	Audioplayer_1589321647_9e37053155.access$5100(this.activity);
	this.activity.trackInfoAvailable = true;
	Audioplayer_1589321647_9e37053155.access$5500(this.activity);
	this.activity.showDialog(2);
}
}
