package com.SylaTia;

import android.os.AsyncTask;

/**
 * SKELETON (being written): base of the track-info lookups.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, DownloadResult> {
    protected final StreamInfoTask.Listener listener;

    protected TrackInfoTask(StreamInfoTask.Listener listener) { this.listener = listener; }
}
