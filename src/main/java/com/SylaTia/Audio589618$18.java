/*
 * Runnable that shows the track-info dialog for an item without looked-up data. It takes the title
 * and description from the item and blanks every other field, after closing dialog 3 and the
 * lookup progress.
 */
package com.SylaTia;

final class Audio589618$18 implements Runnable {
        final Audio589618 activity;
        final AudioItem item;

        Audio589618$18(Audio589618 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.hideLookupProgress();
            // Unlike the listener path, prepareTrackInfoDialog runs here before the fields are
            // set. refreshTrackInfo still follows them.
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.refreshTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
}
