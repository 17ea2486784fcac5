/*
 * Callback that fills the owner's track-info fields from the captured item and the returned
 * TrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.SylaTia;

final class Audio589604$17 implements TrackInfoCallback {
    final Audio589604 this$0;
    final AudioItem val$item;

    Audio589604$17(Audio589604 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (info == null) {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        } else {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Views are refreshed only after every field has been set, and showingTrackInfo is raised
        // before the dialog is prepared and shown.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
