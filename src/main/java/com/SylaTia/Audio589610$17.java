/*
 * When track info arrives, closes dialog 3, copies the item's title and description plus the
 * artist, album and year from trackInfo into the activity's fields, then prepares, refreshes and
 * shows dialog 2.
 */
package com.SylaTia;

final class Audio589610$17 implements TrackInfoCallback {

   final AudioItem val$item;
   final Audio589610 this$0;


   Audio589610$17(Audio589610 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null trackInfo still opens the dialog, with title and description filled in but artist,
      // album and year set to empty strings.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast field is cleared in both cases.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.prepareTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.refreshTrackInfoView();
      this.this$0.showDialog(2);
   }
}
