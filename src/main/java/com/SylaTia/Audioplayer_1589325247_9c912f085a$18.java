/*
 * Fills song info from the clicked item alone, setting its title and readme link and blanking
 * artist, playlist and album fields, then shows dialog 2 after closing dialog 3.
 */
package com.SylaTia;

   final class SetArtistAlbumValues__1 implements Runnable {

      final Audioplayer_1589325247_9c912f085a activity;
      final AudioItem clickedItem;

      SetArtistAlbumValues__1(Audioplayer_1589325247_9c912f085a activity, AudioItem item) {
         this.activity = activity;
         clickedItem = item;
      }

      @Override
      public final void run() {
         activity.removeDialog(3);
         activity.stopMediaInfoService();
         // Runs before the fields below are assigned, unlike the track-details path, which
         // refreshes after assigning them.
         activity.refreshSongInfo();
         activity.fileTitle = clickedItem.title;
         activity.fileArtist = "";
         activity.playlistTitle = "";
         activity.playlistURL = "";
         activity.albumArtist = "";
         activity.readmeURL = clickedItem.readmeURL;
         activity.displayPlaylistLink();
         activity.displayInitialSongInfo = true;
         activity.showDialog(2);
      };
   }
