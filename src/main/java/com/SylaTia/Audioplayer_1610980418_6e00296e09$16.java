/*
 * Download listener bound to one activity and audio item. A successful result is passed with the
 * item to access$3300, and an error message is stored for codes -3 and -1 only.
 */
package com.SylaTia;

final class Audioplayer_1610980418_6e00296e09$16 implements MetadataTask.DownloadListener {
    final Audioplayer_1610980418_6e00296e09 audioplayer;
    final AudioItem item;

    Audioplayer_1610980418_6e00296e09$16(final Audioplayer_1610980418_6e00296e09 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        Audioplayer_1610980418_6e00296e09.access$3300(this.audioplayer, this.item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Any other code leaves downloadError unchanged.
        if (code == -3 || code == -1) {
            this.audioplayer.downloadError = message;
        }
    }
}
