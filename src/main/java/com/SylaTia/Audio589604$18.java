/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the captured item's title and
 * description and clearing artist, album, year and shoutcast.
 */
package com.SylaTia;

final class Audio589604$18 implements Runnable {
    final Audio589604 this$0;
    final AudioItem val$item;

    Audio589604$18(Audio589604 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Views are refreshed once every field is filled; showingTrackInfo is set just before the
        // dialog appears.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
