/*
 * Fills Audio590131's track-info fields when track details arrive, then closes dialog 3 and shows
 * dialog 2. Title and description come from the AudioItem; artist, album and year come from the
 * TrackInfo.
 */
package com.SylaTia;

final class Audio590131$17 implements TrackInfoListener {
    final Audio590131 audio;
    final AudioItem item;

    Audio590131$17(Audio590131 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio590131.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with those three fields blank.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio590131.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio590131.access$5500(audio);
        audio.showDialog(2);
    }
}
