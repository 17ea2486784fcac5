/*
 * Closes dialog 3, then sets the owner's trackInfo fields from the result and from the item's
 * title and description. A null result leaves artist, album and year empty. It applies the fields,
 * restarts the owner's timer and shows dialog 2.
 */
package com.SylaTia;

final class Audio589577$17 implements TrackInfoCallback {
    final Audio589577 this$0;
    final AudioItem val$item;

    Audio589577$17(Audio589577 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelTimer();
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
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.startTimer();
        this.this$0.showDialog(2);
    }

}
