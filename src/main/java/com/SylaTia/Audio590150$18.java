/*
 * Shows the track-info dialog for one AudioItem with only its title and description and every
 * other field blank, after closing dialog 3 and the progress display.
 */
package com.SylaTia;

final class Audio590150$18 implements Runnable {
	final Audio590150 outer;
	final AudioItem audioItem;

	Audio590150$18(Audio590150 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		// Here the dialog is prepared before the fields are filled; they reach the views through
		// updateTrackInfoViews.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.updateTrackInfoViews();
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
