/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to listeners in the same process through local broadcasts.
 * onHandleIntent dispatches on the intent action. Loading goes through loadPlaylist. Expansion
 * builds a new playlist from four resource string arrays and can chain into savePlaylist. Every
 * step records its state through setStatus, which also persists the status name so the static
 * helpers can read it from any context. The current playlist is a static field shared by every
 * caller, and cancel requests are caught early in onStartCommand.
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

public class Audio325140_PlaylistManager extends IntentService {
    /**
     * All request actions and, through BROADCAST_PREFIX, all broadcast actions start with this
     * prefix; getActionPrefix exposes it to other classes.
     */
    private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Private preferences file holding the last status name under PREFERENCE_STATUS; setStatus
     * writes it and getStatus reads it.
     */
    private static final String PREFERENCE_FILE = "com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Keys built from this prefix are read from requests, and EXTRA_FILENAME, EXTRA_STATUS and
     * EXTRA_PLAYLIST_ID are also written into the broadcast replies.
     */
    private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Staleness limit in milliseconds; when the extra is absent, onHandleIntent falls back to one
     * day, 24*60*60*1000 = 86,400,000.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays handed to the expander; an absent extra yields 0, which is
     * not a valid resource id.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also needs EXTRA_FILENAME in the same intent, since savePlaylist
     * rejects a null or empty name.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS with the status name, plus the file name or playlist id
     * when one is known.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Current playlist (loaded or expanded)
    private static Playlist currentPlaylist;

    // Loader used to read and write the playlist file
    private volatile Playlist.PlaylistLoader storage;

    // Playlist expander
    private volatile Playlist.PlaylistExpander expander;

    // Status of the current or most recent operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand and read on the worker thread, hence volatile;
     * onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    // Broadcast manager to notify clients that the playlist was loaded/expanded/saved/failed
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a write in progress is left to
        // finish; a pending or running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.storage != null && (this.storage.isLoading() || this.storage.isSaving())) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    public Audio325140_PlaylistManager() {
        super("Audio325140_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would see it only after the queued work ahead of it. Setting the flag
            // and the loader and expander states here lets the running operation notice the
            // cancel.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The super call still queues every intent, so a cancel intent also reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty file name skips loading entirely and reports ERROR_LOADING
                // through an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a loaded result: a playlist that finished loading is
                    // still dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist; the status name goes out so receivers
                        // can tell them apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the shared field keeps this run on one playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistID = null;

                if (playlist != null) {
                    playlistID = playlist.id;

                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With no filename extra, filename is null and !"".equals(null) is true, so
                    // saving can still be requested; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked before any resources are read, and the handler
                    // returns at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Expand the current playlist
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are passed to expand in this order; an id of 0
                                // makes getStringArray throw Resources.NotFoundException.
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Metadata is copied from the source playlist, and its folder
                                // becomes the expander's key.
                                expander.key = playlist.folder;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;

                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after expand returns and overrides any playlist it
                    // built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist. currentPlaylist
                        // is only replaced a few lines below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast that the playlist was expanded
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only after AudioService has received the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the new playlist, if saving was requested
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVED or ERROR_SAVING, so after
                            // expand-and-save the stored status is no longer EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist, playlistID is still null, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, loaded or expanded; a null playlist or file
                // name ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.isFailed()) {
                    long eTime = now - storage.timestamp;
                    // A timestamp in the future, eTime < 0, also counts as stale. Example: with
                    // maxAge 86,400,000 and a timestamp two days back, eTime = 172,800,000 >
                    // maxAge, so the status is STALE and null is returned. maxAge 0 disables the
                    // check.
                    if (maxAge > 0 && (eTime < 0 || eTime > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field; onDestroy leaves it alone
            // while the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            } else {
                return;
            }
        } else {
            error = true;
        }

        // Invalid input and a failed write share this path, ending in ERROR_SAVING and an error
        // broadcast with the file name.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                // commit writes synchronously, so getStatus called right afterwards from another
                // component reads the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**************************************************************
     *  STATIC METHODS
     **************************************************************/

    static Intent buildLoadIntent(Context context, String filename) {
        // An explicit intent that targets this service directly.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio325140_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);

        if (settings != null && settings.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio325140_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
