package com.evnelia.moba.ml.yuassana;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad stand-in: ads are an outside service that is not part of this app. This shows no ad; it
 * leaves the ad container empty and hidden so that the screens' code runs as it would with ads.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdSlot slot) {
        loadAd(activity, container);
    }

    public static void refresh() {
    }
}
