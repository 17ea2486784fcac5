/*
 * Listener bound to one AudioItem: it hands a finished download result to Audio589602.access$3300
 * and stores the URI of any download that reports status -3 or -1 in lastFailedUri.
 */
package com.SylaTia;

final class Audio589602$16 implements MetadataTask.DownloadListener {

    final Audio589602 this$0;
    final AudioItem val$a;

    Audio589602$16(Audio589602 audio589602, AudioItem audioitem) {
        this$0 = audio589602;
        val$a = audioitem;
    }

    @Override
    public void onDownloadFinished(DownloadResult downloadresult) {
        Audio589602.access$3300(this$0, val$a, downloadresult);
    }

    @Override
    public void onDownloadStatus(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastFailedUri = s;
        }
    }
}
