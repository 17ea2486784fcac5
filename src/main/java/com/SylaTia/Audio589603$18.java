/*
 * Runnable that shows the track info dialog for an item without looked-up details: after clearing
 * and binding, it sets only the item's title and description and blanks the rest. It then
 * refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.SylaTia;

final class Audio589603$18 implements Runnable
{
  
  Audio589603$18(Audio589603 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
	  this.activity.removeDialog(3);
	  Audio589603.resetTrackInfo(this.activity);
	  Audio589603.bindTrackInfo(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio589603.updateTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
  }
  
  final Audio589603 activity; final AudioItem item;
}
