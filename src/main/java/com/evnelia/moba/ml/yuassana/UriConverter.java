package com.evnelia.moba.ml.yuassana;

import android.net.Uri;

/**
 * Gives the form of a link that is handed on to another app. The pages' links need no rewriting,
 * so each link is handed on as written, whatever the kind number its caller passes.
 */
public final class UriConverter {

    private UriConverter() {
    }

    /**
     * The kind is never read, so every kind of link comes back as the same Uri it was given.
     */
    public static Uri convert(Uri uri, int kind) {
        return uri;
    }

    /** The URL opened in the external browser. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
