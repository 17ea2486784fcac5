/*
 * Track-info callback for one audio item: after removing dialog 3 it fills the outer object's
 * track-info fields from the result and the item, prepares and refreshes the views, then shows
 * dialog 2.
 */
package com.SylaTia;

final class Audio590039$17 implements TrackInfoCallback {
	final /*synthetic*/ Audio590039 outer;
	final /*synthetic*/ AudioItem  item;

	Audio590039$17(Audio590039 audio590039, AudioItem audioItem)
	{
		super();
		outer = audio590039;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoViews();
		outer.showDialog(2);
	}
}
