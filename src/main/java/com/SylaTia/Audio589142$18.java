/*
 * Shows dialog 2 for one audio item with only its title and description, leaving artist, album,
 * year and shoutcast empty, after closing dialog 3.
 */
package com.SylaTia;

final class Audio589142$18 implements Runnable {
    final Audio589142     activity;
    final AudioItem item;

    Audio589142$18 (final Audio589142 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void run () {
        activity.removeDialog(3);
        Audio589142.clearTrackInfo(activity);
        // Here prepareTrackInfoDialog runs before the fields are assigned, whereas the
        // TrackInfoCallback path calls it after refreshing the views.
        Audio589142.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio589142.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
