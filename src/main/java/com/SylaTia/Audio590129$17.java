/*
 * Fills the owning Audio590129's trackInfo fields for one AudioItem after removing dialog 3, then
 * sets showingTrackInfo and shows dialog 2.
 */
package com.SylaTia;

final class Audio590129$17 implements TrackInfoListener
{
    final Audio590129 owner;
    final AudioItem item;

    Audio590129$17(Audio590129 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio590129.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings for artist, album and year, while title and
        // description always come from the item.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio590129.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio590129.access$5500(owner);
        owner.showDialog(2);
    }
}
