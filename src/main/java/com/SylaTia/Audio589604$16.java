/*
 * Download listener that shows the track-info dialog for the captured item on success, and keeps
 * the failure HTML only for codes -3 and -1.
 */
package com.SylaTia;

final class Audio589604$16 implements MetadataTask.DownloadListener {
    final Audio589604 this$0;
    final AudioItem val$item;

    Audio589604$16(Audio589604 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this.this$0.showTrackInfoDialog(this.val$item, result);
    }

    @Override
    public final void onFailure(String html, int code) {
        if ((code == -3) || (code == -1)) {
            this.this$0.lastBadHtml = html;
        }
    }
}
