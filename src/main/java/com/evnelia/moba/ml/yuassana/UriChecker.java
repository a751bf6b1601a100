package com.evnelia.moba.ml.yuassana;

import android.net.Uri;

/**
 * Sorts the links a web page follows: app links, local asset pages, and the text shown for a link
 * that failed to open.
 */
public final class UriChecker {

    private UriChecker() {
    }

    /** An app link uses the app's own scheme, the first one the pages cannot load themselves. */
    public static boolean isAppLink(Uri uri) {
        // Only the scheme is compared, and the comparison is case-sensitive.
        return "andromo".equals(uri.getScheme());
    }

    /** A page shipped in the assets; it stays in the WebView even in external-browser mode. */
    public static boolean isLocal(Uri uri) {
        String path = uri.getPath();
        // Opaque URIs such as mailto have a null path, so path is checked before startsWith.
        return "file".equals(uri.getScheme()) && path != null && path.startsWith("/android_asset/");
    }

    /** The dialer's form of a tel link: the number alone behind the tel scheme. */
    public static Uri toDialUri(Uri uri) {
        // getSchemeSpecificPart is decoded and drops any fragment, so the new link holds only that
        // part.
        return Uri.parse("tel:" + uri.getSchemeSpecificPart());
    }

    public static String toDisplayString(Uri uri) {
        return uri.toString();
    }

    public static String formatDisplayString(String text) {
        return text;
    }
}
