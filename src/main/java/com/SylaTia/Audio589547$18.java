/*
 * Shows the track-info dialog for one AudioItem using only its title and description. The end
 * state matches the callback given a null TrackInfo, except that hideNotification runs before the
 * fields are set.
 */
package com.SylaTia;

final class Audio589547$18 implements Runnable {
    final Audio589547 this$0;
    final AudioItem val$item;

    Audio589547$18(Audio589547 audio589547, AudioItem item) {
        this.this$0 = audio589547;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoLabels();
        this.this$0.hideNotification();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Blank strings replace any values left from the previous track.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showTrackInfoLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
