// AudioCacheMap: the download cache's entries, one CacheItem per uri.
package com.SylaTia;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a CacheItem per uri, in order of use, up to a capacity: the least recently used entry is
 * dropped when the map grows beyond it, and a downloaded file of that entry is deleted, the
 * outcome going to the DeleteListener. Downloads are kept in one directory on external storage;
 * items name their file relative to it. Every change of an item's state or downloaded flag goes
 * to the StatusListener. The methods are synchronized, since the service, its sync task and the
 * saver use a map from different threads. AudioCacheSaver and AudioCacheLoader keep a map in an
 * index file as JSON.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AdController.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String uri, CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            boolean success = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(uri, file.getPath(), success);
            }
        }
    }

    /** The uri's item, added in state NONE if the map lacks it; null for an empty uri. */
    private CacheItem entry(String uri) {
        if (uri == null || uri.length() == 0) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }

    /**
     * Takes in the other map's entries, which are the newer ones: an entry of the other map
     * replaces this map's entry, except that an entry knowing of no file keeps this map's file
     * name and downloaded flag.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> newer = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine != null && !theirs.downloaded && theirs.fileName.length() == 0) {
                    theirs.downloaded = mine.downloaded;
                    theirs.fileName = mine.fileName;
                }
                items.put(entry.getKey(), theirs);
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    public synchronized void setPosition(String uri, int position) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.position = position;
        }
    }

    public synchronized void setPosition(String uri, int position, CacheItem.CacheState cacheState) {
        setPosition(uri, position);
        setState(uri, cacheState);
    }

    public synchronized void setState(String uri, CacheItem.CacheState cacheState) {
        CacheItem item = entry(uri);
        if (item != null && item.state != cacheState) {
            item.state = cacheState;
            statusChanged(uri, item);
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = entry(uri);
        if (item != null && item.downloaded != downloaded) {
            item.downloaded = downloaded;
            statusChanged(uri, item);
        }
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /** The full path of the uri's file, or "" while it has none. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /** The directory of all downloads: the device's public podcasts folder. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * The uri's last path segment, made safe for a file name, after the uri's hash in hex, so
     * that files of the same name from different places do not collide; e.g. "1c2f3a4b_tone.ogg".
     */
    public String generateFilename(String uri) {
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        String name = String.format("%08x", uri != null ? uri.hashCode() : 0);
        if (segment != null && segment.length() > 0) {
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return name;
    }

    public synchronized void setFilename(String uri, String filename) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.fileName = filename != null ? filename : "";
        }
    }

    public synchronized String getFilename(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** A copy of the uri's item, or CacheItem.empty() for a uri the map does not hold. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The entries as an index: {"items": [{"uri", "state", "downloaded", "fileName", "position"}...]}. */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("fileName", item.fileName).put("position", item.position));
        }
        return new JSONObject().put("items", array);
    }

    /** A map of the given capacity holding the entries of an index written by toJson, in their order. */
    static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.downloaded = object.optBoolean("downloaded");
            item.fileName = object.optString("fileName");
            item.position = object.optInt("position");
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }
}
