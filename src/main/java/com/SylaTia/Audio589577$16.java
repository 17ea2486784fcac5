/*
 * Download listener tied to one Audio589577 and one AudioItem: a result is passed with the item to
 * the owner's showTrackInfo. Error code -3 or -1 stores the given string as the owner's
 * lastFailedUrl; other codes are ignored.
 */
package com.SylaTia;

final class Audio589577$16 implements MetadataTask.DownloadListener {
    final Audio589577 this$0;
    final AudioItem val$item;

    Audio589577$16(Audio589577 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void handleResult(DownloadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }
    
    @Override
    public final void onError(String lower, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.this$0.lastFailedUrl = lower;
        }
        return;
    }

}
