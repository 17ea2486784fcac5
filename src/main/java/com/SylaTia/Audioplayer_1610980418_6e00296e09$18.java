/*
 * Runnable that shows dialog 2 for an item with only its title and description filled, and artist,
 * album, year and comment left blank.
 */
package com.SylaTia;

final class Audioplayer_1610980418_6e00296e09$18 implements Runnable {
    final Audioplayer_1610980418_6e00296e09 audioplayer;
    final AudioItem item;

    Audioplayer_1610980418_6e00296e09$18(final Audioplayer_1610980418_6e00296e09 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1610980418_6e00296e09.access$5300(this.audioplayer);
        // Unlike the track-info callback, this calls access$5500 before the fields are filled, not
        // after access$5100.
        Audioplayer_1610980418_6e00296e09.access$5500(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;
        Audioplayer_1610980418_6e00296e09.access$5100(this.audioplayer);
        this.audioplayer.showTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
