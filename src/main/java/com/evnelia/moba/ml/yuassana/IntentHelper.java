package com.evnelia.moba.ml.yuassana;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Starts what a web page's link names: an app screen, another app for a URL, an sms intent. */
public final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Opens the screen an app link names as its host, e.g. andromo://Custompage606755/page2.html;
     * the path goes along as the page to show. Returns false when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        // The host is a class name under the app's package: Custompage606755 gives
        // <package>.Custompage606755.
        ComponentName screen = new ComponentName(activity, activity.getPackageName() + "." + uri.getHost());
        try {
            // The manifest is checked first, so a link to a missing screen returns false instead
            // of failing in startActivity.
            activity.getPackageManager().getActivityInfo(screen, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setComponent(screen);
        String page = uri.getPath();
        // A path of "" or a bare "/" names no page, so no extra is sent.
        if (page != null && page.length() > 1) {
            intent.putExtra("com.evnelia.moba.ml.yuassana.NAVIGATION_PAGE", page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** Throws ActivityNotFoundException when no app opens the URL. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** smsto links compose a message; sms links view the conversation. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
