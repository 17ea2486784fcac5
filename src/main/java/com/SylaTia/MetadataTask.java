package com.SylaTia;

/**
 * SKELETON (being written).
 */
public class MetadataTask extends TrackInfoTask {
    public MetadataTask(StreamInfoTask.Listener listener) { super(listener); }

    @Override
    protected DownloadResult doInBackground(Object... params) { return DownloadResult.empty(); }
}
