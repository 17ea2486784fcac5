/*
 * Handles a metadata download for one AudioItem: a result is passed with that item to the
 * Audio589547's showTrackInfo, and an error stores its HTML in lastBadHtml.
 */
package com.SylaTia;

final class Audio589547$16 implements MetadataTask.DownloadListener {
    final Audio589547 this$0;
    final AudioItem val$item;

    Audio589547$16(Audio589547 audio589547, AudioItem item) {
        this.this$0 = audio589547;
        this.val$item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Only codes -3 and -1 keep the HTML; any other error code has no effect.
        if (error == -3 || error == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
