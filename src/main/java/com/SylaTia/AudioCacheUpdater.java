package com.SylaTia;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (being written).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
