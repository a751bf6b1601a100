package com.evnelia.moba.ml.yuassana;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a file path, a file:// URI or an http(s) URL.
 * The callback gets null when the tags cannot be read, and is never called after cancel().
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote URLs use the form of setDataSource that takes headers; the empty map adds
                // none.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file://")) {
                retriever.setDataSource(uri.substring("file://".length()));
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure of setDataSource or of reading the tags gives a null result
            // instead of crashing the task.
            return null;
        } finally {
            try {
                // release() runs on failure too, so the retriever's native resources are freed on
                // every path.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
