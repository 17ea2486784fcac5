/*
 * Listener for one item's metadata download: it passes results to the activity and keeps the
 * message of errors coded -3 or -1 in lastBadHtml.
 */
package com.SylaTia;

final class Audio589603$16 implements MetadataTask.DownloadListener {
  
  Audio589603$16(Audio589603 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result) {
	  Audio589603.access$3300(this.activity, this.item, result); }
  
  @Override
  public final void onErrorMessage(String message, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1)) {
      this.activity.lastBadHtml = message;
    }
  }
  
  final Audio589603 activity;
  final AudioItem item;
}
