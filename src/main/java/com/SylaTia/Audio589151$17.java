/*
 * Track-info callback for one item. It closes dialog 3 and the progress indicator, fills the
 * owner's track-info fields from the result (blank artist, album and year when it is null), takes
 * the title and description from the item, refreshes the views and opens dialog 2.
 */
package com.SylaTia;

final class Audio589151$17 implements TrackInfoCallback {

	final AudioItem item;

	final Audio589151 owner;

	Audio589151$17(Audio589151 pOwner, AudioItem pItem) {
		owner = pOwner;
		item = pItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo pTrackInfo) {
		owner.removeDialog(3);
		Audio589151.hideTrackInfoProgress(owner);
		owner.trackInfoTitle = item.title;
		if (pTrackInfo != null) {
			owner.trackInfoArtist = pTrackInfo.artist;
			owner.trackInfoAlbum = pTrackInfo.album;
			owner.trackInfoYear = pTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio589151.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio589151.resetTrackInfoFields(owner);
		owner.showDialog(2);
		return;
	}

}
