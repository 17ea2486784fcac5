// AudioCacheUpdater: records a finished download in a cache file that is not the current one.
package com.SylaTia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache kept under
 * AUDIO_CACHE_FILENAME, in memory when AudioCacheService holds that cache and in its index file,
 * and answers with SAVED. A cache that is neither held nor on disk any more was merged into
 * another one, so there is nothing to record: CANCELLED. A file that cannot be read or written
 * gives ERROR. The answer carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.SylaTia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.SylaTia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.SylaTia.extra.KEY");
        String path = intent.getStringExtra("com.SylaTia.extra.PATH");
        String result = "CANCELLED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (cache == null && file.exists()) {
                cache = AudioCacheLoader.read(file);
            }
            if (cache != null) {
                cache.setFilename(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cache);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.SylaTia.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
