/*
 * On receiving track info, removes dialog 3 and resets the owner's track-info state, fills the
 * fields from the item and the info, refreshes the views and shows dialog 2.
 */
package com.SylaTia;

final class Audio589631$17 implements TrackInfoCallback {
	
	final com.SylaTia.Audio589631 this$0;
	final AudioItem val$item;
	
	Audio589631$17(com.SylaTia.Audio589631 audio589631, AudioItem audioitem)
	{
		this$0 = audio589631;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio589631.resetTrackInfoState(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo leaves artist, album and year blank rather than null, so the views are
		// still filled.
		if(trackInfo != null)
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
		// The shoutcast field is cleared on both paths.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio589631.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio589631.hideTrackInfoLoading(this$0);
		this$0.showDialog(2);
	}
}
