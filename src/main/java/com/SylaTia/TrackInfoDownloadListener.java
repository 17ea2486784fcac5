/*
 * Passes a finished metadata download to the owner's showTrackInfo for the item.
 */
package com.SylaTia;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {
  private final Audio590197 owner;
  private final AudioItem item;

  TrackInfoDownloadListener(Audio590197 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int error) {
    // Only errors -3 and -1 keep the HTML on the owner. Other errors are dropped.
    if (error == -3 || error == -1) {
      this.owner.lastHtml = html;
    }
  }
}
