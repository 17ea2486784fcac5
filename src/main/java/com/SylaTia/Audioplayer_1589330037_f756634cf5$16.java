/*
 * Download listener tied to one AudioItem of an Audioplayer_1589330037_f756634cf5 instance. It
 * hands a finished result, together with that item, to access$3300.
 */
package com.SylaTia;

final class Audioplayer_1589330037_f756634cf5$16 implements
        Downloader.DownloadListener {
    final Audioplayer_1589330037_f756634cf5 this$0;
    final AudioItem item;

    Audioplayer_1589330037_f756634cf5$16(
            Audioplayer_1589330037_f756634cf5 audioplayer_1589330037_f756634cf5,
            AudioItem audioitem) {
        this$0 = audioplayer_1589330037_f756634cf5;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult) {
        Audioplayer_1589330037_f756634cf5.access$3300(this$0, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i) {
        // Only status codes -3 and -1 store their message in downloadError. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.downloadError = s;
        }
    }
}
