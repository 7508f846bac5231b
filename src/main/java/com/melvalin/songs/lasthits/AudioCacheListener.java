package com.melvalin.songs.lasthits;

/**
 * Implemented by the parts that follow the audio cache.
 */
public interface AudioCacheListener {
    /**
     * Called after an entry's status has changed, outside the map's lock, on the thread that
     * changed it.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
