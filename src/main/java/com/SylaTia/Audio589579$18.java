/*
 * Shows dialog 2 with only the captured item's title and description, clearing the artist, album,
 * year and trackInfoShoutcast. It follows the same steps as Audio589579$17 with a null result,
 * except that resetTrackInfoFields runs first here.
 */
package com.SylaTia;

final class Audio589579$18 implements Runnable {
    final Audio589579 outer;
    final AudioItem item;

    Audio589579$18(Audio589579 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.dismissTrackInfoProgress();
        this.outer.resetTrackInfoFields();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
