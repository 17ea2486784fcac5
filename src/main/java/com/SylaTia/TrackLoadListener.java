/*
 * Download listener tied to one AudioItem: it passes the finished result to the activity together
 * with that item and records the path reported with some status codes.
 */
package com.SylaTia;

final class TrackLoadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1610880519_b48cbf5602 outer;

    TrackLoadListener(Audioplayer_1610880519_b48cbf5602 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult result) {
        outer.onTrackDownloadFinished(item, result);
    }

    @Override
    public final void onDownloadStatus(String path, int result) {
        // Only codes -3 and -1 store the path; any other code leaves downloadedTrackPath
        // unchanged.
        if ((result == -3) || (result == -1)) {
            outer.downloadedTrackPath = path;
        }
    }
}
