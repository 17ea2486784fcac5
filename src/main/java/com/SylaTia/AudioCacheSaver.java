package com.SylaTia;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (being written).
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
