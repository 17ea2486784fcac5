/*
 * Runnable that removes dialog 3, stops the backup track-info scheduler, unregisters receivers,
 * then fills the activity's track fields from the AudioItem alone and shows dialog 2.
 */
package com.SylaTia;

final class TrackInfoFallback2 implements Runnable {
    final AudioItem item;
    final Audioplayer_1610880519_b48cbf5602 outer;

    TrackInfoFallback2(Audioplayer_1610880519_b48cbf5602 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBackupTrackInfoScheduler();
        outer.unregisterReceivers();
        outer.trackTitle = item.title;
        // No track details are available here, so artist, album, genre and comment are set to
        // blank strings instead of keeping the previous track's values.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackType = item.type;
        outer.setTracklistItemTypeText();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
