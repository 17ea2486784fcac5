/*
 * Opens dialog 2 for one item with only its title and description, leaving artist, album, year and
 * shoutcast empty, after closing dialog 3.
 */
package com.SylaTia;

final class Audio589145$18
  implements Runnable
{
  final Audio589145 this$0;
  final AudioItem val$item;

  Audio589145$18(Audio589145 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    // Unlike the track-info callback, refreshTrackInfo runs here straight after the reset, before
    // the fields are filled in.
    this.this$0.refreshTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
