/*
 * Callback that fills the outer object's track-info fields and shows dialog 2 after removing
 * dialog 3 and its progress. The title and description always come from the captured item, and the
 * artist, album and year come from the result, or are empty strings when it is null.
 */
package com.SylaTia;

final class Audio589579$17 implements TrackInfoCallback {
    final Audio589579 outer;
    final AudioItem item;

    Audio589579$17(Audio589579 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.dismissTrackInfoProgress();
        this.outer.trackInfoTitle = this.item.title;
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // Here the reset runs after updateTrackInfoViews, whereas Audio589579$18 resets before it
        // sets the fields.
        this.outer.resetTrackInfoFields();
        this.outer.showDialog(2);
    }
}
