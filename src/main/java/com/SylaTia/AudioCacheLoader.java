// AudioCacheLoader: reads a download cache's index file for AudioCacheService.
package com.SylaTia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the private index file named by the FILENAME extra and registers its map with
 * AudioCacheService under that name (putCache), then answers with LOADED; FILE_NOT_FOUND when
 * there is no such file, ERROR when it cannot be read. Entries registered under the name while
 * the file was read are newer and are kept. The answer carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.SylaTia.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file != null && file.exists()) {
            try {
                AudioCacheMap map = read(file);
                map.mergeFrom(AudioCacheService.getCache(filename));
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.SylaTia.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SylaTia.extra.FILENAME", filename);
        broadcast.putExtra("com.SylaTia.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.SylaTia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map of an index file that AudioCacheSaver wrote; an unknown state name is an IllegalArgumentException. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), AudioCacheService.cacheSize());
    }
}
