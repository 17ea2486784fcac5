/*
 * Fills the host's track info fields once track info for one item arrives, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the TrackInfo, or are blank when it is null, and the shoutcast field is always cleared. The
 * fields are set before refreshTrackInfoViews so the views show the new values.
 */
package com.SylaTia;

final class Audio589662$17 implements TrackInfoCallback
{
  final Audio589662 this$0;
  final AudioItem val$item;

  Audio589662$17(Audio589662 paramAudio589662, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio589662;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio589662.resetTrackInfoState(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio589662.refreshTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio589662.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
