/*
 * Shows the track-info dialog for the captured AudioItem without any lookup: artist, album, year
 * and Shoutcast are cleared, leaving only the item's title and description. Unlike the callback,
 * access$5500 runs here before the fields are filled.
 */
package com.SylaTia;

final class Audio589615$18 implements Runnable {

    final Audio589615 outer;
    final AudioItem item;

    Audio589615$18(Audio589615 audio589615, AudioItem audioitem) {
        outer = audio589615;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio589615.access$5300(outer);
        Audio589615.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio589615.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
