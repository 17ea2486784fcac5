package com.SylaTia;

/**
 * SKELETON (being written): what AudioCacheService offers its listener.
 */
public interface AdController {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState cacheState);
    }
}
