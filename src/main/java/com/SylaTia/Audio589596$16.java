/*
 * Passes one AudioItem's download outcome back to the captured Audio589596, where showTrackInfo
 * shows the result.
 */
package com.SylaTia;

final class Audio589596$16 implements Downloader.DownloadListener
{
    final /* synthetic */ Audio589596 f$0;
    final /* synthetic */ AudioItem f$1;

    Audio589596$16(Audio589596 audio589596, AudioItem audioItem) {
        this.f$0 = audio589596;
        this.f$1 = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.f$0.showTrackInfo(this.f$1, downloadResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the error string in lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1) {
            this.f$0.lastBadHtml = str;
        }
    }
}
