/*
 * Gives NetworkUtils the application context once the application is created.
 */
package com.fensalia.songs.ikhits;

import android.app.Application;

public class SongsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.setContext(this);
    }
}
