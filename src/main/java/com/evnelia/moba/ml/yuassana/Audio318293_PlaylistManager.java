/*
 * Runs playlist loading, expanding and saving as queued background requests of an Android
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the intent action: a load reads a file and may reject it as too old, an expand rebuilds the
 * currently loaded playlist from four string-array resources and can then save it, and a save
 * writes the loaded playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can query progress through the static helpers
 * without binding to the service. The latest loaded or expanded playlist lives in a static field
 * shared by all instances. Cancel requests are caught in onStartCommand on the main thread and set
 * volatile flags that the worker checks after each long step.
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

public class Audio318293_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.action.LOAD";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Zero turns off the age check in loadPlaylist, so loads started through createLoadIntent
     * accept a file of any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 0;
    private static final String BROADCAST_PLAYLIST_LOADED = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    private static final String ACTION_EXPAND = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_BASE_NAME = "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager";
    /**
     * Key in the PREFS_BASE_NAME preferences file under which setStatus stores the enum name of
     * the current status.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Shared across service instances: set by a successful load or expand, read by expand and
     * save, and exposed through the static getter and setter.
     */
    private static Playlist loadedPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays set for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so onStartCommand and onDestroy act only on the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio318293_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio318293_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service that loads filename with the age check
     * turned off.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio318293_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished without failure and is fresh enough; other
     * paths return null. A limit of zero or less accepts any age; for example, with a limit of
     * 60000 and a file stamped 5000 ms ago the age is 5000 and the playlist is returned, while a
     * stamp 70000 ms ago gives STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so time spent reading does not count toward the file's
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status untouched and a failed one sets ERROR_LOADING;
                // both return null, so the caller decides what to broadcast.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        final long lastModified = loader.timestamp;
                        final long age = currentTimeMillis - lastModified;
                        // A timestamp later than the current time gives a negative age, which
                        // counts as stale whenever a limit is set.
                        if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the caller stores the playlist in
                            // loadedPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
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

    /**
     * Reads the persisted status, so it works from any component with a context even when the
     * service is not running. A missing key gives UNKNOWN; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSettings = wrapper.getSharedPreferences(PREFS_BASE_NAME, Context.MODE_PRIVATE);
        if (statusSettings != null) {
            if (statusSettings.contains(STATUS_PREF)) {
                final String statusString = statusSettings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        return PREFS_BASE_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio318293_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename; a null playlist,
     * a null or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
     * The status passes through SAVING first so isSaving is true during the write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean playlistSaved = false;

        if (playlist != null) {
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // Overwrites the loader field, making this save the loader that onStartCommand and
                // onDestroy see.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        playlistSaved = true;
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then commit writes the value and blocks until it is stored, so a
     * getStatus call made after this returns sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences statusSettings = getSharedPreferences(PREFS_BASE_NAME, Context.MODE_PRIVATE);
        if (statusSettings != null) {
            SharedPreferences.Editor statusEditor = statusSettings.edit();
            if (statusEditor != null) {
                statusEditor.putString(STATUS_PREF, newStatus.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * Sends whatever status the field holds, so callers set the failure status before calling;
     * each id extra is added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both also return true for EXPANDING, since an expand works on the
     * loaded playlist and may end in a save.
     */
    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onHandleIntent only after onCreate, and every broadcast in this
        // class goes through this field.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left alone; a load that is still loading or
        // saving, and a pending or running expand, are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {	// load playlist action
                // Recorded before the filename is checked, so isLoading is true for the whole
                // request, including the rejection path.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a limit of 86400000 ms applies; createLoadIntent always sets
                // it to zero instead.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancel from onStartCommand can arrive while the load runs; any of the
                    // three flags turns the result into CANCELLED_LOADING even when a playlist
                    // came back.
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers calling
                                // getLoadedPlaylist get this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist recorded, such as STALE or
                            // NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {	// expand playlist action
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expand works on one playlist even though the
                // static field is replaced at the end.
                final Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Missing ids read as 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id that names no resource, and nothing
                    // here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still passes this check;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylistIfValid = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Only a cancel that arrived before this point is seen here; later ones are
                    // caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the original's id, name and
                                    // metadata, with the folder used as the expander key.
                                    expander.key = originalPlaylist.folder;
                                    expander.description = originalPlaylist.description;
                                    expander.author = originalPlaylist.author;
                                    expander.category = originalPlaylist.category;
                                    expander.version = originalPlaylist.version;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Skipped after an early cancel, which has already been reported above.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, before
                            // loadedPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the original, so later SAVE requests and
                                // getLoadedPlaylist use the expanded playlist.
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on this same worker thread, so the status moves from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING before the next
                            // queued intent is handled.
                            if (savePlaylistIfValid) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // No earlier load or expand stored a playlist, so there is nothing to expand
                    // and the error broadcast carries neither id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever load or expand last stored; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while the worker is still busy with an earlier request. After the flags are
     * set, stopSelf asks for the service to stop, which leads to onDestroy.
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
