/*
 * Track-info callback for one AudioItem: it removes dialog 3 and fills the activity's trackInfo
 * fields from the item and the received TrackInfo. It then sets showingTrackInfo and shows dialog
 * 2.
 */
package com.SylaTia;

final class Audio590182$17
	implements TrackInfoCallback
{

	final Audio590182	this$0;
	final AudioItem		item;

	Audio590182$17(Audio590182 audio590182, AudioItem audioitem)
	{
		this$0 = audio590182;
		item = audioitem;
	}

	@Override
	public final void onInfoReceived(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio590182.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year rather than keeping earlier values;
		// shoutcast is blanked either way.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio590182.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio590182.access$5500(this$0);
		this$0.showDialog(2);
	}
}
