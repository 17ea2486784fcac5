/*
 * Download listener for one AudioItem: finished results go, with that item, to access$3300 on the
 * outer Audio589550, and some statuses keep the reported HTML.
 */
package com.SylaTia;

final class Audio589550$16 implements MetadataTask.DownloadListener {
    final /* synthetic */ Audio589550 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio589550$16(final Audio589550 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult downloadResult) {
        Audio589550.access$3300(this.this$0, this.val$item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(final String lastBadHtml, final int code) {
        // Codes -3 and -1 store the text; any other code leaves lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
