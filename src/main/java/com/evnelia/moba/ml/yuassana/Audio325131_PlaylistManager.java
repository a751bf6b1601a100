/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. It also writes a status name to private
 * shared preferences, which other components read through the static queries. LOAD reads a file
 * through PlaylistLoader, may reject it as stale, and stores it in static lastPlaylist. EXPAND
 * builds a fuller playlist from lastPlaylist and four resource string arrays through
 * PlaylistExpander, then may save it; SAVE writes lastPlaylist to a file. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags the worker checks after each step, so
 * EXPAND and SAVE need an earlier load or expand to have filled lastPlaylist.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evnelia.moba.ml.yuassana.Playlist.PlaylistExpander;
import com.evnelia.moba.ml.yuassana.Playlist.PlaylistLoader;
import com.evnelia.moba.ml.yuassana.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio325131_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Once set by a CANCEL it stays true for this service instance, so later LOAD and EXPAND
     * intents on the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcasts read this field, not the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared with callers through getLastPlaylist and setLastPlaylist and
     * outlives any one service instance while the process lives.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio325131_PlaylistManager() {
        super("Audio325131_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is missing.
     */
    static Intent createLoadIntent(Context caller, String playlistFile) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.action.LOAD", null, caller, Audio325131_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getLastPlaylist() { return lastPlaylist; }

    static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = caller.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                String resultName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(resultName);
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper caller) {
        return (getStatus(caller) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. The clock is read
     * before loading, and a cancelled load that did not fail sets no status here, so the caller
     * must test isCancelled itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long currentTimeMillis, age;

        // Kept in the field, not a local, so a CANCEL or onDestroy on the main thread can mark
        // this loader cancelled.
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // the clock reading, age exceeds the limit and the result is STALE; a
                    // timestamp after the clock reading gives a negative age and is also STALE.
                    age = currentTimeMillis - playlistLoader.timestamp;

                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified here, before onHandleIntent has checked for
                    // cancellation or updated lastPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException E) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException E) {
                E.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The field is set first so a broadcast sent right after sees the new value; commit writes
     * synchronously and its boolean result is ignored.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of the action and broadcast names, not the extra keys, which use a prefix
     * without Audio325131.
     */
    public static String getPrefix() { return "com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager."; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is marked cancelled only while status is not SAVING, so a save started by a SAVE
     * or EXPAND is left to finish.
     */
    @Override
    public void onDestroy() {
        // cancel loading
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = LoaderState.CANCELLED;
        }

        // cancel expansion
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so pollers see LOADING even when the filename
                // then turns out invalid.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                // The default of 1000*60*60*24 is one day, 86,400,000 ms, used only when the
                // intent has no max-age extra.
                final long maxAge = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L*60L*60L*24L);
                Playlist playlist = null;

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);

                    // Checked before the result, so a CANCEL that arrives after a successful load
                    // still reports CANCELLED_LOADING and leaves lastPlaylist unchanged, even
                    // though AudioService was already told.
                    if (cancelled ||
                        playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast so receivers that call getLastPlaylist get
                            // this playlist.
                            lastPlaylist = playlist;

                            loadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        
                        return;
                    }

                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status carries the reason set inside loadPlaylist, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    loadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
                    loadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(loadedIntent);

                    return;
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING with a null filename
                    // extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy so a concurrent setLastPlaylist cannot swap the source playlist
                // mid-expansion.
                Playlist playlist = null, unexpanded = lastPlaylist;
                if (unexpanded != null) {
                    String playlistId = unexpanded.id;

                    // All four resource ids should be supplied; 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int fileArrayId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
                    int fileTitleArrayId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int fileDescriptionArrayId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int fileTrackTypeArrayId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String fileName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // Only an empty filename skips the save flag; a missing filename still reads
                    // it, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        savePlaylist = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    }
                    else if (unexpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (playlistExpander != null) {
                                String[] fileArray = resources.getStringArray(fileArrayId);
                                String[] fileTitleArray = resources.getStringArray(fileTitleArrayId);
                                String[] fileDescriptionArray = resources.getStringArray(fileDescriptionArrayId);
                                String[] fileTrackTypeArray = resources.getStringArray(fileTrackTypeArrayId);

                                PlaylistExpander expander = playlistExpander;
                                // The unexpanded playlist's folder becomes the expander key, and
                                // its other metadata is carried over unchanged.
                                expander.key = unexpanded.folder;
                                expander.description = unexpanded.description;
                                expander.author = unexpanded.author;
                                expander.category = unexpanded.category;
                                expander.version = unexpanded.version;
                                playlist = expander
                                    .expand(fileArray, fileTitleArray, fileDescriptionArray, fileTrackTypeArray)
                                    .build();
                            }
                        }
                    }

                    // Checked after expand returns, since a CANCEL on the main thread may have
                    // called cancel() while it ran.
                    if (playlistExpander != null && playlistExpander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, which also replaces
                        // lastPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set after AudioService.onPlaylistExpanded and before the broadcast,
                            // so receivers see the expanded playlist.
                            lastPlaylist = playlist;

                            loadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        // The save runs after PLAYLIST_EXPANDED is sent, so a failed save sends an
                        // ERROR with ERROR_SAVING after a success has already gone out.
                        if (savePlaylist) {
                            savePlaylist(playlist, fileName);
                        }

                        return;
                    }

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
                else {
                    // No earlier load or expand left a playlist to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist so onDestroy leaves the running save alone; savePlaylist
                // sets it again.
                setStatus(PlaylistStatus.SAVING);

                String playlistFile = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                Playlist playlist = lastPlaylist;

                savePlaylist(playlist, playlistFile);

                return;
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by SAVE and by EXPAND with SAVE_AFTER_EXPANDING; it sends either PLAYLIST_SAVED or an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field so a later CANCEL reaches this save's loader rather than a finished
        // load.
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, playlistFile);
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);

            broadcastManager.sendBroadcast(i);

            return;
        }
        catch (IOException E) {
            // The IOException falls through to the error status and broadcast below instead of
            // propagating.
            E.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * The STATUS extra is whatever status holds when called, so callers set the error status
     * first. FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a CANCEL takes effect
     * at once instead of waiting behind a running load or expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio325131.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // If loading in progress, cancel it
                if (playlistLoader != null) {
                    // Sets the state directly; the worker sees it through isCancelled after load
                    // returns.
                    playlistLoader.state = LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
