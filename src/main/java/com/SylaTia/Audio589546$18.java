/*
 * Fills the owner's info fields from the item alone, with artist, album, genre and comment blank,
 * then shows dialog 2 in place of dialog 3. Unlike the track-info callback, this refreshes the
 * display right after clearing, before the new fields are set.
 */
package com.SylaTia;

final class Audio589546$18 implements java.lang.Runnable {
    final Audio589546 owner;
    final AudioItem item;

    Audio589546$18(Audio589546 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.clearAudioInfoAndArtwork();
        owner.updateAudioInfoAndArtwork();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.loadAudioInfo();
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
