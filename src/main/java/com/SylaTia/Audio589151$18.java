/*
 * Fallback for one item: closes dialog 3 and the progress indicator, resets the fields, then opens
 * dialog 2 showing only the item's title and description, with every other field blank.
 */
package com.SylaTia;

final class Audio589151$18 implements Runnable {
	
	final AudioItem item;

	final Audio589151 owner;

	Audio589151$18(Audio589151 pOwner, AudioItem pItem) {
		owner = pOwner;
		item = pItem;
	}

	public final void run() {
		owner.removeDialog(3);
		Audio589151.hideTrackInfoProgress(owner);
		Audio589151.resetTrackInfoFields(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio589151.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
