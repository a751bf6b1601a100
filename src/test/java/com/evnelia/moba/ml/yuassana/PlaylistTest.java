/*
 * Checks Playlist, its expander and loader, AudioItem and PlaylistAdapter directly, without a
 * manager service. Most tests start from screenList(), a fresh three-track list built from the
 * Audio324094 resource arrays. Each test can therefore change its own copy, and comparisons are
 * always between separately built lists. The remote-list test serves an M3U file from a local HTTP
 * server. The adapter test lays a RecyclerView out at a fixed size so its rows exist as views.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;

/** The playlist rules: arrays, shuffle, repeat and advance, the saved file, remote lists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application, used for resources and for the private files that lists are saved
     * to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist screenList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio324094/playlist_771580_688754_324094";
        // withResources returns the expander to keep using, so it is assigned back; the key is set
        // before it and the id after.
        expander = expander.withResources(context, R.array.Audio324094_track_files, R.array.Audio324094_track_titles,
                R.array.Audio324094_track_descriptions, R.array.Audio324094_track_types);
        expander.id = "com.evnelia.moba.ml.yuassana.Audio324094";
        return expander.build();
    }

    @Test
    public void buildsTheScreenListFromItsArrays() {
        Playlist playlist = screenList();
        // These arrays are expected to need no expanding, so the list below holds exactly the
        // three tracks they name.
        assertFalse(Playlist.isExpandable(context, R.array.Audio324094_track_types, R.array.Audio324094_track_files));
        assertEquals(3, playlist.size());
        assertEquals("Audio324094/playlist_771580_688754_324094", playlist.folder);
        // A freshly built list has no current track yet.
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem first = playlist.getItem(0);
        assertEquals("track1.mp3", first.uri);
        assertEquals("Track one", first.title);
        assertEquals("First clip", first.description);
        assertTrue(first.isAsset() && !first.isRemote() && !first.source.isLive());
        // One past the end gives null rather than an exception.
        assertNull(playlist.getItem(3));
        // Two lists built separately from the same arrays must count both as the same and as
        // matching.
        assertTrue(playlist.isSameAs(screenList()) && playlist.matches(screenList()));

        Parcel parcel = Parcel.obtain();
        first.writeToParcel(parcel, 0);
        // After writing, the parcel's position sits at the end; rewinding to 0 makes the read
        // start at the first field written.
        parcel.setDataPosition(0);
        assertTrue(AudioItem.areSame(first, AudioItem.CREATOR.createFromParcel(parcel)));
        assertFalse(first.matches(AudioItem.empty()));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = screenList();
        // The current track is set before shuffling so the test can check that shuffle keeps it.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        // Index 1 is where play starts, so two advances must reach 0 and 2 in either order, e.g.
        // 1, 2, 0 or 1, 0, 2.
        boolean[] played = new boolean[3];
        played[1] = true;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        played[playlist.getCurrentIndex()] = true;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        played[playlist.getCurrentIndex()] = true;
        assertTrue(played[0] && played[2]);
        // Once all three tracks have played, a manual advance is expected to report the end of the
        // order.
        assertFalse("end of the play order", playlist.advance(Playlist.AdvanceReason.MANUAL));
        // The shuffled order is expected to differ from the built one.
        assertFalse(playlist.hasSameOrder(screenList()));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = screenList();
        // From index -1, a manual advance starts at the first track.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Under the repeat mode the list is built with, previous from the first track and advance
        // after the last track completes both return false and leave the index where it is.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: 2 to 0 on advance, 0 to 2 on previous.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK keeps a completed track current (2 stays 2), yet previous still steps back
        // from 2 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void saveThenLoadGivesTheSameList() throws Exception {
        Playlist playlist = screenList();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        // Taken before the save, so a loader timestamp at or after it shows the time was written
        // during this save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio324094_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio324094_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        // The load must restore the items, the current index and the repeat mode, and with them
        // the current title; the shuffle mode isn't checked here.
        assertTrue(loaded.matches(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Track three", loaded.getCurrentItem().title);
        assertTrue(loader.timestamp >= before);

        // getFileStreamPath points into the same private files directory that load reads from.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"))) {
            // This is valid JSON whose "items" is a number, not a list. load doesn't throw on it,
            // but the loader is expected to mark itself failed and give no playlist.
            out.write("{\"items\": 3}".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(context, "bad.json");
        assertTrue(bad.isFailed());
        assertNull(bad.getPlaylist(context));
        try {
            // A missing file, unlike a broken one, surfaces as a FileNotFoundException from load
            // itself.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail("a missing file must be reported");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandReplacesARemoteListByItsTracks() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The list has one entry with an EXTINF title and a relative path, and one absolute
            // http URL, so expanding it yields two tracks.
            byte[] body = "#EXTM3U\n#EXTINF:12,Remote one\nclips/one.mp3\nhttp://127.0.0.1:9/two.mp3\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
            // The "asset" entry stays one track and the "playlist" entry is replaced by its two
            // tracks, giving 3.
            Playlist expanded = expander.expand(new String[] {"track1.mp3", base + "/list.m3u"},
                    new String[] {"Local", "List"}, new String[] {"a", "b"}, new String[] {"asset", "playlist"}).build();
            assertEquals(3, expanded.size());
            // The relative path is resolved against the list's URL, so base + "/list.m3u" leads to
            // base + "/clips/one.mp3", and the EXTINF text becomes the track's title.
            assertEquals(base + "/clips/one.mp3", expanded.getUri(1));
            assertEquals("Remote one", expanded.getItem(1).title);
            assertTrue(expanded.getItem(2).isDownloadable());

            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "name");
            // HttpServer answers a path with no context with 404; a list that can't be fetched
            // makes build return null.
            assertNull(missing.expand(new String[] {base + "/none.m3u"}, new String[] {"x"}, new String[] {"x"},
                    new String[] {"playlist"}).build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
            // Cancelling before expand also makes build return null, even though the list is
            // served.
            cancelled.cancel();
            assertNull(cancelled.expand(new String[] {base + "/list.m3u"}, new String[] {"x"}, new String[] {"x"},
                    new String[] {"playlist"}).build());
        } finally {
            // In finally so the server stops even when an assertion fails; 0 means stop without
            // waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void adapterShowsTheRowsAndReportsTheTappedOne() {
        Playlist playlist = screenList();
        playlist.setCurrentIndex(2);
        final List<Integer> taps = new ArrayList<>();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // taps::add receives the position of the tapped row.
        list.setAdapter(new PlaylistAdapter(context, taps::add, null, playlist, R.layout.audio_list_row_audio324094));
        // RecyclerView makes no row views until it is measured and laid out; 800 px of height fits
        // all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Track two", ((TextView) row.findViewById(R.id.list_row_title)).getText().toString());
        assertEquals("Second clip", ((TextView) row.findViewById(R.id.list_row_description)).getText().toString());
        // Only the current track's row, index 2, shows the marker; other rows keep it invisible.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.list_row_current_marker).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.list_row_current_marker).getVisibility());
        row.performClick();
        assertEquals("[1]", taps.toString());
        assertEquals("Track two", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).title);
    }
}
