/*
 * Background service that loads, expands and saves one playlist on its worker thread, choosing the
 * work from the action string of each incoming intent. onHandleIntent sends LOAD through
 * loadPlaylist, builds an expanded playlist for EXPAND from four string-array resources and can
 * follow it with savePlaylist, and handles SAVE through savePlaylist directly. Each step records a
 * PlaylistStatus in the status field and in private shared preferences, so the static
 * isLoading-style helpers can check progress from another component, and results go out as local
 * broadcasts. The static loadedPlaylist carries the playlist from LOAD to EXPAND and SAVE, so
 * those two need an earlier load or setLoadedPlaylist. CANCEL is handled in onStartCommand.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio320068_PlaylistManager extends IntentService {

    /**
     * PREFIX ends in a dot, so the action and broadcast names built from it read as dotted names.
     * The shared-preferences file name is PREFIX without that trailing dot.
     */
    private static final String PREFIX = "com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.";
    private static final String PREFIX_ACTION = PREFIX + "action.";
    private static final String PREFIX_EXTRA = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";
    private static final String PREFIX_BROADCAST = PREFIX + "broadcast.";

    /**
     * Request actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, and CANCEL is handled
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = PREFIX_ACTION + "LOAD";
    private static final String ACTION_EXPAND = PREFIX_ACTION + "EXPAND";
    private static final String ACTION_SAVE = PREFIX_ACTION + "SAVE";
    private static final String ACTION_CANCEL = PREFIX_ACTION + "CANCEL";

    private static final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISEC = PREFIX_EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";

    /**
     * Result actions sent through the local broadcaster, each tagged with CATEGORY_DEFAULT; ERROR
     * carries the current status name.
     */
    private static final String ACTION_PLAYLIST_LOADED = PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX_BROADCAST + "ERROR";

    // Shared preferences names and keys
    private static final String SHARED_PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    /**
     * setStatus stores the enum constant's name under this key, and readStatus turns it back with
     * valueOf.
     */
    private static final String STATE_KEY = "STATUS";

    /**
     * Assigned in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread. Each holds the object of the latest load or save,
     * or the latest expansion, so a cancel reaches whichever operation is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Audio320068_PlaylistManager() {
        super("Audio320068_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age. The one-day default
     * in onHandleIntent applies only when this extra is missing.
     */
    static Intent createLoadIntent(Context context, String baseFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio320068_PlaylistManager.class);
        intent.putExtra(Audio320068_PlaylistManager.EXTRA_FILENAME, baseFilename);
        intent.putExtra(Audio320068_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }

    /**
     * Takes 'now' before loading and compares it with the loader's timestamp. For example,
     * maxAgeMillis 86400000 with a timestamp 3600000 ms earlier gives an age of 3600000, so the
     * result is FRESH. A timestamp later than 'now' gives a negative age and counts as STALE. The
     * method returns null when the playlist is stale, missing, failed or cancelled. On
     * cancellation it leaves the status at LOADING and lets onHandleIntent report it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores loadedPlaylist and
                        // sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(Audio320068_PlaylistManager.STATE_KEY)) {
            state = PlaylistStatus.valueOf(settings.getString(Audio320068_PlaylistManager.STATE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return state;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Needs a non-null playlist and a non-empty name. If either is missing, or the save throws
     * IOException, the method falls through to ERROR_SAVING and an error broadcast. The early
     * return on success skips that path. The saving loader is stored in the field so
     * onStartCommand can reach it.
     */
    @SuppressWarnings("deprecation")
    private void savePlaylist(Playlist playlist, String baseFilename) {
        if (playlist != null && baseFilename != null && !"".equals(baseFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, baseFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, baseFilename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(baseFilename, null);
    }

    /**
     * The field is updated first, then commit writes synchronously. When this returns, readStatus
     * in another component already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATE_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String baseFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (baseFilename != null) {
            intent.putExtra(EXTRA_FILENAME, baseFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so destroying the service
        // does not cancel a save in progress. Pending or running expansions are always cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is saved as LOADING before any checks, so other components see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day, used only when the intent has no max-age extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000L);
                if (baseFilename == null || "".equals(baseFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(baseFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(baseFilename, maxAgeMillisecs);
                // Checked after loading returns. The expander test covers an expansion cancelled
                // earlier in this same instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(baseFilename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is set before the broadcast, so receivers that call
                        // getLoadedPlaylist get the new playlist.
                        loadedPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, baseFilename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, baseFilename);
                    broadcaster.sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist currently held by this manager
                String baseFilename;
                String originalPlaylistId;
                boolean saveAfterExpanding = false;
                // EXPAND works only on a playlist that was loaded or set earlier. Without one it
                // reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    originalPlaylistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The caller must supply all four ids. 0 names no resource, so getStringArray
                // would throw Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                baseFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false. savePlaylist
                // then rejects it and reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(baseFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // The cancel flag is checked before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is built from the loaded playlist's id and name and takes
                        // the rest of its metadata from the original. Only the track lists come
                        // from the resources.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.key = playlist.folder;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so an expansion cancelled mid-way
                // reports CANCELLED_EXPANDING with the original id, even if it returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notifies with the expanded playlist; loadedPlaylist is replaced just
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces loadedPlaylist before the broadcast. A
                        // later SAVE then writes this expanded version.
                        loadedPlaylist = expandedPlaylist;
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                    if (saveAfterExpanding) {
                        // Saving overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING, so
                        // the stored status shows the last step.
                        savePlaylist(expandedPlaylist, baseFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. With no loaded
                // playlist it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, baseFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before the intent is queued. A CANCEL
        // therefore takes effect during a running load or expansion instead of waiting behind it.
        // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
        // stopSelf leads to onDestroy, which cancels again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel all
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
