package com.fensalia.songs.ikhits;

import android.app.PendingIntent;

/**
 * What the app asks of the bound audio cache service.
 */
public interface AudioCacheCallback {
    boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean isInCache(String fromUrl);

    String getItemPath(String fromUrl);
}
