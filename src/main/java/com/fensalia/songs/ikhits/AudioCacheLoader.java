/*
 * On a background worker, loads the named cache file into a new map of default capacity, registers
 * the map under that name only when the whole file has been read, and answers LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.fensalia.songs.ikhits;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers what it holds with AudioCacheService.
 */
public class AudioCacheLoader extends CacheWorkerService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        // No delete callback is given, so entries evicted while loading are not reported.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            cache.load(this, filename);
            AudioCacheService.registerCache(filename, cache);
            broadcast("LOADED", request);
        } catch (FileNotFoundException notFound) {
            broadcast("FILE_NOT_FOUND", request);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            broadcast("ERROR", request);
        }
    }
}
