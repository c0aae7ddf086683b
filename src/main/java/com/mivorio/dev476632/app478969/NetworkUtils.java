package com.mivorio.dev476632.app478969;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for callers that have no Context at hand. The app's components hand over
 * their context in onCreate; until then both checks answer false.
 */
public final class NetworkUtils {

    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isDownloadAllowed() {
        return isConnected();
    }
}
