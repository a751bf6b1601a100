package com.evnelia.moba.ml.yuassana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The gates of the audio cache: whether cached files can be read and whether downloads may start.
 * The callers pass no context, so the base activity hands in the application context first.
 */
public final class NetworkUtils {

    /**
     * Hold the application context here: a static field holding an activity would keep it alive
     * after it is destroyed.
     */
    private static Context appContext;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        appContext = context;
    }

    /**
     * The context init stored, or null before init.
     */
    static Context getContext() {
        return appContext;
    }

    /**
     * Whether cached files are readable: always when the cache is in internal storage (there is no
     * external cache directory), else when the external storage is mounted, read-only or not.
     */
    public static boolean isCacheAllowed() {
        // Before init there is no context, and the external storage state decides alone.
        if (appContext != null && appContext.getExternalCacheDir() == null) {
            return true;
        }
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Whether downloads may start: there is a connected network. False before init.
     */
    public static boolean isDownloadAllowed() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity manager is treated as no network.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
