/*
 * Fills the activity's song-info fields from downloaded track details, then shows dialog 2 after
 * closing dialog 3 and stopping the media info service.
 */
package com.SylaTia;

   final class DownloadTrackInfo__3 implements TrackDetailsListener {

      final Audioplayer_1589325247_9c912f085a activity;
      final AudioItem clickedItem;
      
      DownloadTrackInfo__3(Audioplayer_1589325247_9c912f085a activity, AudioItem audioItem) {
         this.activity = activity;
         clickedItem = audioItem;
      }

      @Override
      public final void doWhenDone(TrackDetails trackDetails) {
         activity.removeDialog(3);
         activity.stopMediaInfoService();
         activity.fileTitle = clickedItem.title;
         // Without details, artist and playlist fields become empty strings instead of keeping
         // values from an earlier track.
         if (trackDetails != null) {
            activity.fileArtist = trackDetails.artist;
            activity.playlistTitle = trackDetails.playlistTitle;
            activity.playlistURL = trackDetails.playlistURL;
         } else {
            activity.fileArtist = "";
            activity.playlistTitle = "";
            activity.playlistURL = "";
         }
         // Assigned before displayPlaylistLink and refreshSongInfo so both see the new values.
         activity.albumArtist = "";
         activity.readmeURL = clickedItem.readmeURL;
         activity.displayPlaylistLink();
         activity.displayInitialSongInfo = true;
         activity.refreshSongInfo();
         activity.showDialog(2);
      };
   }
