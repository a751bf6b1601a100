/*
 * Downloads run one at a time on the IntentService worker thread, while cancels are recorded on
 * the main thread in onStartCommand, so a cancel lands even while a download blocks the worker.
 * The two sides share only cancelTimes, which the worker checks before starting, before writing
 * each chunk and after the transfer. Bytes go to a ".part" file that is renamed to TO_PATH only on
 * success.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast. Every reply carries all extras of its request.
 * The CANCEL action is handled at once in onStartCommand: it cancels the running and queued
 * downloads of its FROM_URI that were requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.evnelia.moba.ml.yuassana.FileDownloader.broadcast.";
    private static final String EXTRA = "com.evnelia.moba.ml.yuassana.extra.";

    /** Cancel time by source uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent still goes on to super and is queued, but onHandleIntent drops it
        // because it has an action.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel time is now, so it covers every request of that
                // uri made so far.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when its timestamp is not after the cancel time: a cancel at 1000
     * stops requests stamped 900 or 1000 but not 1001.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Copying all request extras lets a receiver tell which download a reply belongs to.
     */
    private Intent reply(Intent request, String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (isCancelled(fromUri, timestamp)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        File part = new File(toPath + ".part");
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any status outside 200–299, e.g. 404 / 100 = 4, throws and ends in ERROR.
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException(fromUri + ": " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is compared: "Text/HTML; charset=UTF-8" becomes
            // "text/html", so list entries must be lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(fromUri + ": unacceptable content type " + type);
            }
            // Stays -1 when the length is unknown and is reported as such in TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first chunk report at once.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before writing, so no chunk is written after a cancel; break still
                    // closes both streams.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // At most two progress reports a second.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Rechecked so a cancel arriving after the last read still discards the file instead
            // of publishing it.
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                send(reply(intent, "CANCELLED"));
            } else if (part.renameTo(new File(toPath))) {
                send(reply(intent, "DOWNLOADED"));
            } else {
                // A failed rename joins the error path, which deletes the .part file.
                throw new IOException("unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }
}
