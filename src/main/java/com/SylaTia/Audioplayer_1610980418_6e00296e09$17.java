/*
 * Track-info callback that removes dialog 3, fills the activity's info fields from the item and
 * the returned track info, then shows dialog 2 with showTrackInfo set.
 */
package com.SylaTia;

final class Audioplayer_1610980418_6e00296e09$17 implements TrackInfoCallback {
    final Audioplayer_1610980418_6e00296e09 audioplayer;
    final AudioItem item;

    Audioplayer_1610980418_6e00296e09$17(final Audioplayer_1610980418_6e00296e09 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1610980418_6e00296e09.access$5300(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year blank; the title and description always
        // come from the item.
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoYear = trackInfo.year;
        }
        else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
        }
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;
        // Runs after every info field is assigned and before showTrackInfo is set and dialog 2 is
        // shown.
        Audioplayer_1610980418_6e00296e09.access$5100(this.audioplayer);
        this.audioplayer.showTrackInfo = true;
        Audioplayer_1610980418_6e00296e09.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
