/*
 * Shows the track info dialog for an AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.SylaTia;

final class Audio589596$18 implements Runnable
{
    final /* synthetic */ Audio589596 f$0;
    final /* synthetic */ AudioItem f$1;

    Audio589596$18(Audio589596 audio589596, AudioItem audioItem) {
        this.f$0 = audio589596;
        this.f$1 = audioItem;
    }

    @Override
    public final void run() {
        this.f$0.removeDialog(3);
        this.f$0.clearPendingTrackInfo();
        // Here the dialog is prepared before the fields are set and bound, unlike the TrackInfo
        // callback, which prepares it afterwards.
        this.f$0.prepareTrackInfoDialog();
        this.f$0.trackInfoTitle = this.f$1.title;
        this.f$0.trackInfoArtist = "";
        this.f$0.trackInfoAlbum = "";
        this.f$0.trackInfoYear = "";
        this.f$0.trackInfoShoutcast = "";
        this.f$0.trackInfoDescription = this.f$1.description;
        this.f$0.bindTrackInfoViews();
        this.f$0.showingTrackInfo = true;
        this.f$0.showDialog(2);
    }
}
