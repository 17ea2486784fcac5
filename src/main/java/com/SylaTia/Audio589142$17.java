/*
 * Takes the track info found for one audio item, closes dialog 3, fills the activity's track-info
 * fields from it and the item, then opens dialog 2.
 */
package com.SylaTia;

final class Audio589142$17 implements TrackInfoCallback {
    final Audio589142     activity;
    final AudioItem item;

    Audio589142$17 (final Audio589142 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onTrackInfo (final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio589142.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // With a null trackInfo, artist, album and year become empty strings; title and
        // description come from the item either way.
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

        // The views refresh only after every field is set, and prepareTrackInfoDialog runs before
        // showDialog(2).
        Audio589142.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio589142.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
