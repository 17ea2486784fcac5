/*
 * Opens the track-info dialog for one AudioItem with only its title and description, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.SylaTia;

final class Audio589628$18
    implements Runnable
{

    final Audio589628 this$0;
    final AudioItem val$item;

    Audio589628$18(Audio589628 audio589628, AudioItem audioitem)
    {
        this$0 = audio589628;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio589628.hideTrackInfoProgress(this$0);
        // Here prepareTrackInfoDialog runs before the fields are filled, whereas Audio589628$17
        // calls it after updateTrackInfoFields.
        Audio589628.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio589628.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
