// StreamInfoTask: reads the tags (title, artist, album, year) of a track at a url or path.
package com.SylaTia;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Executed with the track's uri. The tags come back as an AudioItem (null when the file could not
 * be read); a file has no stream status, so the result is always {@link DownloadResult#empty()}.
 */
public class StreamInfoTask extends TrackInfoTask {
    private static final String TAG = "StreamInfoTask";

    public interface Listener {
        void onStreamInfo(StreamInfoTask task, AudioItem item, DownloadResult result);
    }

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AudioItem.TrackType type = setDataSource(retriever, params[0]);
            String uri = (params[0] instanceof String) ? (String) params[0] : null;
            AudioItem tags = new AudioItem(uri, tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
            tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            tags.albumArtist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            tags.discNumber = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            tags.trackNumber = tag(retriever, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            if (tags.year.length() == 0) {
                // Vorbis and MP4 files give a date such as "2020" or "20200101T000000.000Z".
                String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
                tags.year = date.matches("\\d{4}.*") ? date.substring(0, 4) : "";
            }
            item = tags;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of " + params[0], e);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to release the retriever", e);
            }
        }
        return DownloadResult.empty();
    }

    /** Points the retriever at the track and tells what kind of track it is. */
    protected AudioItem.TrackType setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        String uri = (String) source;
        retriever.setDataSource(uri, new HashMap<String, String>());
        return uri.matches("(?i)https?://.*") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.FILE;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (listener != null) {
            listener.onStreamInfo(this, item, (result != null) ? result : DownloadResult.empty());
        }
    }
}
