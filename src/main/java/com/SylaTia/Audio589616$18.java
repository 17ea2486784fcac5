/*
 * Runnable that shows the held item's title and description in dialog 2, with artist, album, year
 * and shoutcast blank.
 */
package com.SylaTia;

final class Audio589616$18 implements Runnable
{

	final Audio589616 this$0;
	final AudioItem val$newItem;

	Audio589616$18(Audio589616 audio589616, AudioItem audioitem)
	{
		this$0 = audio589616;
		val$newItem = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.safeDismissDialog();
		// cancelHideTrackInfo runs here before the fields are set, not after as in the TrackInfo
		// callback.
		this$0.cancelHideTrackInfo();
		this$0.trackInfoTitle = val$newItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$newItem.description;
		this$0.showItemDescription();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
