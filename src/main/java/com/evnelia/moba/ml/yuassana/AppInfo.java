package com.evnelia.moba.ml.yuassana;

import android.content.Context;

/**
 * The app's identity: its accent color and its name, the share text's fallback.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The theme's accent color, or 0.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
    }

    /**
     * The application's label.
     */
    public static String getAppName(Context context, int key) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
