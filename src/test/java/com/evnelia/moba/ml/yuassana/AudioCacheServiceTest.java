/*
 * Drives the audio cache services in Robolectric through the intents the app sends, and checks the
 * local broadcasts they answer with. setUp starts a loopback HTTP server with one audio path and
 * one HTML path, makes AsyncTask work run on the calling thread, creates AudioCacheService, and
 * records every matching broadcast in a list. download replays the service-to-FileDownloader
 * hand-off step by step, and last picks the newest broadcast of one action. Each test sends
 * intents, idles the main looper so the broadcasts arrive, then checks the broadcast extras, the
 * files on disk and the service's item state.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache jobs through their intents: AudioCacheService hands a download to FileDownloader
 * (served by a local HTTP server), deletes a cached file, and AudioCacheUpdater saves a cache file
 * that AudioCacheLoader reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name is this prefix plus a short suffix, so broadcasts and extras are
     * found only if these full names match the ones the services build.
     */
    private static final String PREFIX = "com.evnelia.moba.ml.yuassana.";
    /**
     * Served as the body of both test paths; only its bytes matter, since the download test
     * compares the cached file with it byte for byte.
     */
    private static final byte[] CLIP = {1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty each time; the receiver
     * appends to it in arrival order and nothing clears it.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back; the second 0 asks for the
        // default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with an audio content type and a declared length equal to CLIP's eight bytes.
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, CLIP.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CLIP);
            }
        });
        // Sends the same body under an HTML content type, which failedDownloadReportsAnError
        // expects to be refused with "text/html" in the error text.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, CLIP.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CLIP);
            }
        });
        server.start();
        NetworkUtils.init(app);
        // Makes each AsyncTask run inline on the thread that executes it, so background work the
        // service starts is finished before the next line, leaving only main-looper posts to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only onCreate runs here; the tests call onStartCommand directly instead of starting the
        // service through the framework.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        filter.addAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        // An intent that carries no category still matches this filter, so this line only widens
        // what is accepted.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager posts delivery to the main looper, so a broadcast reaches received
        // only after that looper is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A zero-second delay stops the server at once and frees its port before the next test.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends the DOWNLOAD intent and runs the download the service starts. */
    private void download(String uri) {
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 1);
        // The service starts FileDownloader instead of fetching the file itself; Robolectric
        // records that start without running it, so the test picks up the recorded intent.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // Runs the IntentService body on the test thread, so the HTTP fetch from the local server
        // finishes before the looper is idled.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from the end, so when a test causes several broadcasts of one action, such as one
     * ERROR per pass of the loop in failedDownloadReportsAnError, the most recent one is returned;
     * throws an AssertionError listing everything received when none matches.
     */
    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(PREFIX + action)) {
                return received.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action + " in " + received);
    }

    @Test
    public void downloadLandsInTheCacheAndIsAnnounced() throws Exception {
        String uri = url("/track.mp3");
        download(uri);

        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        // The path in the broadcast must be the same one the service reports for the source URL,
        // and it must lie under the cache map's directory.
        assertEquals(service.getItemPath(uri), path);
        assertTrue(path.startsWith(service.cacheMap.getDirectory()));
        assertArrayEquals(CLIP, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedEntry() {
        String uri = url("/track.mp3");
        download(uri);
        String path = service.getItemPath(uri);

        // The DELETE intent names the item only by its source URL; its broadcast reports the
        // removed file under TO_PATH.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
        // After the delete the service still knows the item, now back in READY rather than gone.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void downloadOfACachedItemLeavesTheForeground() {
        String uri = url("/track.mp3");
        download(uri);

        // A second DOWNLOAD for an item that is already cached starts no FileDownloader here; the
        // test checks only that the service has left the foreground.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void switchFromTheUnnamedCacheKeepsItsEntries() {
        String uri = url("/track.mp3");
        download(uri);

        // The entries downloaded before the switch must still be found in the newly named cache
        // file.
        service.switchFile("Audio320068_cache.dat");
        assertTrue(service.isItemCached(uri));
    }

    @Test
    public void failedDownloadReportsAnError() {
        // Each pair holds a path and a text the error extra must contain: no context serves
        // "/missing.mp3", so HttpServer answers 404, and the HTML page is refused by its content
        // type.
        String[][] failures = {{"/missing.mp3", "404"}, {"/page.html", "text/html"}};
        for (String[] failure : failures) {
            String uri = url(failure[0]);
            download(uri);

            assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE").contains(failure[1]));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isItemCached(uri));
            // No partial file may be left at the path the service would have used.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void updaterMarksDownloadedAndSavesAndTheLoaderReadsItBack() throws Exception {
        String filename = "Audio324094_cache.dat";
        // Seeds the cache file with an entry under another key, so the reload can show that the
        // update kept it.
        AudioCacheMap existing = new AudioCacheMap();
        existing.setState("earlier", CacheItem.CacheState.QUEUED);
        existing.save(app, filename, new CancelFlag());

        Intent update = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", filename)
                .putExtra(PREFIX + "extra.KEY", "http://host/a.mp3")
                .putExtra(PREFIX + "extra.PATH", "/cache/a.mp3");
        // The updater runs on the test thread; it opens the file by name, marks the key downloaded
        // at PATH, saves the file and announces SAVED with the key.
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://host/a.mp3", last("AudioCacheUpdater.broadcast.SAVED").getStringExtra(PREFIX + "extra.KEY"));

        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", filename);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(filename, last("AudioCacheLoader.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // After the loader has run, findCacheMap returns the map it read for this filename.
        AudioCacheMap reloaded = AudioCacheService.findCacheMap(filename);
        assertTrue(reloaded.isCached("http://host/a.mp3"));
        assertEquals("/cache/a.mp3", reloaded.getPath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getState("http://host/a.mp3"));
        // The seeded entry still holds QUEUED, so the update changed only its own key.
        assertEquals(CacheItem.CacheState.QUEUED, reloaded.getState("earlier"));
    }

    @Test
    public void updaterRequestWithoutExtrasReportsAnError() {
        // The intent has no filename, key or path extras.
        Intent update = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED");
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        shadowOf(Looper.getMainLooper()).idle();
        // The test passes once an ERROR broadcast has arrived, since last throws otherwise.
        last("AudioCacheUpdater.broadcast.ERROR");
    }
}
