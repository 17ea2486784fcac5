/*
 * Callback that fills the activity's track info fields for one item and then shows dialog 2 in
 * place of dialog 3. The title and description come from the item, and the artist, album and year
 * come from the loaded info.
 */
package com.SylaTia;

final class Audio589603$17 implements TrackInfoCallback {
  Audio589603$17(Audio589603 activity, AudioItem item) {
	  this.activity = activity;
	  this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo info) {
	this.activity.removeDialog(3);
    Audio589603.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    
    Audio589603.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio589603.bindTrackInfo(this.activity);
    this.activity.showDialog(2);
  }
  
  final Audio589603 activity;
  final AudioItem item;
}
