/*
 * Fills the owner's track-info fields for one AudioItem when track info arrives, then removes
 * dialog 3 and shows dialog 2.
 */
package com.SylaTia;

	final class Audio589545$17 implements TrackInfoCallback {
		final Audio589545 owner;
		final AudioItem item;

		Audio589545$17(Audio589545 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			Audio589545.resetTrackInfo(owner);
			owner.trackInfoTitle = item.title;
			// A null TrackInfo still opens the dialog, with empty artist, album and year beside
			// the item's own title and description.
			if (null != trackInfo) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio589545.bindTrackInfo(owner);
			owner.showingTrackInfo = true;
			Audio589545.updateTrackInfoDisplay(owner);
			owner.showDialog(2);			
		}
	}
