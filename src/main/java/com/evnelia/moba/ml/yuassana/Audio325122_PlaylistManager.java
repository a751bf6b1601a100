/*
 * Runs playlist loading, expanding and saving as queued background work. Each outcome is reported
 * through local broadcasts and through a status name stored in private shared preferences. Intents
 * are handled one at a time on the IntentService worker thread. A cancel request is caught earlier
 * in onStartCommand, so it can flag and stop the loader or expander already in use. The loaded or
 * expanded playlist sits in a static slot that expand and save read, so both depend on an earlier
 * successful load or expand, while static readers let other components poll the stored status.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio325122_PlaylistManager extends IntentService {

    /**
     * Names the preference file holding the status and prefixes every action and broadcast action
     * here; the extra keys use a shorter prefix and do not start with it.
     */
    private static final String ACTION_BASE_NAME = "com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_BASE_NAME + ".";
    }

    public Audio325122_PlaylistManager() {
        super("Audio325122_PlaylistManager");
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and never cleared, so once it is set every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by saveStatus; broadcastError and the not-loaded broadcast
     * read it, so it names the outcome being reported.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; cancel and onDestroy reach it from the main thread
     * while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static final String ACTION_LOAD = "com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared across service instances: load and expand store their result here, and expand and
     * save read it, so an expand or save with no earlier success sees null and reports an error.
     */
    private static Playlist lastPlaylist;

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left untouched, so a save under way is not marked
        // cancelled; otherwise a busy loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so pollers see LOADING; loadPlaylist overwrites it with
                // the outcome, except on cancel, where the cancelled branch below sets it.
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, entries older than one day are refused; createLoadIntent passes
                // 0, which turns the age check off.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMs);
                    // Checked after the blocking load returns, because a cancel arriving meanwhile
                    // only flips flags; the expander test sees an expander left over from an
                    // earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means loadPlaylist saved NOT_FOUND, STALE or
                        // ERROR_LOADING, and that name travels in the STATUS extra.
                        if (playlist == null) {
                            Intent result = new Intent();
                            result.setAction("com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        } else {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction("com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver reacting to
                                // it finds the new playlist through getLastPlaylist.
                                setLastPlaylist(playlist);
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                final Playlist lastPlaylist = getLastPlaylist();
                if (lastPlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String id = lastPlaylist.id;
                    Playlist playlist = null;
                    // All four ids default to 0; each must name a string-array resource, or
                    // getStringArray throws Resources.NotFoundException, which nothing here
                    // catches.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than empty. A null
                    // filename still passes this test; savePlaylist then reports ERROR_SAVING
                    // after the expanded broadcast.
                    final boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    } else {
                        if (lastPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding, so a cancel or onDestroy
                                // on the main thread can reach it during the run; it takes the
                                // last playlist's id, name, folder as key and other metadata.
                                expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                                if (expander != null) {
                                    String[] filesArray = resources.getStringArray(filesResID);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    expander.key = lastPlaylist.folder;
                                    expander.description = lastPlaylist.description;
                                    expander.author = lastPlaylist.author;
                                    expander.category = lastPlaylist.category;
                                    expander.version = lastPlaylist.version;
                                    playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // A cancel during the expand wins over any result, so a playlist built before
                    // the cancel landed is dropped and only the error is broadcast.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist == null) {
                            saveStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        } else {
                            saveStatus(PlaylistStatus.EXPANDED);
                            // Listeners are told about the newly built playlist, which also
                            // replaces lastPlaylist just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction("com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                setLastPlaylist(playlist);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Works on whatever getLastPlaylist holds when this intent is handled, not when it
                // was sent, since earlier queued loads or expands may replace it.
                saveStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLastPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the queue reaches it, so a cancel
     * takes effect while an earlier load or expand is still running. The cancel intent is still
     * passed to super and queued, where onHandleIntent does nothing with it.
     */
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
                // stopSelf without a start id ends the service, which then runs onDestroy above.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the in-memory field first for this instance's broadcasts, then writes with commit,
     * which is synchronous, so a readStatus call made right after sees the new value.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(ACTION_BASE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise parses the enum name that
     * saveStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(ACTION_BASE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, and the age is measured against the loader's
                // timestamp. Example: max age 86,400,000 and a loader timestamp 90,000,000 ms
                // earlier give an age above the limit, so STALE is saved and null is returned; a
                // timestamp in the future gives a negative age, which is also STALE.
                final long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancel is reported by the caller; a failed read is an error.
                    if (loader.isFailed()) {
                        saveStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageInMs = timestamp - loader.timestamp;
                    if (maxAgeMs > 0 && (ageInMs < 0 || ageInMs > maxAgeMs)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this fresh path builds a playlist and notifies AudioService; every
                        // other path returns null and leaves the outcome in status.
                        playlist = loader.getPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, since FileNotFoundException is its
                // subclass and would otherwise be unreachable, which fails to compile.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too, so callers waiting on a load also wait out an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Succeeds only with a playlist and a filename that is neither null nor empty; any other
     * input, or an IOException from the write, falls through to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so a cancel or onDestroy
            // acts on this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction("com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager.broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
                return;
            } catch (IOException e) {
                // Notify of failure after this if block
                e.printStackTrace();
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name, so callers must call saveStatus first; filename and id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction("com.evnelia.moba.ml.yuassana.Audio325122.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so an existing file loads
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio325122_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
