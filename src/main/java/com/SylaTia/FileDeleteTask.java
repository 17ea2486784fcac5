package com.SylaTia;

import android.os.AsyncTask;

/**
 * SKELETON (being written): deletes files off the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
