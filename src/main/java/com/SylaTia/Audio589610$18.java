/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with every
 * other track-info field set to an empty string.
 */
package com.SylaTia;

final class Audio589610$18 implements Runnable {

   final AudioItem val$item;
   final Audio589610 this$0;


   Audio589610$18(Audio589610 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      // The view is refreshed right after clearing and before the new values are set; unlike the
      // TrackInfoCallback path, it is not refreshed again afterwards.
      this.this$0.refreshTrackInfoView();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.prepareTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
