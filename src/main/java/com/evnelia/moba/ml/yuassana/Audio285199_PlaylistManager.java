/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. Each step writes its status to SharedPreferences,
 * so the static isLoading, isExpanding and isSaving helpers can check progress from any component.
 * The playlist being worked on is held in a static field: a load or expand replaces it, and expand
 * and save read it. A cancel request is handled in onStartCommand, before it is queued, so it can
 * set the volatile flags and stop the loader or expander that a running request is using.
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

public class Audio285199_PlaylistManager extends IntentService {

    /**
     * Intent actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on only in
     * onStartCommand.
     */
    static final String ACTION_LOAD = "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to the rest of the application; receivers tell
     * outcomes apart by these.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; unlike the action and broadcast names, these do not include "Audio285199." and
     * so do not start with getActionPrefix().
     */
    static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, which runs before any onHandleIntent call; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Creates an Load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio285199_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
        // this intent accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it is shared by every instance of the service and also by setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Load Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // The loader is kept in the field so that a cancel request or onDestroy can reach it while
        // load() is blocking.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is read before the load starts, so age is measured from when the
                // request began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Returns null without setting a status; onHandleIntent then sees the cancelled
                // loader and records CANCELLED_LOADING.
                if (playlistLoader.isCancelled()) {
                    return playlist;
                }

                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long fetchedAt = playlistLoader.timestamp;
                long age = now - fetchedAt;
                // Example: now=10,000, fetchedAt=4,000 gives age 6,000. With a max age of 5,000
                // the result is STALE and null is returned; with 0 it is accepted. A fetchedAt
                // later than now gives a negative age, which is also STALE when a max age is set.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);

                } else {
                    // Only this branch returns a non-null playlist. It tells AudioService, but it
                    // leaves currentPlaylist to the caller.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException fnfe) {
                // Catching FileNotFoundException before IOException gives a missing file the
                // NOT_FOUND status and not the generic loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get last saved status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been saved yet. The preference file name must match
        // the one setStatus uses, and Enum.valueOf throws if the stored name is not a
        // PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                context.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public Audio285199_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio285199_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.";
    }

    /**
     * Set the Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
        currentPlaylist = playlist;
    }

    /**
     * Save Playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // errorSaving starts out true, so a null playlist or a null or empty filename skips the
        // save and goes straight to the error broadcast.
        boolean errorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Let the rest of the application know that the playlist
            // is being saved.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy sees SAVING and leaves this save
            // running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // Cleared only after save() returns without throwing. An IOException sets it back
                // to true and leads to ERROR_SAVING below.
                errorSaving = false;

                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException ioe) {
                errorSaving = true;
                ioe.printStackTrace();

            }
        }

        // Broadcast an error message if a file was not saved
        if (errorSaving) {
            // This also runs when no save was tried. With a null filename, the error broadcast has
            // no EXTRA_FILENAME.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the current status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is updated first. commit() writes synchronously, so a readStatus
        // call from another component sees the new value at once.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Broadcast an ERROR intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the status that the caller set just before this call, such as ERROR_SAVING or
        // CANCELLED_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if the PlaylistManager is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the in-memory field, so it works from any ContextWrapper
        // without a reference to the service.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Check to see if a Playlist is currently loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Check to see if Playlist is currently saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expand may end with a save.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Cache local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader by setting its state directly, except when status is SAVING, so a save in
     * progress is allowed to finish. A pending or running expander is cancelled through cancel().
     */
    @Override
    public void onDestroy() {
        // Stop any asynchronous tasks
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a request that is
                // rejected passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the max age defaults to one day (86,400,000 ms);
                // createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and takes priority over any playlist
                    // the load returned.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. The
                        // NOT_LOADED broadcast carries that status so receivers can tell which one
                        // happened.
                        if (playlist != null) {

                            // Set as the current Playlist
                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                Audio285199_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }

                } else {
                    // Handles a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }
                return;
            }

            // Expand the current Playlist
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current Playlist
                Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs a playlist set by an earlier load, expand or setCurrentPlaylist
                // call.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured now so that the error broadcasts below can name the playlist.
                String currentPlaylistId = currentPlaylist.id;

                // A missing extra leaves a resource id of 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // The save flag is read only when filename is not the empty string. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Expand the Playlist
                Playlist playlist = null;
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;

                } else if (currentPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Provide access to cancel the expand operation
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (playlistExpander != null) {
                            // The arrays go to expand() in extra order (files, titles,
                            // descriptions, types), so the titles array becomes the second
                            // argument and the descriptions array the third.
                            String[] fileUrls = r.getStringArray(filesResId);
                            String[] artworkUrls = r.getStringArray(titlesResId);
                            String[] fileNames = r.getStringArray(descsResId);
                            String[] trackTypes = r.getStringArray(typesResId);
                            // These copy the current playlist's metadata so the expanded playlist
                            // keeps it.
                            playlistExpander.key = currentPlaylist.folder;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.category = currentPlaylist.category;
                            playlistExpander.version = currentPlaylist.version;

                            playlist = playlistExpander.expand(
                                    fileUrls, artworkUrls, fileNames, trackTypes).build();
                        }
                    }
                }

                // Cancellation wins even when expand() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);

                } else if (playlist != null) {
                    // Order: set the status, tell AudioService, replace the shared playlist,
                    // broadcast, then save if asked. A save then moves the status from EXPANDED to
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    // Set expanded Playlist as the new current Playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio285199_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save the expanded Playlist if requested.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);

                }
                return;
            }

            // Save the current Playlist
            if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist moves this straight to ERROR_SAVING and
                // broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches a
            // request the worker thread is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
