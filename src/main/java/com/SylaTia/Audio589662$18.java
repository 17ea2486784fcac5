/*
 * Shows the track info dialog for one item using only its title and description. It removes dialog
 * 3, resets and prepares the dialog state, blanks artist, album, year and shoutcast, then
 * refreshes the views and shows dialog 2.
 */
package com.SylaTia;

final class Audio589662$18 implements Runnable
{
  final Audio589662 this$0;
  final AudioItem val$item;

  Audio589662$18(Audio589662 paramAudio589662, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio589662;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio589662.resetTrackInfoState(this.this$0);
    Audio589662.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio589662.refreshTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
