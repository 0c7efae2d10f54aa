/*
 * Marks KEY as downloaded in the named cache, loading that cache from its file when none is
 * registered under the name, and then saves the whole map back to the file.
 */
package com.fensalia.songs.ikhits;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records the download of KEY into PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one, and saves that file.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        try {
            if (cache == null) {
                // A map loaded here is used for this one update and is not registered.
                cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                cache.load(this, filename);
            }
            // Only the file name is stored; the map builds full paths from its own directory.
            cache.setFileName(key, new File(request.getStringExtra(EXTRA + "PATH")).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
            broadcast("SAVED", request);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            broadcast("ERROR", request);
        }
    }
}
