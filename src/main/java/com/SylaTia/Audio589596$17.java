/*
 * Fills the track info fields of the captured Audio589596 from a TrackInfo and the AudioItem,
 * binds the views, then removes dialog 3 and shows dialog 2.
 */
package com.SylaTia;

final class Audio589596$17 implements TrackInfoCallback
{
    final /* synthetic */ Audio589596 f$0;
    final /* synthetic */ AudioItem f$1;

    Audio589596$17(Audio589596 audio589596, AudioItem audioItem) {
        this.f$0 = audio589596;
        this.f$1 = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.f$0.removeDialog(3);
        this.f$0.clearPendingTrackInfo();
        this.f$0.trackInfoTitle = this.f$1.title;
        // A null trackInfo blanks artist, album and year instead; title and description still come
        // from the AudioItem in either case.
        if (trackInfo != null) {
            this.f$0.trackInfoArtist = trackInfo.artist;
            this.f$0.trackInfoAlbum = trackInfo.album;
            this.f$0.trackInfoYear = trackInfo.year;
        } else {
            this.f$0.trackInfoArtist = "";
            this.f$0.trackInfoAlbum = "";
            this.f$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared whatever trackInfo holds.
        this.f$0.trackInfoShoutcast = "";
        this.f$0.trackInfoDescription = this.f$1.description;
        this.f$0.bindTrackInfoViews();
        this.f$0.showingTrackInfo = true;
        this.f$0.prepareTrackInfoDialog();
        this.f$0.showDialog(2);
    }
}
