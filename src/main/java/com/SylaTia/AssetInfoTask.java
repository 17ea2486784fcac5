package com.SylaTia;

/**
 * SKELETON (being written).
 */
public class AssetInfoTask extends TrackInfoTask {
    public AssetInfoTask(StreamInfoTask.Listener listener) { super(listener); }

    @Override
    protected DownloadResult doInBackground(Object... params) { return DownloadResult.empty(); }
}
