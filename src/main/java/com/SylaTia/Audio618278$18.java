/*
 * Shows dialog 2 for one item without looked-up details: artist, album, year and shoutcast are
 * blank, and only the title and description come from the item.
 */
package com.SylaTia;

final class Audio618278$18 implements Runnable
{
	final Audio618278 this$0;
	final AudioItem item;

	Audio618278$18(final Audio618278 audio, final AudioItem item)
	{
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio618278.access$5300(this$0);
		Audio618278.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio618278.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
