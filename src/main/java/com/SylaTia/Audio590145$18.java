/*
 * Shows dialog 2 with only the item's title and description and empties the other fields. Unlike
 * the callback version, it resets the views before filling the fields.
 */
package com.SylaTia;

final class Audio590145$18 implements Runnable {
	final Audio590145 activity;
	final AudioItem item;

	Audio590145$18(Audio590145 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.resetTrackInfoViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
