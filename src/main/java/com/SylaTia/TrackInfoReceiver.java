/*
 * Callback that fills the activity's track fields when track info arrives and then shows dialog 2.
 * Title and type come from the AudioItem, and artist, album and genre come from the TrackInfo.
 * Receivers are unregistered only after the fields are set, just before the dialog is shown.
 */
package com.SylaTia;

final class TrackInfoReceiver implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1610880519_b48cbf5602 outer;

    TrackInfoReceiver(Audioplayer_1610880519_b48cbf5602 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopBackupTrackInfoScheduler();
        outer.trackTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre blank, the same as
        // the fallback path.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackType = item.type;
        outer.setTracklistItemTypeText();
        outer.trackInfoShowing = true;
        outer.unregisterReceivers();
        outer.showDialog(2);
    }
}
