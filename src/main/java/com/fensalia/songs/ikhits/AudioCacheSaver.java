/*
 * Writes the cache registered under FILENAME to the file of that name on a foreground worker,
 * answering SAVED or ERROR.
 */
package com.fensalia.songs.ikhits;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file.
 */
public class AudioCacheSaver extends CacheWorkerService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        try {
            // A missing cache goes through the same ERROR path as a failed write.
            if (cache == null) {
                throw new IOException("No cache registered as " + filename);
            }
            cache.save(this, filename);
            broadcast("SAVED", request);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            broadcast("ERROR", request);
        }
    }
}
