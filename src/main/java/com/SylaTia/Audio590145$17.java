/*
 * Fills the activity's track-info fields from a TrackInfo and uses empty artist, album and year
 * when it is null. Title and description come from the item. Dialog 3 is removed before dialog 2
 * is shown.
 */
package com.SylaTia;

final class Audio590145$17 implements TrackInfoCallback {
	final Audio590145 activity;
	final AudioItem item;

	Audio590145$17(Audio590145 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoViews();
		activity.showDialog(2);
	}
}
