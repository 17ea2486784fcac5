/*
 * Callback bound to one AudioItem that removes dialog 3, fills the Audio589602 track-info fields
 * from the item and the returned TrackInfo, calls its helper methods, and then shows dialog 2.
 */
package com.SylaTia;

final class Audio589602$17 implements TrackInfoCallback {

    final Audio589602 this$0;
    final AudioItem val$a;

    Audio589602$17(Audio589602 audio589602, AudioItem audioitem) {
        this$0 = audio589602;
        val$a = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio589602.access$5300(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings so that values from an earlier item are overwritten.
        if(trackinfo!=null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio589602.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio589602.access$5500(this$0);
        this$0.showDialog(2);
    }
}
