/*
 * Does the same job as the track-info callback but without any info. Artist, album, genre and
 * comment are set to empty strings, and access$5500 runs before the fields are filled rather than
 * after pendingPlayback is set.
 */
package com.SylaTia;

final class Audioplayer_1605487065_71c59023ae$18 implements Runnable
{
	final Audioplayer_1605487065_71c59023ae outer;
	final AudioItem item;
	
	Audioplayer_1605487065_71c59023ae$18(Audioplayer_1605487065_71c59023ae player, AudioItem audioItem)
	{
		outer = player;
		item = audioItem;
	}
	
	@Override
    public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1605487065_71c59023ae.access$5300(outer);
		Audioplayer_1605487065_71c59023ae.access$5500(outer);
		outer.trackName = item.name;
    	outer.trackArtist = "";
    	outer.trackAlbum = "";
    	outer.trackGenre = "";
    	outer.trackComment = "";
    	outer.trackDescription = item.description;
    	Audioplayer_1605487065_71c59023ae.access$5100(outer);
		outer.pendingPlayback = true;
		outer.showDialog(2);
    }
}
