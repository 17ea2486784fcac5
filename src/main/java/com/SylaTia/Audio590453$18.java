/*
 * Runs the same steps as onTrackInfo in Audio590453$17 with no result, so artist, album and year
 * are empty, but calls access$5500 before the fields are filled, not after.
 */
package com.SylaTia;

final class Audio590453$18 implements Runnable {
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio590453.access$5300(this.this$0);
        Audio590453.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio590453.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final AudioItem item;

    final Audio590453 this$0;

    Audio590453$18(Audio590453 audio590453, AudioItem audioItem) {
        this.this$0 = audio590453;
        this.item = audioItem;
    }
}
