/*
 * Once track info arrives, removes dialog 3 and calls access$5300. It then fills the player's
 * track fields from the item and the info, calls access$5100, sets pendingPlayback, calls
 * access$5500 and shows dialog 2.
 */
package com.SylaTia;

final class Audioplayer_1605487065_71c59023ae$17 implements TrackInfoCallback
{
	final Audioplayer_1605487065_71c59023ae outer;
	final AudioItem item;
	
	Audioplayer_1605487065_71c59023ae$17(Audioplayer_1605487065_71c59023ae player, AudioItem audioItem)
	{
		outer = player;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1605487065_71c59023ae.access$5300(outer);
		outer.trackName = item.name;
    	// A null trackInfo leaves artist, album and genre as empty strings rather than null.
    	if (trackInfo != null)
    	{
    		outer.trackArtist = trackInfo.artist;
    		outer.trackAlbum = trackInfo.album;
    		outer.trackGenre = trackInfo.genre;
    	} else
    	{
    		outer.trackArtist = "";
    		outer.trackAlbum = "";
    		outer.trackGenre = "";
    	}
    	outer.trackComment = "";
    	outer.trackDescription = item.description;
    	Audioplayer_1605487065_71c59023ae.access$5100(outer);
		outer.pendingPlayback = true;
		Audioplayer_1605487065_71c59023ae.access$5500(outer);
		outer.showDialog(2);
	}
}
