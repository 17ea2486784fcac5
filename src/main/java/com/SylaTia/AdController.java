// AdController: what AudioCacheService is to the screens that hold it, with its StatusListener.
package com.SylaTia;

/**
 * Implemented by AudioCacheService. A StatusListener hears of each change of an item's cache
 * state, with the item's uri.
 */
public interface AdController {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState cacheState);
    }
}
