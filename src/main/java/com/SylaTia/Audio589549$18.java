/*
 * Runnable for the case with no fetched info: it closes dialog 3, ends the current task and shows
 * dialog 2 with the item's own title and description and empty artist, album, year and Shoutcast
 * fields.
 */
package com.SylaTia;

final class Audio589549$18 implements Runnable {
  final Audio589549 activity;
  final AudioItem item;

  Audio589549$18(Audio589549 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.markTaskFinished();
    this.activity.clearCurrentTask();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showArt();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
