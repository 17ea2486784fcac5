/*
 * Passes a finished download, with the captured item, to the activity's showTrackInfo, and keeps
 * the content of status reports with code -3 or -1 in lastBadHtml.
 */
package com.SylaTia;

final class Audio589610$16 implements MetadataTask.DownloadListener {

   final AudioItem val$item;
   final Audio589610 this$0;


   Audio589610$16(Audio589610 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onDownloaded(DownloadResult result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onDownloadStatus(String content, int code) {
      // Status content with any other code is dropped.
      if(code == -3 || code == -1)
         this.this$0.lastBadHtml = content;

   }
}
