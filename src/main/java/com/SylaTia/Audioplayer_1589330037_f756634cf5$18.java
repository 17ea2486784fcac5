/*
 * Runnable that fills the owner's info fields from a single AudioItem when no track info is
 * available. It closes dialog 3, leaves every text field except title and URL empty, marks
 * infoReady, and shows dialog 2.
 */
package com.SylaTia;

final class Audioplayer_1589330037_f756634cf5$18 implements
        Runnable {
    final Audioplayer_1589330037_f756634cf5 this$0;
    final AudioItem item;

    Audioplayer_1589330037_f756634cf5$18(
            Audioplayer_1589330037_f756634cf5 audioplayer_1589330037_f756634cf5,
            AudioItem audioitem) {
        this$0 = audioplayer_1589330037_f756634cf5;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1589330037_f756634cf5.access$5300(this$0);
        // Unlike the track-info callback, access$5500 runs here before the fields are filled and
        // infoReady is set.
        Audioplayer_1589330037_f756634cf5.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoDescription = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audioplayer_1589330037_f756634cf5.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
