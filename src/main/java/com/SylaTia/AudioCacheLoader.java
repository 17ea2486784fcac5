package com.SylaTia;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (being written).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
