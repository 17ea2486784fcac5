/*
 * Shows dialog 2 for one AudioItem with only its title and description, and blanks artist, album,
 * year and shoutcast. It calls the same helpers as Audio589602$17, but access$5500 runs before the
 * fields are set rather than after.
 */
package com.SylaTia;

final class Audio589602$18 implements Runnable {

    final Audio589602 this$0;
    final AudioItem val$a;

    Audio589602$18(Audio589602 audio589602, AudioItem audioitem) {
        this$0 = audio589602;
        val$a = audioitem;
    }

    @Override
    public void run() {
        this$0.removeDialog(3);
        Audio589602.access$5300(this$0);
        Audio589602.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio589602.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
