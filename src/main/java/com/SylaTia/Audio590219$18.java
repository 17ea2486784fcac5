/*
 * Runnable that shows track info for one item with only its title and description, closing dialog
 * 3 and opening dialog 2.
 */
package com.SylaTia;

final class Audio590219$18 implements Runnable
{
   Audio590219$18( Audio590219 audio, AudioItem item )
   {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      outer.removeDialog( 3 );
      outer.reinitaliseTrackInfo();
      // Unlike the track info callback, this refreshes the message before the fields below are
      // set.
      outer.updateTrackInfoMessage();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.initialiseTrackInfoUIAfterThreadIdle();
      outer.showingTrackInfo = true;
      outer.showDialog( 2 );
   }
   final Audio590219 outer;
   final AudioItem item;
}
