/*
 * Answers whether a network is connected, through the static applicationContext, which must be set
 * before any call.
 */
package com.miletia.pianosound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context: AudioCacheService hands it the application
 * context when it is created.
 */
public final class NetworkUtils {

    /**
     * While it is null, isNetworkAvailable throws NullPointerException.
     */
    static Context applicationContext;

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is false, not an error.
        return networkInfo != null && networkInfo.isConnected();
    }
}
