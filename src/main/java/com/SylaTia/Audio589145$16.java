/*
 * Receives the outcome of a metadata download for one item: a result goes to the activity's
 * showTrackInfo for that item, and an error with code -3 or -1 stores its HTML on the activity.
 */
package com.SylaTia;

final class Audio589145$16
  implements MetadataTask.DownloadListener
{
  final Audio589145 this$0;
  final AudioItem val$item;

  Audio589145$16(Audio589145 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Errors with any other code are dropped, so lastBadHtml keeps its earlier value.
    if ((code != -3) && (code != -1))
      return;
    this.this$0.lastBadHtml = html;
  }
}
