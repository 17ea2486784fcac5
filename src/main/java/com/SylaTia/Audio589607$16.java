/*
 * Forwards a metadata download result for the captured item to owner.showTrackInfo, and keeps the
 * message in owner.lastBadHtml when the status is -3 or -1.
 */
package com.SylaTia;

final class Audio589607$16 implements MetadataTask.DownloadListener {
    final Audio589607 owner;
    final AudioItem item;

    Audio589607$16(final Audio589607 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    //MetadataTask.DownloadListener
    @Override
    public final void onStatus(final String message,
        final int status) {
        // Any other status is ignored.
        if (status == -3
            || status == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
