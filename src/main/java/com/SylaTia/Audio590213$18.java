/*
 * Shows track info for one AudioItem with only its title and description, clearing artist, album,
 * year and shoutcast, after removing a dialog and hiding progress.
 */
package com.SylaTia;

final class Audio590213$18
	implements Runnable
{
	final Audio590213 this$0;
	final AudioItem ai;

	Audio590213$18(Audio590213 audio590213, AudioItem audioitem)
	{
		this$0 = audio590213;
		ai = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.hideTrackInfoProgress();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = ai.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = ai.description;
		this$0.bindTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
