/*
 * Track info callback for one item: closes dialog 3 and resets the outer object's track info. It
 * fills the title and description from the item and the artist, album and year from the result,
 * then refreshes the message and shows dialog 2.
 */
package com.SylaTia;

final class Audio590219$17 implements TrackInfoCallback
{
   Audio590219$17( Audio590219 audio, AudioItem item )
   {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo( TrackInfo result )
   {
      outer.removeDialog( 3 );
      outer.reinitaliseTrackInfo();
      outer.trackInfoTitle = item.title;
      // A null result leaves artist, album and year as empty strings rather than null.
      if ( result != null ) {
         outer.trackInfoArtist = result.artist;
         outer.trackInfoAlbum = result.album;
         outer.trackInfoYear = result.year;
      } else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.initialiseTrackInfoUIAfterThreadIdle();
      outer.showingTrackInfo = true;
      outer.updateTrackInfoMessage();
      outer.showDialog( 2 );
   }
   final Audio590219 outer;
   final AudioItem item;
}
