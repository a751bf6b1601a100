/*
 * Drives one screen's playlist manager through its intents on the test thread and checks the
 * broadcasts it sends back and the status it stores. A helper registers a receiver that turns each
 * broadcast into a short "ACTION detail" string. A second helper clears that list, runs one intent
 * and idles the main looper so the queued broadcasts arrive. The steps of the single test depend
 * on each other in order: the expand writes the file that the load reads, and the cancel comes
 * last because the expand after it is expected to end cancelled.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** One playlist manager's LOAD, SAVE, EXPAND and CANCEL, as a screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key; the test over all managers reuses it, so each manager is expected
     * to read its extras under this same prefix.
     */
    static final String PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";
    /**
     * Action and broadcast prefix of the Audio324094 manager, built as package, screen name, then
     * ".PlaylistManager.".
     */
    private static final String MANAGER = "com.evnelia.moba.ml.yuassana.Audio324094.PlaylistManager.";

    /** Collects the manager's broadcasts as "ACTION STATUS-or-PLAYLIST_ID". */
    static List<String> listen(Context context, String managerPrefix) {
        // Filled by the receiver below and handed back to the caller, who reads it after the
        // looper has run.
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(managerPrefix + "broadcast." + name);
        // An IntentFilter matches only when it holds every category the intent carries, so this
        // lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String detail = intent.getStringExtra(PREFIX + "STATUS");
                // The action loses its prefix, e.g. MANAGER + "broadcast.PLAYLIST_SAVED" becomes
                // "PLAYLIST_SAVED"; the STATUS extra wins over PLAYLIST_ID, and with neither the
                // entry ends in "null".
                received.add(intent.getAction().substring(managerPrefix.length() + "broadcast.".length()) + " "
                        + (detail != null ? detail : intent.getStringExtra(PREFIX + "PLAYLIST_ID")));
            }
        }, filter);
        return received;
    }

    static List<String> handle(Audio324094_PlaylistManager manager, Intent intent, List<String> received) {
        // Cleared first so the list holds only this intent's broadcasts.
        received.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so without this idle the list
        // would still be empty when returned.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void expandSaveLoadAndCancel() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = listen(app, MANAGER);
        Audio324094_PlaylistManager manager = Robolectric.buildService(Audio324094_PlaylistManager.class).create().get();
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = "Audio324094/playlist_771580_688754_324094";
        seed.id = "com.evnelia.moba.ml.yuassana.Audio324094";
        // The seed has only a key and an id; after expanding from the resource arrays, that key
        // must come back as the list's folder.
        Audio324094_PlaylistManager.setLoadedPlaylist(seed.build());

        Intent expand = new Intent(MANAGER + "action.EXPAND", null, app, Audio324094_PlaylistManager.class)
                .putExtra(PREFIX + "FILES_RES_ID", R.array.Audio324094_track_files)
                .putExtra(PREFIX + "TITLES_RES_ID", R.array.Audio324094_track_titles)
                .putExtra(PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio324094_track_descriptions)
                .putExtra(PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio324094_track_types)
                .putExtra(PREFIX + "FILENAME", "Audio324094_playlist.json")
                .putExtra(PREFIX + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the expand is expected to broadcast twice, in this order, and
        // the save carries neither a status nor a playlist id.
        assertEquals("[PLAYLIST_EXPANDED " + seed.id + ", PLAYLIST_SAVED null]",
                handle(manager, expand, received).toString());
        Playlist expanded = Audio324094_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        assertEquals(seed.key, expanded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio324094_PlaylistManager.getStatus(app));

        // Clearing the loaded list makes the match below show the list came from the file, not
        // from memory.
        Audio324094_PlaylistManager.setLoadedPlaylist(null);
        Intent load = Audio324094_PlaylistManager.loadIntent(app, "Audio324094_playlist.json");
        assertEquals("[PLAYLIST_LOADED " + seed.id + "]", handle(manager, load, received).toString());
        assertTrue(Audio324094_PlaylistManager.getLoadedPlaylist().matches(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio324094_PlaylistManager.getStatus(app));

        Intent save = new Intent(MANAGER + "action.SAVE", null, app, Audio324094_PlaylistManager.class);
        // No FILENAME extra is put on this SAVE, and the manager is expected to report it as a
        // save error.
        assertEquals("[ERROR ERROR_SAVING]", handle(manager, save, received).toString());
        Intent missing = Audio324094_PlaylistManager.loadIntent(app, "none.json");
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(manager, missing, received).toString());

        // CANCEL is sent through onStartCommand rather than handed to onHandleIntent, and the
        // manager is expected to stop itself on it.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        // Only the first broadcast is checked: an expand after a cancel must report
        // CANCELLED_EXPANDING before anything else.
        assertEquals("ERROR CANCELLED_EXPANDING", handle(manager, expand, received).get(0));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio324094_PlaylistManager.getStatus(app));
    }
}
