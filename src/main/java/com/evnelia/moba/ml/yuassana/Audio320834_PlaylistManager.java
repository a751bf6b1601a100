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
 * <p>IntentService to manage playlist loading, expanding, saving etc
 */
public class Audio320834_PlaylistManager extends IntentService {
    // Actions for this intent service.
    private static final String ACTION_PREFIX =
        "com.evnelia.moba.ml.yuassana.Audio320834.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Additional extra parameters for this intent service.
    private static final String EXTRA_PREFIX =
        "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcast intents used by this service.  To receive broadcasts, use IntentFilters with
    // each of these actions listed, and add a category of "Intent.CATEGORY_DEFAULT".
    private static final String BCAST_PREFIX =
        "com.evnelia.moba.ml.yuassana.Audio320834.PlaylistManager.broadcast.";
    private static final String BCAST_ERROR     = BCAST_PREFIX + "ERROR";
    private static final String BCAST_SAVED     = BCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BCAST_LOADED    = BCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BCAST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_EXPANDED  = BCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Shared preferences holding the playlist status.
    private static final String PREFS_NAME =
        "com.evnelia.moba.ml.yuassana.Audio320834.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Current playlist
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    // Used to load and to expand the playlist.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static factory method for creating an intent to load a playlist from persistent storage.
     *
     * @param context  Needed to create the intent.
     * @param filename Name of the file to load the playlist from.
     * @return constructed Intent object
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio320834_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Always load it, regardless of age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * No-arg constructor as required for intent services.
     */
    public Audio320834_PlaylistManager() {
        super("Audio320834_PlaylistManager");
    }

    /**
     * <p>Load the specified playlist from persistent storage.
     *
     * @param filename name (without path) of playlist file to load
     * @param maxAgeMilliseconds maximum age of the playlist to load (current time - mtime)
     * @return loaded playlist, or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null; a failure is marked ERROR_LOADING, and
                // the caller reports a cancel.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The age is measured from the time taken before load() started, so slow reads
                    // do not make the file look older.
                    long age = now - loader.timestamp;
                    // A negative age (file mtime after the read began) is treated as too old. For
                    // example, with a max of 86400000 ms, a file modified 90000000 ms ago is
                    // marked STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Publish the playlist to the music service.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * <p>Read the playlist status from non-volatile storage.
     *
     * @param cw Needed to access the shared preferences.
     * @return status If an error occurs, will be PlaylistStatus.UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming an
            // enum value breaks statuses that were already persisted.
            status = PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return The playlist action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist to the one that's passed in.
     * @param playlist Playlist to use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * <p>Save the playlist to persistent storage.
     *
     * @param playlist playlist object to persist
     * @param filename the filename for persisting it
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is rejected before SAVING is set, so the stored status goes straight
        // to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Failed to save, notify the UI.
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader here means onDestroy and cancellation act on the save persister, not on
        // any earlier load persister.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Publish an intent that this playlist got saved.
                Intent savedIntent = new Intent();
                savedIntent.setAction(BCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * <p>Sets the playlist status marker to the specified state.
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Set the shared preference.  This value can be read at any time by any client.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * <p>Broadcasts an error that occurred during loading or expanding, etc., along with the
     * current status.
     * @param filename Name of the file involved in the error.
     * @param playlistId ID of the playlist involved in the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so setStatus must be called before this to report the
        // right error.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * @return The current in-memory playlist, or null if it hasn't been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return True if this service is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return True if this service is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return True if this service is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel anything in progress if possible.  The loader is left alone while saving, so that
        // the output file is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executed in a background thread to handle the requested action as a blocking call.
     * @param intent Intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The cancel check comes before the null check, so a cancelled load is reported as
                // CANCELLED_LOADING even when a playlist was returned.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Publish an intent that this playlist is now available.
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BCAST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful, uncancelled load.
                        // On every other path the previous playlist stays.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Playlist wasn't loaded.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BCAST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                Playlist newPlaylist = null;
                // Get the expand parameters.
                final int fileTitlesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is turned off only for an empty filename. A null filename still passes
                // here and is then rejected inside savePlaylist.
                final boolean save =
                    !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            // Expand the playlist from the resources provided.
                            String[] fileTitles = res.getStringArray(fileTitlesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.key = oldPlaylist.folder;
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            expander.version = oldPlaylist.version;
                            newPlaylist = expander
                                .expand(fileTitles, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // This check runs after the expander has finished, because cancel() from
                // onStartCommand can arrive on the main thread while expand() is still running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the music service of the expansion.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    // Publish an intent that this playlist is now available.
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BCAST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (save) {
                        // This save is done synchronously in the same intent, so the SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING at once if currentPlaylist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                // Get the filename parameter
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called in the main thread.  Cancels loading and expanding operations if they're in progress.
     * @param intent Intent that was just started.
     * @param flags Flags for starting this particular intent.
     * @param startId Unique ID associated with this intent.
     * @return Status to use
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That is what lets CANCEL
        // interrupt work that onHandleIntent is still blocking on.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // For cancellation, we don't wait for the queued actions:  it needs to happen
            // immediately.  This is done by setting the cancelled flag, and then cancelling the
            // loader and the expander.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
