/*
 * Runs playlist loading, expanding and saving as queued background requests, and reports each
 * outcome through local broadcasts and a status name stored in shared preferences. Callers send
 * LOAD, EXPAND or SAVE intents, and onHandleIntent handles them one at a time on the worker
 * thread. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the
 * loader or expander while they run. A successful load puts its playlist in the static
 * currentPlaylist, which EXPAND reads and replaces and SAVE writes out, so those two need a prior
 * load or setCurrentPlaylist call. Static helpers read the stored status so other components can
 * ask whether work is under way.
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

public class Audio320046_PlaylistManager extends IntentService {
    /**
     * Prefix returned by getActionPrefix; every action and broadcast name below starts with it,
     * but the extra keys use a shorter prefix without the Audio320046 part.
     */
    private static final String Audio320046_PlaylistManager = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.";
    /**
     * Shared-preferences file that holds the status under the STATUS key, so it outlives this
     * service instance.
     */
    private static final String Audio320046_PlaylistManager_PREFS = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager";
    private static final String Audio320046_PlaylistManager_ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.action.CANCEL";
    private static final String Audio320046_PlaylistManager_ACTION_EXPAND = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.action.EXPAND";
    private static final String Audio320046_PlaylistManager_ACTION_LOAD = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.action.LOAD";
    private static final String Audio320046_PlaylistManager_ACTION_SAVE = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.action.SAVE";
    private static final String Audio320046_PlaylistManager_BROADCAST_ERROR = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.ERROR";
    private static final String Audio320046_PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String Audio320046_PlaylistManager_BROADCAST_PLAYLIST_LOADED = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String Audio320046_PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String Audio320046_PlaylistManager_BROADCAST_PLAYLIST_SAVED = "com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String Audio320046_PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String Audio320046_PlaylistManager_EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    private static final String Audio320046_PlaylistManager_EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    private static final String Audio320046_PlaylistManager_EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String Audio320046_PlaylistManager_EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    private static final String Audio320046_PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String Audio320046_PlaylistManager_EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    private static final String Audio320046_PlaylistManager_EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String Audio320046_PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String Audio320046_PlaylistManager_STATUS = "STATUS";
    /**
     * Static, so it survives between service instances and the static getters can read it without
     * a running service.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent and never cleared here, so once set it makes later requests in
     * the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcast extras read it instead of going back to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander fields are volatile because onStartCommand and onDestroy touch them
     * on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent without
     * this extra gets a 24-hour limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio320046_PlaylistManager_ACTION_LOAD, null, context, Audio320046_PlaylistManager.class);
        intent.putExtra(Audio320046_PlaylistManager_EXTRA_FILENAME, fileName);
        intent.putExtra(Audio320046_PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished and is fresh enough; a stale, cancelled,
     * missing or failed load returns null with the status set, and the caller picks the broadcast
     * from that.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the age is measured from when the request began
            // rather than from after a slow read.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                // Example: with maxAgeMillis 86,400,000 and a timestamp 172,800,000 ms before now,
                // the age exceeds the limit, the status becomes STALE and null is returned.
                long timestamp = this.loader.timestamp;
                long age = currentTimeMillis - timestamp;
                // A stored playlist older than the allowed age (or dated in the future) is not used
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (!this.loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stores by enum name, so valueOf gets back the same constant;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio320046_PlaylistManager_PREFS, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(Audio320046_PlaylistManager_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(Audio320046_PlaylistManager_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return Audio320046_PlaylistManager;
    }

    /**
     * Lets other code provide the playlist that a later EXPAND or SAVE request works on, without
     * loading one first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes SAVING, then SAVED with a saved broadcast, or
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field so cancellation can reach it, though onDestroy leaves the
        // loader alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio320046_PlaylistManager_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(Audio320046_PlaylistManager_EXTRA_FILENAME, fileName);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates the in-memory status and stores its name; commit writes synchronously, so a
     * getStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(Audio320046_PlaylistManager_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(Audio320046_PlaylistManager_STATUS, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name, and carry a file name or playlist id
     * only when one is given, so receivers tell failures apart by status.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio320046_PlaylistManager_BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audio320046_PlaylistManager_EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(Audio320046_PlaylistManager_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio320046_PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well, so a caller waiting on this also waits out an
     * expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the shared status, which holds only the latest step, so during an expand that goes on
     * to save it moves from EXPANDING to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio320046_PlaylistManager() {
        super("Audio320046_PlaylistManager");
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Created here, before any request is handled, because every branch of onHandleIntent may
        // send a broadcast.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Cancels an active load or save when the service is torn down, except while the status is
        // SAVING, so a save being written is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio320046_PlaylistManager_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Audio320046_PlaylistManager_EXTRA_FILENAME);
                // When the extra is missing, the default of 86,400,000 ms (24 hours) applies;
                // createLoadIntent passes 0 to turn the check off.
                long maxAgeMillis = intent.getLongExtra(Audio320046_PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                    // A result is reported only if neither the service, the loader nor an expander
                    // was cancelled; any cancellation falls through to CANCELLED_LOADING below.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())) {
                        if (this.expander == null || !this.expander.isCancelled()) {
                            if (loaded != null) {
                                if (loaded != null) {
                                    Intent loadedIntent = new Intent();
                                    loadedIntent.setAction(Audio320046_PlaylistManager_BROADCAST_PLAYLIST_LOADED);
                                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                                    // Set before the broadcast so receivers that call
                                    // getCurrentPlaylist already get the new playlist.
                                    currentPlaylist = loaded;
                                    loadedIntent.putExtra(Audio320046_PlaylistManager_EXTRA_FILENAME, fileName);
                                    loadedIntent.putExtra(Audio320046_PlaylistManager_EXTRA_PLAYLIST_ID, loaded.id);
                                    this.broadcaster.sendBroadcast(loadedIntent);
                                }
                            } else {
                                // Reached when loadPlaylist returned null without a cancellation,
                                // so the status extra tells receivers why: STALE, NOT_FOUND or
                                // ERROR_LOADING.
                                Intent notLoadedIntent = new Intent();
                                notLoadedIntent.setAction(Audio320046_PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
                                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                                notLoadedIntent.putExtra(Audio320046_PlaylistManager_EXTRA_STATUS, this.status.name());
                                notLoadedIntent.putExtra(Audio320046_PlaylistManager_EXTRA_FILENAME, fileName);
                                this.broadcaster.sendBroadcast(notLoadedIntent);
                            }
                            return;
                        }
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // A missing or empty file name fails without trying a load; the error
                    // broadcast then carries no file name if it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (Audio320046_PlaylistManager_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // Taken before expanding so the error broadcasts below still name the source
                    // playlist even when no expanded playlist is built.
                    String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0, so the caller must supply all four array ids
                    // for getStringArray to find them.
                    int filesResId = intent.getIntExtra(Audio320046_PlaylistManager_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio320046_PlaylistManager_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio320046_PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio320046_PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(Audio320046_PlaylistManager_EXTRA_FILENAME);
                    boolean saveAfterExpanding = true;
                    // Saving needs the flag set and a non-empty name; a missing file name with the
                    // flag set still tries to save, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(fileName) || !intent.getBooleanExtra(Audio320046_PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = false;
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source id and name here, and the source
                            // metadata below, so the expanded playlist keeps the same identity and
                            // details.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.key = sourcePlaylist.folder;
                                this.expander.description = sourcePlaylist.description;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.category = sourcePlaylist.category;
                                this.expander.version = sourcePlaylist.version;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built just as a
                    // cancel came in is dropped and CANCELLED_EXPANDING is reported.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener gets the expanded playlist, and currentPlaylist becomes the
                        // expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio320046_PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(Audio320046_PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers learn of the new
                        // playlist before the status moves to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio320046_PlaylistManager_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if none was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Audio320046_PlaylistManager_EXTRA_FILENAME));
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Audio320046_PlaylistManager_ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // CANCEL intents are still queued, but onHandleIntent has no branch for them, so nothing
        // more happens to them there.
        return super.onStartCommand(intent, flags, startId);
    }
}
