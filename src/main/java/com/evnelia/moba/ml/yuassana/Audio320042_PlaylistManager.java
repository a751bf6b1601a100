/*
 * Runs playlist work in the background as an IntentService. LOAD reads a playlist file and checks
 * its age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the shared
 * playlist to a file. Intents are handled one at a time on the worker thread, but a CANCEL intent
 * is caught earlier in onStartCommand on the main thread, where it flags the running loader or
 * expander through volatile fields. Results pass between steps through the static sharedPlaylist,
 * so an EXPAND or SAVE acts on whatever was stored last. Every status change is persisted to
 * private shared preferences, which the static query methods read back, and outcomes are announced
 * by local broadcasts.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 播放列表管理器
 */
public class Audio320042_PlaylistManager extends IntentService {

    /**
     * Sends the status broadcasts of this service.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist loader or saver. A reference is stored here so it can be cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander. A reference is stored here so we can call its cancel() method.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True once a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Current status of playlist for playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded or expanded playlist
     */
    private static Playlist sharedPlaylist;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio320042_PlaylistManager() {
        super("Audio320042_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist accept
     * the file however old it is; without that extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent i = new Intent("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.action.LOAD", null,
                context, Audio320042_PlaylistManager.class);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL must be seen here on the main thread, because onHandleIntent reaches an intent
        // only after the work queued before it has finished, which is too late to stop a running
        // load or expansion.
        if (intent != null) {
            if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Set before touching loader and expander, so the LOAD and EXPAND paths report a
                // cancellation even when neither object exists yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
        // it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop the loading proces if we're gonna be destroyed, unless we're trying to save
        // the playlist, in which case we want to finish. Likewise, if we're expanding and
        // destroyed, just stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, since the save exemption above covers
        // only the loader.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.action.LOAD".equals(action)) {
            // Status is set first so isLoadingOrExpanding reports the load while it runs, and any
            // error broadcast below carries LOADING or a later value.
            setStatus(PlaylistStatus.LOADING);
            final String file = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day limit of 86400000 ms; a value of 0 turns the age
            // check off.
            final long maxAgeMillisecs = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            Playlist playlist = null;
            if (file != null && !"".equals(file)) {
                playlist = loadPlaylist(file, maxAgeMillisecs);
            } else {
                // No file name was given
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(file, null);
                return;
            }
            // Checked after loading so a CANCEL that arrived mid-load wins over the result.
            // CANCELLED_LOADING replaces whatever status loadPlaylist set, and no playlist is
            // published.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(file, null);
            } else if (playlist != null) {
                // The playlist has been loaded - broadcast an intent with the playlist id
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending so receivers that call getSharedPlaylist on this
                    // broadcast see the new playlist.
                    sharedPlaylist = playlist;
                    loaded.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", file);
                    loaded.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else {
                // The playlist was not loaded. Send message.
                Intent loaded = new Intent();
                loaded.setAction("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell a too-old file from a missing one.
                loaded.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
                loaded.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", file);
                broadcastManager.sendBroadcast(loaded);
            }
        } else if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist from the last LOAD or EXPAND, or one set through
            // setSharedPlaylist; with none, it fails at once.
            final Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Each resource id falls back to 0 when its extra is missing.
            final int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filenameToSaveIn = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a filename other than the empty string. A null filename
            // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filenameToSaveIn) && intent
                    .getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                // Expand the playlist
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in the volatile field so onStartCommand and onDestroy can cancel it
                    // from the main thread while expand runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] filesArray = resources.getStringArray(filesResId);
                        final String[] titlesArray = resources.getStringArray(titlesResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                        expander.key = playlist.folder;
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.version = playlist.version;
                        expandedPlaylist =
                                expander.expand(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                    }
                }
            }
            // A cancelled expander takes priority; otherwise a null result counts as an expansion
            // error.
            if (expander == null || !expander.isCancelled()) {
                if (expandedPlaylist != null) {
                    // EXPANDED is stored before AudioService is told and before the broadcast, so
                    // readers of the persisted status already see the finished state.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener is handed the expanded result.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast the id of the expanded playlist
                    if (expandedPlaylist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the shared playlist is replaced before the broadcast,
                        // so a receiver or a following SAVE gets the expanded version.
                        sharedPlaylist = expandedPlaylist;
                        expanded.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    // The save runs on the same worker thread right after the broadcast, so the
                    // status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // Save the playlist
                        savePlaylist(expandedPlaylist, filenameToSaveIn);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever playlist is shared at that moment. savePlaylist reports
            // ERROR_SAVING when there is none or when the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = sharedPlaylist;
            final String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing. This is handled in onStartCommand().
        }
    }

    /**
     * Loads the playlist from the given file.
     *
     * @param file            the file of the playlist
     * @param maxAgeMillisecs the maximum accepted age of the playlist, or 0 for any age
     * @return the loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
        // Stored in the field rather than a local so a CANCEL on the main thread can mark it
        // CANCELLED while loading.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, file);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // With a limit set, a timestamp in the future (negative age) or one older than
                    // the limit is stale. For example, a limit of 86400000 and a timestamp
                    // 90000000 ms before now give an age of 90000000, which exceeds the limit, so
                    // STALE is set and null is returned.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    // A loader that was cancelled but did not fail skips both branches and leaves
                    // the status at LOADING; onHandleIntent then reports the cancellation.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status. This catch must come before the
                // IOException one, because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected input reports ERROR_SAVING, carrying the filename when one was given; the
        // shared playlist is left as it is.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader built from the playlist replaces any earlier one, so a CANCEL now targets
        // this save. onDestroy leaves it running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Send the saved broadcast
            final Intent saved = new Intent();
            saved.setAction("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(saved);
        } catch (IOException e) {
            // A failed write leaves the status at ERROR_SAVING and sends the ERROR broadcast
            // instead of PLAYLIST_SAVED.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field read by the broadcasts and persists the name with commit, which writes
     * synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus mStatus) {
        status = mStatus;
        // Save the status in shared preferences
        SharedPreferences prefs = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", mStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must set the status first. Filename and id are added only
     * when non-null; for example, an expansion error carries only the playlist id.
     */
    private void broadcastError(String filename, String id) {
        final Intent error = new Intent();
        error.setAction("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            error.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Gives package classes the playlist last loaded or expanded, or the one set through
     * setSharedPlaylist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE will use.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Audio320042_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusEnum = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return statusEnum;
    }

    /**
     * Uses the persisted status, so it reflects the last setStatus call even when asked from
     * outside the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusEnum = readStatus(context);
        return (statusEnum == PlaylistStatus.LOADING || statusEnum == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING or EXPANDING; LOADING gives false here but true in isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusEnum = readStatus(context);
        return (statusEnum == PlaylistStatus.SAVING || statusEnum == PlaylistStatus.EXPANDING);
    }

}
