/*
 * Shows the track-info dialog for one item with only its title and description, blanking artist,
 * album, year and shoutcast; unlike the TrackInfo callback, it calls access$5500 before filling
 * the fields.
 */
package com.SylaTia;

final class Audio589634$18
    implements Runnable
{

    final Audio589634 this$0;
    final AudioItem val$item;

    Audio589634$18(Audio589634 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio589634.access$5300(this$0);
        Audio589634.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio589634.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
