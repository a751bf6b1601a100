/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step writes its PlaylistStatus both to the
 * status field and to SharedPreferences, so the static query helpers can check progress from any
 * component. The static currentPlaylist links the steps: a successful load or expand replaces it,
 * and expand and save read it, so an expand or save with no prior load or setCurrentPlaylist ends
 * in an error status. Cancel intents are acted on in onStartCommand on the main thread by flagging
 * the live loader and expander, and the worker checks those flags after each job.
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

public class Audio324555_PlaylistManager extends IntentService {
    static final String PACKAGE_NAME = "com.evnelia.moba.ml.yuassana.Audio324555";
    static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    static final String BROADCAST_ACTION_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use the bare package prefix without the Audio324555 suffix, unlike the action and
     * broadcast strings.
     */
    static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the SharedPreferences file that holds the persisted status under the key STATUS.
     */
    static final String PLAYLIST_MANAGER_PREFERENCES_KEY = PACKAGE_NAME + ".PlaylistManager";
    /**
     * Static so it outlives one service instance: an IntentService stops when its queue empties,
     * yet a later expand or save still finds the playlist loaded before.
     */
    static private Playlist currentPlaylist;
    /**
     * These volatile fields cross threads: onHandleIntent runs on the worker thread, while
     * onStartCommand and onDestroy run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast below can use
     * it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio324555_PlaylistManager() {
        super("Audio324555_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist; a load intent
     * without this extra would default to one day instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio324555_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader reports busy or
     * finished; the reason is left in status (ERROR_LOADING when finished) except in the busy
     * case, which the caller reports as a cancel.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from when the request started
                // and not after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled load returns null with status still LOADING; onHandleIntent then
                // sees loader.isCancelled and records CANCELLED_LOADING.
                if (loader.isCancelled()) return playlist;
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age is
                // 90,000,000 and the result is STALE; a timestamp later than now gives a negative
                // age, also STALE, and maxAge 0 skips the test.
                long age = now - loader.timestamp;
                if (maxAgeInMillisecs > 0L && (age < 0L || age > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService gets the playlist here, before onHandleIntent broadcasts it.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when nothing is stored; valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio324555_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    /**
     * Common prefix of every ACTION_ and BROADCAST_ACTION_ string above.
     */
    public static String getActionPrefix(){
        return PACKAGE_NAME + ".PlaylistManager.";
    }
    /**
     * Lets other code supply the playlist that EXPAND and SAVE will read, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast; a null
        // filename is simply left out of that broadcast.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving goes through a loader wrapping the playlist, kept in the loader field where
        // onDestroy can see it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playlistFilename);
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast and event
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }
    /**
     * commit writes synchronously, so the persisted value is in place before the caller's next
     * step, such as a broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(Audio324555_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * The status extra comes from the field, so callers must call setStatus first for the
     * broadcast to carry the right reason.
     */
    private void broadcastError(String playlistFilename, String expandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (expandedPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These helpers read the persisted value, not the field, so they need no service instance and
     * still report the last state after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled when the service is destroyed, but not while
        // status is SAVING, so a running save can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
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
            if (ACTION_LOAD.equals(action)) { // Load playlist
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (playlistFilename != null && !"".equals(playlistFilename)) {

                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeInMillisecs);

                    // Cancellation wins over any result: the flag from onStartCommand, a cancelled
                    // loader, or an expander cancelled earlier in this same instance all give
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast and event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status holds the reason left by loadPlaylist, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded or set; without one it fails with no
                // filename or id in the error broadcast.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The source id is kept so cancel and error broadcasts still name the playlist
                // being expanded.
                String expandedPlaylistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0 when missing; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must pass
                // all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true; a null filename passes the empty-string
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean performSaving = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source's id, name and metadata, with folder
                        // becoming key, and builds a new playlist from the four arrays.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.key = sourcePlaylist.folder;
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;
                            expander.version = sourcePlaylist.version;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns because onStartCommand may cancel the expander
                // while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Broadcast and event
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so a save failure arrives as a
                    // separate error broadcast while the expansion stands.
                    if (performSaving) savePlaylist(expandedPlaylist, playlistFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save playlist
                // SAVING is set before savePlaylist validates, so isSavingOrExpanding is true at
                // once; the playlist saved is whatever currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) { // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent would see it only after the current job, so cancelling happens here; the
        // intent still goes to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { // Cancel loading or expanding
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf ends the service, and onDestroy then cancels any load or expander still in
            // progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
