/*
 * Loads, expands and saves one playlist on a background worker, reporting each outcome as a local
 * broadcast and writing its progress as a status name into private shared preferences, which other
 * components query through the static readers. A load goes through loadPlaylist, which rejects
 * files whose timestamp is older than a maximum age; a loaded playlist is passed to AudioService
 * and stored as the static current playlist by broadcast. Expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, then can save it. Cancel is handled
 * in onStartCommand by setting flags that the worker checks after loading or expanding.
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
 * IntentService runs onHandleIntent for queued intents one at a time on a single worker thread, so
 * load, expand and save never overlap within one instance; only cancel acts outside that queue.
 */
public class Audio318292_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio318292.";
    static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private static final String LOADED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String SAVED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXPANDED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Both setStatus and readStatus use this preferences file; the single key PLAYLIST_STATE holds
     * the enum name.
     */
    static final String PLAYLIST_PREFERENCES = ACTION_PREFIX + "PlaylistManager";
    private static final String PLAYLIST_STATE = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a load intent lacks the max-age
     * extra; createLoadIntent always supplies 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE = 1000L * 60 * 60 * 24;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Last value given to setStatus in this instance; the broadcasts copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance; written by broadcast, broadcastExpanded and
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here resets this flag, so once cancel arrives every later load or expand in this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio318292_PlaylistManager() {
        super("Audio318292_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_STATE)) {
                String statusAsString = preferences.getString(PLAYLIST_STATE,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusAsString);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isBusySaving also counts it as saving, because an expand
     * can end in savePlaylist.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus existingStatus = readStatus(cw);
        return existingStatus == PlaylistStatus.LOADING ||
                existingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper cw) {
        PlaylistStatus existingStatus = readStatus(cw);
        return existingStatus == PlaylistStatus.SAVING ||
                existingStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATE, s.name());
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, ctx, Audio318292_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return msgIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write is not marked cancelled; in any
        // other status a loader still loading or saving is marked CANCELLED, and a running or
        // pending expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            // A null or empty name is reported as ERROR_LOADING without touching the loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, so it wins even over a loaded
                // playlist and overwrites FRESH with CANCELLED_LOADING; an expander left from an
                // earlier expand also counts.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (p != null) {
                        broadcast(p, filename);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Uses the playlist stored by an earlier load, expand or setCurrentPlaylist.
            Playlist p = currentPlaylist;
            if (p != null) {
                Playlist expandedList = null;
                String currPlaylistId = p.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets id and name here and the rest of the metadata below,
                        // with expander.key taken from p.folder.
                        expander = new Playlist.PlaylistExpander(p.id, p.name);
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.key = p.folder;
                            expander.description = p.description;
                            expander.author = p.author;
                            expander.category = p.category;
                            expander.version = p.version;
                            expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expand is seen here through the expander and
                // reported instead of the result.
                if (expander != null &&
                        expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylistId);
                } else if (expandedList != null) {
                    // Order: status EXPANDED, AudioService is told, broadcastExpanded makes the
                    // result the current playlist, then an optional save moves status on to SAVING
                    // and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedList);
                    broadcastExpanded(expandedList);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedList, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currPlaylistId);
                }
            } else {
                // With no current playlist the error carries neither filename nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a null or empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            Playlist p = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from when the load started.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: currentTime 90,000,000 and timestamp 0 give age 90,000,000, above
                    // the one-day default of 86,400,000, so status becomes STALE and null is
                    // returned. A timestamp later than currentTime gives a negative age, also
                    // STALE unless maxAge <= 0.
                    long age = currentTime - loader.timestamp;
                    if (maxAge <= 0 ||
                            (age >= 0 && age <= maxAge)) {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before broadcast stores the playlist as current.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during the save reaches this saving loader,
            // while onDestroy skips it because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Besides broadcasting, this makes playlist the current one; playlist must be non-null since
     * its id is read.
     */
    private void broadcast(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra comes from the field, so setStatus must run before this; every caller here
     * does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(ERROR_BROADCAST);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
}
