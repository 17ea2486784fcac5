/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.SylaTia;

	final class Audio589545$18 implements Runnable {
		final Audio589545 owner;
		final AudioItem item;

		Audio589545$18(Audio589545 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void run() {
			owner.removeDialog(3);
			Audio589545.resetTrackInfo(owner);
			// Here the display is updated before the fields are set and bound, whereas
			// Audio589545$17 updates it after binding.
			Audio589545.updateTrackInfoDisplay(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio589545.bindTrackInfo(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);			
		}
	}
