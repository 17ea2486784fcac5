/*
 * Download listener that passes the finished result, together with the item it was built for, to
 * the outer object's showTrackInfo. It also stores the HTML from a status callback with code -3 or
 * -1 in lastBadHtml.
 */
package com.SylaTia;

final class Audio589579$16 implements MetadataTask.DownloadListener {
    final Audio589579 outer;
    final AudioItem item;

    Audio589579$16(Audio589579 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String html, int code) {
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
