/*
 * Tests the track-info lookups against a loopback HttpServer and Robolectric's metadata retriever
 * shadow. The server answers only the path /7.html with the chosen status and page; every other
 * path gets 404. A stream URL ending in "/;stream.mp3" yields metadata only if the task requests
 * that status path. Both listeners append to one shared calls list, so each assertion compares the
 * whole ordered history. finish() waits for a task's background work, then idles the main looper
 * so its result reaches the listener.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The track info lookups: a live stream's status page, and the tags of a bundled or local clip. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile int status;
    private volatile String page;
    private final List<String> calls = new ArrayList<>();

    private final MetadataTask.DownloadListener streamListener = new MetadataTask.DownloadListener() {
        @Override public void onMetadata(TrackMetadata m) {
            // Fields are printed in a fixed order: online, current, unique, peak, max listeners,
            // bitrate, then the title.
            calls.add(m == null ? "metadata null" : "metadata " + m.online + " " + m.currentListeners
                    + " " + m.uniqueListeners + " " + m.peakListeners + " " + m.maxListeners + " "
                    + m.bitrate + " " + m.getStreamTitle());
        }
        @Override public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    };

    private final TrackInfoCallback tagListener = new TrackInfoCallback() {
        @Override public void onTrackInfo(TrackInfo info) {
            calls.add(info == null ? "info null"
                    : "info " + info.artist + "|" + info.album + "|" + info.year);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths other than /7.html always get "none" with a 404, so a task that requests the
            // wrong path never sees the page.
            byte[] body = (exchange.getRequestURI().getPath().equals("/7.html") ? page : "none")
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html")
                    ? status : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        // Built fresh each time because the port is only known after the server starts.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for an executed task, then delivers its result on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // get() blocks until the background step ends and rethrows its failure; the finally
            // still idles so anything posted is delivered.
            task.get();
        } finally {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void onlineStreamShowsItsTitleAndCounts() throws Exception {
        status = 200;
        // Traced: 12 is current, 1 online, 40 peak, 100 max, 9 unique, 128 bitrate. The rest,
        // comma included, is the title with &amp; decoded, giving "metadata 1 12 9 40 100 128 Song
        // & Artist, Live".
        page = "<html><body>12,1,40,100,9,128,Song &amp; Artist, Live</body></html>";
        finish(new MetadataTask(streamListener).execute(streamUrl()));
        assertEquals("[metadata 1 12 9 40 100 128 Song & Artist, Live]", calls.toString());
    }

    @Test
    public void failedLookupsReportTheUrlWithTheirCodeThenNoMetadata() throws Exception {
        status = 200;
        page = "<html><body>Not a status line</body></html>";
        // Each failure reports its code and then a null metadata: a page that is not a status line
        // gives -1, as does the 500 below.
        finish(new MetadataTask(streamListener).execute(streamUrl()));
        status = 500;
        finish(new MetadataTask(streamListener).execute(streamUrl()));
        // A string that is not a URL gives -3.
        finish(new MetadataTask(streamListener).execute("no url at all"));
        String url = streamUrl();
        // With the server stopped the connection fails, which gives -2.
        server.stop(0);
        finish(new MetadataTask(streamListener).execute(url));
        assertEquals("[error " + url + " -1, metadata null, error " + url + " -1, metadata null,"
                + " error no url at all -3, metadata null, error " + url + " -2, metadata null]",
                calls.toString());
    }

    @Test
    public void cancelledTaskNeverCallsItsListener() throws Exception {
        status = 200;
        // The seven comma fields alone, with no HTML around them, make a page that parses.
        page = "1,1,1,1,1,1,title";
        MetadataTask task = new MetadataTask(streamListener);
        // The lookup runs to its end and posts its result; the dialog is cancelled before delivery.
        task.executeOnExecutor(Runnable::run, streamUrl());
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void assetTaskReadsTheTagsOfABundledClip() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio318248/playlist_771580_688754_318248/track1.mp3");
        // The task owns the descriptor. Its real close() needs java.io opened to Robolectric
        // (--add-opens), so the test records the close instead.
        AssetFileDescriptor clip = new AssetFileDescriptor(asset.getParcelFileDescriptor(),
                asset.getStartOffset(), asset.getLength()) {
            @Override public void close() {
                calls.add("closed");
            }
        };
        // The shadow returns metadata only for an equal data source, so the key uses the same
        // descriptor, offset and length the clip carries.
        DataSource source = DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(),
                clip.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Yuassana Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Yuassana Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        finish(new AssetMetadataTask(tagListener).execute(clip));
        // "closed" comes before the info, so the task closes the descriptor before its result is
        // delivered.
        assertEquals("[closed, info Yuassana Artist|Yuassana Album|2021]", calls.toString());
    }

    @Test
    public void fileTaskReadsAFileUriAndGivesNullForAnUnreadableOne() throws Exception {
        // Registered by plain path while the task is given a file: URI, so a match shows the
        // scheme was stripped; the album and year are unset, and they print as empty.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/a.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        // A retriever failure on this path makes the task report null info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/bad.mp3"),
                new IllegalArgumentException("not audio"));
        finish(new FileInfoTask(tagListener).execute("file:///sdcard/Music/a.mp3"));
        finish(new FileInfoTask(tagListener).execute("/sdcard/Music/bad.mp3"));
        assertEquals("[info Someone||, info null]", calls.toString());
    }
}
