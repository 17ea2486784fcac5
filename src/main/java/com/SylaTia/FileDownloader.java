package com.SylaTia;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (being written).
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
