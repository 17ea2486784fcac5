package com.SylaTia;

/**
 * Receives the results of a metadata download.
 *
 */
final class Audio590194$16
        implements MetadataTask.DownloadListener
{
    final Audio590194 activity;
    final AudioItem val$item;

    Audio590194$16(Audio590194 audio590194, AudioItem audioitem)
    {
        activity = audio590194;
        val$item = audioitem;
    }
    
    /**
     * Called when new metadata is received.
     *
     * @param streamMetadata Metadata for the current track.
     */
    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // Display is delegated to the activity, passing the item captured when this listener was
        // made.
        Audio590194.showTrackInfo(activity, val$item, streamMetadata);
    }

    @Override
    public final void onError(String html, int errorType)
    {
        // Only error types -3 and -1 keep the html; all other errors are ignored.
        if (errorType == -3 ||
            errorType == -1) {
            activity.lastBadHtml = html;
        }
    }
}
