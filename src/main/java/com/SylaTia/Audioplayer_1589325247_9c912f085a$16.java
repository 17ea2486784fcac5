/*
 * Listener for a track-info download: on success it shows the info for the clicked item; on result
 * -3 or -1 it stores the id in the activity's selectedItem.
 */
package com.SylaTia;

   final class DownloadTrackInfo__2 implements DownloadTrackInfo.Listener {

      final Audioplayer_1589325247_9c912f085a activity;
      final AudioItem clickedItem;
      
      DownloadTrackInfo__2(Audioplayer_1589325247_9c912f085a activity, AudioItem audioItem) {
         this.activity = activity;
         clickedItem = audioItem;
      }

      @Override
      public final void doWhenDone(TrackInfo trackInfo) {
         activity.showTrackInfo(clickedItem, trackInfo);
      }
    
      @Override
      public final void doWhenDone(String id, int result) {
         // Any other result code is ignored.
         if ((result == -3) || (result == -1)) {
            activity.selectedItem = id;
         }
      }
   }
