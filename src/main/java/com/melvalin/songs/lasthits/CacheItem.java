package com.melvalin.songs.lasthits;

/**
 * The cached state of one song, kept in an AudioCacheMap under the song's uri.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Shared by every caller of empty(), so changing its fields changes them for all those
     * callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the downloaded file is pinned in the cache (available for playing offline). */
    public boolean available;
    public Status status = Status.NONE;
    /** Absolute path of the downloaded file, or null. */
    public String filePath;
    /** Saved play position. */
    public int progress;

    /** The shared item returned for songs the map doesn't hold. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Copies field by field; changing the copy's fields leaves this item unchanged.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.available = available;
        item.status = status;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
