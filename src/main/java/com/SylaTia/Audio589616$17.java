/*
 * Copies a TrackInfo result into the track info fields of the held Audio589616, then shows dialog
 * 2.
 */
package com.SylaTia;

final class Audio589616$17 implements TrackInfoCallback
{

	final Audio589616 this$0;
	final AudioItem val$newItem;

	Audio589616$17(Audio589616 audio589616, AudioItem audioitem)
	{
		this$0 = audio589616;
		val$newItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before any field is rewritten, and dialog 2 is shown only at the
		// end.
		this$0.removeDialog(3);
		this$0.safeDismissDialog();
		this$0.trackInfoTitle = val$newItem.title;
		// A null result still shows dialog 2, with blank artist, album and year, so only the
		// item's title and description appear.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast is always blanked, since trackInfo supplies only artist, album and year.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$newItem.description;
		this$0.showItemDescription();
		this$0.showingTrackInfo = true;
		this$0.cancelHideTrackInfo();
		this$0.showDialog(2);
	}
}
