/*
 * Shows track info using only the item's title and description, with every other field blank. It
 * matches the null-info path of the callback above, except that the loading indicator is hidden
 * before the views are updated.
 */
package com.SylaTia;

final class Audio589631$18 implements Runnable {
	
	final com.SylaTia.Audio589631 this$0;
	final AudioItem val$item;
	
	Audio589631$18(com.SylaTia.Audio589631 audio589631, AudioItem audioitem)
	{
		this$0 = audio589631;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio589631.resetTrackInfoState(this$0);
		Audio589631.hideTrackInfoLoading(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio589631.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
