/*
 * Download callback bound to one activity and track: a result goes to showTrackInfoAsync, and for
 * status -3 or -1 the page text is kept on the activity.
 */
package com.SylaTia;

final class Audio589549$16 implements Downloader.DownloadListener {
  final Audio589549 activity;
  final AudioItem item;

  Audio589549$16(Audio589549 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    this.activity.showTrackInfoAsync(this.item, result);
  }

  @Override
  public final void onStatus(String html, int status) {
    if ((status == -3) || (status == -1)) {
      this.activity.lastFetchedHtml = html;
    }
  }
}
