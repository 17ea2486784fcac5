/*
 * When track info arrives, it removes dialog 3, fills the owner's track-info fields from the
 * captured item and the loaded info, and then shows dialog 2.
 */
package com.SylaTia;

final class Audio589607$17 implements TrackInfoCallback {
    final Audio589607 owner;
    final AudioItem item;

    Audio589607$17(final Audio589607 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.clearLastTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year empty; the title and description always come
        // from the item.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // setupTrackInfo runs only after every field is assigned.
        this.owner.setupTrackInfo();
        this.owner.showingTrackInfo = true;

        this.owner.sendShowTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
