package com.fensalia.songs.ikhits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network is connected, through the application context that SongsApplication
 * hands it at start.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
