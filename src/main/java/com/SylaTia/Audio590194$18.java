/*
 * Runnable that shows only the item's title and description, blanks every other track-info field,
 * closes dialog 3 and the loading dialog, and opens dialog 2.
 */
package com.SylaTia;

final class Audio590194$18
        implements Runnable
{
    final Audio590194 activity;
    final AudioItem val$item;

    Audio590194$18(Audio590194 audio590194, AudioItem audioitem)
    {
        activity = audio590194;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio590194.dismissLoadingDialog(activity);
        // Clearing runs before the assignments below, so their values are the ones left.
        Audio590194.clearTrackInfoFields(activity);
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio590194.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
