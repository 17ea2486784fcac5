/*
 * Takes the track info fetched for one AudioItem, copies it into the Audio589628 track-info
 * fields, refreshes them and shows dialog 2 after closing dialog 3.
 */
package com.SylaTia;

final class Audio589628$17
    implements TrackInfoCallback
{

    final Audio589628 this$0;
    final AudioItem val$item;

    Audio589628$17(Audio589628 audio589628, AudioItem audioitem)
    {
        this$0 = audio589628;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio589628.hideTrackInfoProgress(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year blanked; the title and
        // description always come from the item, and the shoutcast field is always cleared.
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
        Audio589628.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio589628.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
