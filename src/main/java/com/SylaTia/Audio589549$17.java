/*
 * Track-info callback that closes dialog 3, ends the current task and fills the activity's
 * track-info fields from the item and the fetched artist, album and year, using empty strings when
 * no info came back, then shows art and dialog 2.
 */
package com.SylaTia;

final class Audio589549$17 implements TrackInfoCallback {
  final Audio589549 activity;
  final AudioItem item;

  Audio589549$17(Audio589549 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.markTaskFinished();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showArt();
    this.activity.showingTrackInfo = true;
    this.activity.clearCurrentTask();
    this.activity.showDialog(2);
  }
}
