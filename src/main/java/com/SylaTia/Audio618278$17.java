/*
 * Handles a track info result for one item: it removes dialog 3 and fills the owner's fields from
 * the result.
 */
package com.SylaTia;

final class Audio618278$17 implements TrackInfoListener
{
	final Audio618278 this$0;
	final AudioItem item;

	Audio618278$17(final Audio618278 audio, final AudioItem item)
	{
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio618278.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, while title and description always come
		// from the item; dialog 2 then shows the fields.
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
		Audio618278.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio618278.access$5500(this$0);
		this$0.showDialog(2);
	}
}
