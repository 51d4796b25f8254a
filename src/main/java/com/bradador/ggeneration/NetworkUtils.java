/*
 * Static checks for connectivity and for a usable cache directory, reading the system connectivity
 * service through a context stored by init.
 */
package com.bradador.ggeneration;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the cache may download and keep files. AudioCacheService.onCreate hands it the context.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {}

    static void init(Context ctx) {
        // The application context is kept, not the one passed, so the static field keeps no
        // activity or service alive.
        context = ctx.getApplicationContext();
    }

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // Cached files count only while the download directory can be used.
    public static boolean isCacheAllowed() {
        File dir = new File(AudioCacheMap.cacheDir);
        // mkdirs runs only when the directory is missing; the result is false when the path cannot
        // be made a directory.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
