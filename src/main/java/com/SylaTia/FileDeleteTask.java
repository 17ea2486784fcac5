// FileDeleteTask: deletes files off the main thread.
package com.SylaTia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the callback, on the main
 * thread, whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
