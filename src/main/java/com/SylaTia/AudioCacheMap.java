package com.SylaTia;

/**
 * SKELETON (being written): per-uri download state.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AdController.StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    public void mergeFrom(AudioCacheMap other) { }
    public void setPosition(String uri, int position) { }
    public void setPosition(String uri, int position, CacheItem.CacheState cacheState) { }
    public void setState(String uri, CacheItem.CacheState cacheState) { }
    public CacheItem.CacheState getState(String uri) { return CacheItem.CacheState.NONE; }
    public void setDownloaded(String uri, boolean downloaded) { }
    public boolean isDownloaded(String uri) { return false; }
    public String getPath(String uri) { return ""; }
    public String getDirectory() { return ""; }
    public String generateFilename(String uri) { return ""; }
    public void setFilename(String uri, String filename) { }
    public String getFilename(String uri) { return ""; }
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public boolean contains(String uri) { return false; }
}
