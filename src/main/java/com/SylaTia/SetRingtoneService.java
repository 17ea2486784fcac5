package com.SylaTia;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (being written).
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
