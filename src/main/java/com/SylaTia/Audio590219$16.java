/*
 * Listener for one item's metadata download: a result is passed, together with that item, to the
 * outer object's processDownloadResult.
 */
package com.SylaTia;

final class Audio590219$16 implements MetadataTask.DownloadListener
{
   Audio590219$16( Audio590219 audio, AudioItem item )
   {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata( DownloadResult metadata )
   {
      outer.processDownloadResult( item, metadata );
   }

   @Override
   public final void onError( String htmlResult, int errorCode )
   {
      // The error HTML is kept in lastBadHtml only for codes -3 and -1; any other error code has
      // no effect.
      if ( errorCode == -3 || errorCode == -1 ) {
         outer.lastBadHtml = htmlResult;
      }
   }
   final Audio590219 outer;
   final AudioItem item;
}
