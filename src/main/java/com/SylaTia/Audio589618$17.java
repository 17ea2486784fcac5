/*
 * Handles the track info looked up for one item. It closes dialog 3 and the lookup progress, fills
 * the activity's track-info fields, then shows dialog 2.
 */
package com.SylaTia;

final class Audio589618$17 implements TrackInfoListener {
        final Audio589618 activity;
        final AudioItem item;

        Audio589618$17(Audio589618 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.hideLookupProgress();
            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year blanked. The title
            // and description always come from the item.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.refreshTrackInfo();
            // The flag and prepareTrackInfoDialog come after the fields are filled and refreshed,
            // just before showDialog(2).
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }
}
