/*
 * Shows the track-info dialog for one item without looked-up details. It closes dialog 3, restarts
 * the timer and fills title and description from the item. Artist, album, year and shoutcast are
 * left empty before dialog 2 is shown.
 */
package com.SylaTia;

final class Audio589577$18 implements Runnable {
    final Audio589577 this$0;
    final AudioItem val$item;

    Audio589577$18(Audio589577 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelTimer();
        this.this$0.startTimer();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
