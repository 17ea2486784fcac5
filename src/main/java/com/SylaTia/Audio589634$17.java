/*
 * Track-info callback for one item: removes dialog 3, fills the owner's track-info fields from the
 * item and the returned TrackInfo, then sets showingTrackInfo and shows dialog 2.
 */
package com.SylaTia;

final class Audio589634$17 implements TrackInfoListener
{

    final Audio589634 this$0;
    final AudioItem val$item;

    Audio589634$17(Audio589634 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio589634.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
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
        this$0.trackInfoDescription = val$item.description;
        Audio589634.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio589634.access$5500(this$0);
        this$0.showDialog(2);
    }
}
