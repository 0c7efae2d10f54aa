package com.fensalia.songs.ikhits;

/**
 * One entry of an AudioCacheMap: the cached file's name, its size, its download status and
 * whether its file is in the cache.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    int size;
    Status status = Status.READY;
    boolean cached;

    /**
     * What the cache answers for an entry it does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = this.fileName;
        item.size = this.size;
        item.status = this.status;
        item.cached = this.cached;
        return item;
    }
}
