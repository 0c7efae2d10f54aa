/*
 * AudioCacheMap.setStatus calls it only when an entry's status changes.
 */
package com.fensalia.songs.ikhits;

public interface CacheStatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
