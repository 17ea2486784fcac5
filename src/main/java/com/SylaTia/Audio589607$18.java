/*
 * Removes dialog 3 and shows dialog 2 for the item with only its title and description, while
 * artist, album, year and shoutcast are left empty.
 */
package com.SylaTia;

final class Audio589607$18 implements Runnable {
    final Audio589607 owner;
    final AudioItem item;

    Audio589607$18(final Audio589607 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearLastTrackInfo();
        // sendShowTrackInfoDialog is called here before the fields are set.
        this.owner.sendShowTrackInfoDialog();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setupTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
