/*
 * Runnable that shows the track info dialog using only the item's title and description, swapping
 * dialog 3 for dialog 2.
 */
package com.SylaTia;

final class ApplyTrackItemRunnable implements Runnable {

	final Audio590162 activity;
	final AudioItem item;
	ApplyTrackItemRunnable(Audio590162 call, AudioItem item){
		this.activity = call;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoUpdate();
		activity.scrollTrackInfo();
		activity.trackInfoTitle = item.title;
		// Cleared so that values left from an earlier track do not show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.doTrackInfoFontSize();
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}

}
