/*
 * Fills the trackInfo fields of Audio590453 from a TrackInfo result and the item, then shows
 * dialog 2 in place of dialog 3.
 */
package com.SylaTia;

final class Audio590453$17 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.this$0.removeDialog(3);
        Audio590453.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null;
        // trackInfoShoutcast is always cleared.
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoYear = result.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio590453.access$5100(this.this$0);
        // showingTrackInfo is set before access$5500 and showDialog, so both see it as true.
        this.this$0.showingTrackInfo = true;
        Audio590453.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }

    final AudioItem item;

    final Audio590453 this$0;

    Audio590453$17(Audio590453 audio590453, AudioItem audioItem) {
        this.this$0 = audio590453;
        this.item = audioItem;
    }
}
