/*
 * Runnable that shows track info for one item without looked-up details: after removing dialog 3
 * it fills title and description from the item and shows dialog 2.
 */
package com.SylaTia;

final class Audio590039$18 implements Runnable {
	final /*synthetic*/ Audio590039 outer;
	final /*synthetic*/ AudioItem  item;

	Audio590039$18(Audio590039 audio590039, AudioItem audioItem)
	{
		super();
		outer = audio590039;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.refreshTrackInfoViews();
		outer.trackInfoTitle = item.title;
		// The other fields are set to empty strings, not null.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
