/*
 * Fills the activity's track-info fields when track info arrives for one item, then closes dialog
 * 3 and opens dialog 2 to show them.
 */
package com.SylaTia;

final class Audio589145$17
  implements TrackInfoCallback
{
  final Audio589145 this$0;
  final AudioItem val$item;

  Audio589145$17(Audio589145 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null trackInfo leaves artist, album and year empty, while the title and description still
    // come from the item itself.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // All fields are set before updateTrackInfoFields, refreshTrackInfo and showDialog(2) run, so
    // those calls see the new values.
    this.this$0.updateTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfo();
    this.this$0.showDialog(2);
  }
}
