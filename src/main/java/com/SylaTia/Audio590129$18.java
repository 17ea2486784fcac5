/*
 * Shows dialog 2 for an AudioItem with no track result: title and description come from the item,
 * and the other trackInfo fields are empty strings.
 */
package com.SylaTia;

final class Audio590129$18 implements Runnable
{
    final Audio590129 owner;
    final AudioItem item;

    Audio590129$18(Audio590129 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio590129.access$5300(owner);
        // Unlike Audio590129$17, this calls access$5500 before the fields are set rather than
        // after.
        Audio590129.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio590129.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
