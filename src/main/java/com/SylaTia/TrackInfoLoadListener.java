/*
 * Callback that fills the activity's track info fields from a TrackInfo result plus the item's
 * title and description, then closes dialog 3 and shows dialog 2.
 */
package com.SylaTia;

final class TrackInfoLoadListener implements TrackInfoCallback {

	final Audio590162 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio590162 call, AudioItem item){
		this.activity = call;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.stopTrackInfoUpdate();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (info!=null){
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}else{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.doTrackInfoFontSize();
		activity.trackInfoShowing = true;
		activity.scrollTrackInfo();
		activity.showDialog(2);
	}

}
