// TrackInfoTask: base of the track-info lookups that the playlist screens start.
package com.SylaTia;

import android.os.AsyncTask;

/**
 * Runs one lookup off the main thread and hands what it found to its listener on the main
 * thread: the track as read from the file (its tags; null when none were read) and the stream's
 * status ({@link DownloadResult#empty()} when there is none). A cancelled task hands on nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, DownloadResult> {
    protected final StreamInfoTask.Listener listener;

    /** The track as the lookup read it, set by doInBackground. */
    protected volatile AudioItem item;

    protected TrackInfoTask(StreamInfoTask.Listener listener) {
        this.listener = listener;
    }
}
