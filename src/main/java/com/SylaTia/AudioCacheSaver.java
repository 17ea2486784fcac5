// AudioCacheSaver: writes a download cache's index file for AudioCacheService.
package com.SylaTia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under the FILENAME extra (putCache) to the
 * private file of that name, and answers with SAVED, or CANCELLED when no map is registered
 * under the name any more (its entries went into another file), or ERROR. The service starts it
 * as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_notification, notification(this));
        String filename = intent.getStringExtra("com.SylaTia.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.SylaTia.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SylaTia.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to a temporary file first and then puts it in place, so a reader never finds
     * half an index. One index file is written at a time.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        synchronized (AudioCacheSaver.class) {
            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(cache.toJson().toString().getBytes("UTF-8"));
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("cannot replace " + file);
            }
        }
    }

    /** The quiet notification of the cache's foreground work, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false).build();
    }
}
