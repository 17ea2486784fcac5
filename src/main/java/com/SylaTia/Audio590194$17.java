/*
 * Copies the item's title and description, plus artist, album and year from a received TrackInfo,
 * into the activity's track-info fields, then dismisses dialog 3 and the loading dialog and shows
 * dialog 2.
 */
package com.SylaTia;

final class Audio590194$17
        implements TrackInfoListener
{

    final Audio590194 activity;
    final AudioItem val$item;

    Audio590194$17(Audio590194 audio590194, AudioItem audioitem)
    {
        activity = audio590194;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio590194.dismissLoadingDialog(activity);
        
        activity.trackInfoTitle = val$item.title;
        // A null trackInfo sets artist, album and year to empty strings rather than keeping values
        // from an earlier call.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always emptied on this path, whatever trackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio590194.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio590194.clearTrackInfoFields(activity);
        activity.showDialog(2);
    }
}
