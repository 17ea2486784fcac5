/*
 * Fills the Audio589547's track-info fields for one AudioItem and then shows dialog 2. The title
 * and description always come from the item, while artist, album and year come from the TrackInfo.
 */
package com.SylaTia;

final class Audio589547$17 implements TrackInfoCallback {
    final Audio589547 this$0;
    final AudioItem val$item;

    Audio589547$17(Audio589547 audio589547, AudioItem item) {
        this.this$0 = audio589547;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and the labels stay hidden while the fields change and are
        // shown again once every field is set.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoLabels();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showTrackInfoLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.hideNotification();
        this.this$0.showDialog(2);
    }
}
