/*
 * Closes dialog 3 and shows dialog 2 with only the AudioItem's title and description, every other
 * track-info field blank. Unlike Audio590131$17, access$5500 runs before the fields are set.
 */
package com.SylaTia;

final class Audio590131$18 implements Runnable {
    final Audio590131 audio;
    final AudioItem item;

    Audio590131$18(Audio590131 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio590131.access$5300(audio);
        Audio590131.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio590131.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
