// FileDownloader: downloads a file over HTTP for AudioCacheService.
package com.SylaTia;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, asking for ACCEPT_HEADER and refusing a reply whose type is one
 * of UNACCEPTABLE_MIME_TYPES or whose status is not 2xx. It reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES of TOTAL_BYTES, at most twice a second), then DOWNLOADED, CANCELLED or ERROR
 * (with ERROR_MESSAGE); every report carries the request's extras. The file is written under a
 * ".part" name and renamed when complete, so a file at TO_PATH is always whole; unless OVERWRITE
 * is set, one that is already there counts as downloaded.
 * <p>
 * CANCEL (FROM_URI, TIMESTAMP) cancels the downloads of that uri requested up to TIMESTAMP. It is
 * taken in onStartCommand, on the main thread, so it reaches a download that is running on the
 * worker thread as well as one still queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.SylaTia.FileDownloader.action.CANCEL";

    /** The time of the latest cancel of each uri. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.SylaTia.extra.FROM_URI");
            if (uri != null) {
                cancels.put(uri, intent.getLongExtra("com.SylaTia.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was taken in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.SylaTia.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.SylaTia.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.SylaTia.extra.TIMESTAMP", 0L);
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            return;
        }
        if (isCancelled(uri, timestamp)) {
            report("CANCELLED", intent);
            return;
        }
        File target = new File(toPath);
        if (!intent.getBooleanExtra("com.SylaTia.extra.OVERWRITE", false) && target.exists()) {
            report("DOWNLOADED", intent);
            return;
        }
        report("DOWNLOADING", intent);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.SylaTia.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                error(intent, uri, "HTTP " + status);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.SylaTia.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, uri, type);
                return;
            }
            long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (SystemClock.uptimeMillis() - reported >= 500) {
                        reported = SystemClock.uptimeMillis();
                        report("PROGRESS", new Intent(intent).putExtra("com.SylaTia.extra.PROGRESS_BYTES", done)
                                .putExtra("com.SylaTia.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(uri, timestamp)) {
                part.delete();
                report("CANCELLED", intent);
            } else if (part.renameTo(target)) {
                report("DOWNLOADED", intent);
            } else {
                part.delete();
                error(intent, uri, toPath);
            }
        } catch (IOException e) {
            part.delete();
            if (isCancelled(uri, timestamp)) {
                report("CANCELLED", intent);
            } else {
                error(intent, uri, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String uri, String reason) {
        report("ERROR", new Intent(request).putExtra("com.SylaTia.extra.ERROR_MESSAGE",
                getString(R.string.download_failed, AudioCacheService.fileName(uri), reason)));
    }

    private void report(String what, Intent request) {
        Intent broadcast = new Intent("com.SylaTia.FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
