/*
 * Forwards a finished download for the captured AudioItem to Audio589615.access$3300, and keeps
 * the HTML text in outer.lastBadHtml only when the code is -3 or -1.
 */
package com.SylaTia;

final class Audio589615$16 implements Downloader.DownloadListener {

    final Audio589615 outer;
    final AudioItem item;

    Audio589615$16(Audio589615 audio589615, AudioItem audioitem) {
        outer = audio589615;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio589615.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onHtmlResult(String s, int j) {
        if (j == -3 || j == -1) {
            outer.lastBadHtml = s;
        }
    }
}
