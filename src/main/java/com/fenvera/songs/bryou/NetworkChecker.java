/*
 * A static helper over ConnectivityManager; init must run before the checks, because without a
 * context every check answers false.
 */
package com.fenvera.songs.bryou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the network can be used. Its callers have no context at hand, so it keeps the
 * application context that the app's components hand it when they are created.
 */
final class NetworkChecker {
    /**
     * Holds the application context rather than the component, so the static field keeps no
     * activity alive. It is volatile so that a value set on one thread is seen on others.
     */
    private static volatile Context context;

    private NetworkChecker() {
    }

    static void init(Context anyContext) {
        context = anyContext.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isAvailable() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads start on their own only on a network that is not metered.
     */
    static boolean canAutoDownload() {
        // getManager cannot be null here, because isAvailable returns true only when a manager
        // exists.
        return isAvailable() && !getManager().isActiveNetworkMetered();
    }
}
