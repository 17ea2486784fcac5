/*
 * Receives a track info lookup result for one AudioItem and fills the owner's track info fields,
 * leaving artist, album and year empty when the result is null.
 */
package com.SylaTia;

final class Audio590213$17
	implements TrackInfoListener
{
	final Audio590213 this$0;
	final AudioItem ai;

	Audio590213$17(Audio590213 audio590213, AudioItem audioitem)
	{
		this$0 = audio590213;
		ai = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.hideTrackInfoProgress();
		// The title and description always come from the item, not from the lookup result.
		this$0.trackInfoTitle = ai.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = ai.description;
		// The views are bound and the flag set before the dialog is prepared and shown, so it
		// opens with the new values.
		this$0.bindTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
