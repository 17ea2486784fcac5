/*
 * Track-info callback for one AudioItem. It closes dialog 3, fills the owner's info fields from
 * the item and the received track info, marks infoReady, and shows dialog 2.
 */
package com.SylaTia;

final class Audioplayer_1589330037_f756634cf5$17 implements
        TrackInfoCallback {
    final Audioplayer_1589330037_f756634cf5 this$0;
    final AudioItem item;

    Audioplayer_1589330037_f756634cf5$17(
            Audioplayer_1589330037_f756634cf5 audioplayer_1589330037_f756634cf5,
            AudioItem audioitem) {
        this$0 = audioplayer_1589330037_f756634cf5;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1589330037_f756634cf5.access$5300(this$0);
        this$0.infoTitle = item.title;
        // A null result blanks artist, album and description, so the dialog shows empty values
        // instead of values from an earlier item. The title and URL always come from the item.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoDescription = trackinfo.description;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoDescription = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audioplayer_1589330037_f756634cf5.access$5100(this$0);
        this$0.infoReady = true;
        Audioplayer_1589330037_f756634cf5.access$5500(this$0);
        this$0.showDialog(2);
    }
}
