package com.evnelia.moba.ml.yuassana;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads the status page of a live stream's server (the one-line "/7.html" page) and reads the
 * stream's status from it. The listener is called on the main thread, never after cancel().
 */
final class MetadataTask extends TrackInfoTask<String, TrackMetadata> {

    /** The server answered, but not with a readable status page. */
    private static final int ERROR_PAGE = -1;
    /** The page could not be reached (connection, timeout); worth trying again later. */
    private static final int ERROR_IO = -2;
    /** The stream URL cannot name a status page. */
    private static final int ERROR_URL = -3;

    /**
     * Used for both connecting and reading, so a lookup waits about 10 s at most for each step
     * before it ends with ERROR_IO.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Reading stops after this many chars, so a body that never ends, such as the audio itself,
     * still returns.
     */
    private static final int MAX_PAGE_CHARS = 4096;

    /** Receives the result of a {@link MetadataTask}. */
    interface DownloadListener {

        /** @param metadata the stream's status, or null when the lookup failed */
        void onMetadata(TrackMetadata metadata);

        /** Called before onMetadata(null), with the URL given to execute() and an error code. */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    MetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        url = params[0];
        URL page;
        try {
            URL stream = new URL(url);
            if (stream.getHost().isEmpty() || !stream.getProtocol().startsWith("http")) {
                error = ERROR_URL;
                return null;
            }
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            error = ERROR_URL;
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // These servers send the audio stream itself to agents that are not browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status outside 200-299 counts as a bad page. For example, 404 / 100 = 4.
                if (connection.getResponseCode() / 100 != 2) {
                    error = ERROR_PAGE;
                    return null;
                }
                TrackMetadata metadata = parse(read(connection.getInputStream()));
                if (metadata == null) {
                    error = ERROR_PAGE;
                }
                return metadata;
            } finally {
                // Runs on the early returns as well as on success or IOException.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            // The listener contract puts onError first, then onMetadata(null).
            listener.onError(url, error);
        }
        listener.onMetadata(metadata);
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[MAX_PAGE_CHARS];
            int length = 0;
            int count;
            // A single read() may return fewer chars than asked for, so the loop continues until
            // the buffer is full or the stream ends.
            while (length < buffer.length
                    && (count = reader.read(buffer, length, buffer.length - length)) != -1) {
                length += count;
            }
            return new String(buffer, 0, length);
        } finally {
            reader.close();
        }
    }

    /**
     * Reads the page's one line "current,status,peak,max,unique,bitrate,title" (the title may hold
     * commas); returns null when it does not have that form.
     */
    private static TrackMetadata parse(String page) {
        // fromHtml drops the page's tags and decodes entities. The limit of 7 keeps any commas
        // inside the title, so "1,1,5,32,1,128,A, B" gives the title "A, B".
        String[] parts = Html.fromHtml(page).toString().trim().split(",", 7);
        // The six numbers are required. The title may be missing.
        if (parts.length < 6) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = (parts.length == 7) ? parts[6].trim() : "";
        // The argument order differs from the page order: status, current, unique, peak, max,
        // bitrate.
        return new TrackMetadata(values[1], values[0], values[4], values[2], values[3], values[5],
                title);
    }
}
