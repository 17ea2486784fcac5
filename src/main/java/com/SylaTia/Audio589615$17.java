/*
 * Fills the outer screen's track-info fields from the captured AudioItem and the lookup result,
 * then sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.SylaTia;

final class Audio589615$17 implements TrackInfoCallback {

    final Audio589615 outer;
    final AudioItem item;

    Audio589615$17(Audio589615 audio589615, AudioItem audioitem) {
        outer = audio589615;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio589615.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year empty and only the
        // title and description filled.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio589615.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio589615.access$5500(outer);
        outer.showDialog(2);
    }
}
