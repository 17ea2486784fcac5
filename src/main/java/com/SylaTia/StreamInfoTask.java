package com.SylaTia;

/**
 * SKELETON (being written).
 */
public class StreamInfoTask extends TrackInfoTask {
    public interface Listener {
        void onStreamInfo(StreamInfoTask task, AudioItem item, DownloadResult result);
    }

    public StreamInfoTask(Listener listener) { super(listener); }

    @Override
    protected DownloadResult doInBackground(Object... params) { return DownloadResult.empty(); }
}
