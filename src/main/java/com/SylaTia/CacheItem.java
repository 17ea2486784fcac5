// CacheItem: what the download cache knows of one uri.
package com.SylaTia;

/**
 * The state of one uri in the download cache: where its download stands (state), whether its
 * file is on the device (downloaded), that file's name inside the cache directory (fileName) and
 * the play position kept for it. AudioCacheMap hands out copies, so a reader on another thread
 * sees one consistent item.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int position;

    /** A new item in state NONE, for a uri the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.position = position;
        return item;
    }
}
