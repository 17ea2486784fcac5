/*
 * Runnable for one AudioItem that removes dialog 3 and opens dialog 2 showing only the item's
 * title and description. Artist, album, year and shoutcast are blanked.
 */
package com.SylaTia;

final class Audio590182$18
	implements Runnable
{
	final Audio590182	this$0;
	final AudioItem		item;

	Audio590182$18(Audio590182 audio590182, AudioItem audioitem)
	{
		this$0 = audio590182;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio590182.access$5300(this$0);
		// Unlike Audio590182$17, access$5500 runs before the fields are set.
		Audio590182.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio590182.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
