/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, choosing the work
 * by the action string of each queued intent. Every status change goes to an in-memory field and
 * is also committed to SharedPreferences, so the static queries such as getStatus and isLoading
 * can read progress from other components. The static loadedPlaylist is the shared state between
 * requests: a load sets it, an expand reads it and replaces it with the expanded result, and a
 * save writes it out, so expand and save depend on an earlier load or setLoadedPlaylist. Results
 * go out as local broadcasts. A cancel is caught in onStartCommand on the main thread, so it can
 * reach work already running.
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

public class Audio318251_PlaylistManager extends IntentService {
    /**
     * Read on the main thread in onDestroy while the worker writes it, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, by a cancel intent, so any later load or expand on this service
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, so a cancel or onDestroy marks the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and is shared by every request in
     * the process.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the playlist only for a fresh load; a cancelled, failed, stale or missing file gives
     * null. On a cancelled load no status is set here, so it stays LOADING until the caller
     * detects the cancel and records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist resultPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before the read, so time spent loading does not add to the measured age.
                long nowMS = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    resultPlaylist = null;
                    if (this.loader.isFailed()) {
                        errorStatus = PlaylistStatus.ERROR_LOADING;
                    }
                } else {
                    long loadedAgeMS = nowMS - this.loader.timestamp;
                    // A max age of zero or less skips the check. For example, a timestamp 10 hours
                    // old (36000000 ms) against the default 86400000 ms is accepted, while a
                    // negative age, meaning a timestamp after nowMS, counts as stale.
                    if (maxAgeMS <= 0 || (loadedAgeMS >= 0 && loadedAgeMS <= maxAgeMS)) {
                        resultPlaylist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(resultPlaylist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                        resultPlaylist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                resultPlaylist = null;
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                resultPlaylist = null;
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The status is only overwritten on an exception or a failed load; the success and stale branches have
            // already set their own status.
            if (errorStatus != null) {
                this.setStatus(errorStatus);
            }
        }
        return resultPlaylist;
    }

    /**
     * A null or empty filename, or a null playlist, ends as ERROR_SAVING with an error broadcast
     * and nothing written. Otherwise the playlist is wrapped in a new loader that writes it, and
     * the result is broadcast as PLAYLIST_SAVED or as an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)||(filename == null)||("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Stored in the field so a cancel during the save can reach this loader; onDestroy leaves
        // it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        } else {
            boolean wasSaved = false;
            try {
                this.loader.save(this, filename);
                wasSaved = true;
            } catch (IOException e) {
                wasSaved = false;
                e.printStackTrace();
            }
            if (wasSaved) {
                this.setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(localIntent);
            } else {
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, getStatus in another component already
     * sees the new value. The status must be non-null because name() is called on it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREFS_STATUS, status.name());
                prefsEdit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the error status before calling
        // this method.
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.";
    /**
     * Lets other code build or match the action strings that share this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * These public actions are what receivers register for. Each carries the filename or playlist
     * id as extras where known.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * The intent names this class, so passing it to startService queues it for onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Intent that loads the playlist file in the background, with no age limit
        Intent localIntent = new Intent(ACTION_LOAD, null, context, Audio318251_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }
    /**
     * Gives UNKNOWN until a status has been stored. Enum.valueOf throws IllegalArgumentException
     * for a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    /**
     * Seeds the shared playlist that the expand and save actions work on, without a load.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio318251_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    static Playlist getLoadedPlaylist() {
        return Audio318251_PlaylistManager.loadedPlaylist;
    }

    public Audio318251_PlaylistManager() {
        super(Audio318251_PlaylistManager.class.getSimpleName());
        // Only the field is set here; the stored preference keeps whatever an earlier instance
        // wrote until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the manager is ready for every broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled while the status is SAVING, so a save in
        // progress can finish. A pending or running expander is always cancelled.
        if ((this.status != PlaylistStatus.SAVING)&&
                (this.loader!=null)&&
                (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander!=null)&&(this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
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
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the age limit is 86400000 ms (24 hours); createLoadIntent always
            // passes 0, which disables it.
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null)||("".equals(filename))) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMS);
            // Any of the flag, the loader or an expander left over from an earlier expand on this
            // instance makes the load count as cancelled, and CANCELLED_LOADING replaces whatever
            // loadPlaylist recorded.
            if (this.cancelled ||
                    ((this.loader != null) && this.loader.isCancelled()) ||
                    ((this.expander != null) && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
            } else {
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver can fetch it at once through
                        // getLoadedPlaylist.
                        Audio318251_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING), so
                    // receivers can tell why nothing loaded.
                    localIntent.putExtra(EXTRA_STATUS, this.status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(localIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist from an earlier load or setLoadedPlaylist; without one it
            // ends as ERROR_EXPANDING.
            final Playlist loadedPlaylist = Audio318251_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = loadedPlaylist.id;
            // Each resource id falls back to 0 when the extra is missing.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns the save off. A null filename keeps the flag's value, and if
            // the flag is true, savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    "".equals(saveToFilename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The new expander gets the loaded playlist's id, name and the metadata below,
                    // so the expanded playlist keeps them.
                    this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    if (this.expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.key = loadedPlaylist.folder;
                        this.expander.description = loadedPlaylist.description;
                        this.expander.author = loadedPlaylist.author;
                        this.expander.category = loadedPlaylist.category;
                        this.expander.version = loadedPlaylist.version;
                        // The four string arrays from resources go to expand together, and build
                        // produces a new playlist object.
                        expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked first, so an expander cancelled mid-run is reported as
            // CANCELLED_EXPANDING even if build returned a playlist.
            if ((this.expander != null) && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // This is given the expanded playlist; the expanded one replaces
                // loadedPlaylist only just below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist becomes the expanded one, so a later SAVE writes the
                    // expanded version.
                    Audio318251_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(localIntent);
                }
                if (saveAfterExpanding) {
                    // Runs on the same worker thread after the broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    this.savePlaylist(expandedPlaylist, saveToFilename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared field holds at the moment this intent is handled, which
            // can be a playlist set by an earlier load or expand.
            Playlist loadedPlaylist = Audio318251_PlaylistManager.loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here so that it reaches work already running in onHandleIntent
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The superclass still queues every intent, including a cancel, whose branch in
        // onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
