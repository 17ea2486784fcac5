/*
 * When track info arrives for one audio item, fills the owner's info fields and shows dialog 2 in
 * place of dialog 3. Artist, album and genre come from the cached info, or are blank when it is
 * null, while the title and description come from the item.
 */
package com.SylaTia;

final class Audio589546$17 implements TrackInfoCallback {
    final Audio589546 owner;
    final AudioItem item;

    Audio589546$17(Audio589546 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo cachedInfo) {
        owner.removeDialog(3);
        owner.clearAudioInfoAndArtwork();
        owner.infoTitle = item.title;
        if (cachedInfo != null) {
            owner.infoArtist = cachedInfo.artist;
            owner.infoAlbum = cachedInfo.album;
            owner.infoGenre = cachedInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        // The fields are filled before loadAudioInfo runs, and infoReady is set before the display
        // is refreshed.
        owner.loadAudioInfo();
        owner.infoReady = true;
        owner.updateAudioInfoAndArtwork();
        owner.showDialog(2);
    }
}
