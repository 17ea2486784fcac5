// MetadataTask: asks a live stream's server for its status (on the air, listeners, bitrate, song).
package com.SylaTia;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with the stream's uri. Reads the server's status page, /7.html on the stream's host: a
 * line of comma-separated values "currentListeners,status,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle", possibly wrapped in HTML tags. A server that cannot be
 * reached or a page of another form gives {@link DownloadResult#empty()}. Reads no tags, so the
 * item handed on is null.
 */
public class MetadataTask extends StreamInfoTask {
    private static final String TAG = "MetadataTask";
    private static final int TIMEOUT_MS = 15000;

    public MetadataTask(StreamInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(Object... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL((String) params[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Such servers answer a browser with the status page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return DownloadResult.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(readAll(in));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to get the status of " + params[0], e);
            return DownloadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    private static DownloadResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return DownloadResult.empty();
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return DownloadResult.empty();
        }
        result.currentSong = (fields.length == 7) ? unescape(fields[6].trim()) : "";
        return result;
    }

    /** The page escapes the song title as HTML text. */
    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
