/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file, keeps it only if its
 * timestamp is within a maximum age, and stores it in a static shared playlist. An expand rebuilds
 * that shared playlist from four string-array resources and can then save it, and a save writes
 * the shared playlist to a named file. Every step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll progress through the static
 * readers. Cancel intents are acted on in onStartCommand, on the main thread, instead of waiting
 * in the queue.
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

public class Audio320852_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from PREFIX, but the extras use their own literal
     * prefix, so receivers have to match on these exact constants.
     */
    private static final String PREFIX = "com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance: a successful load or expand replaces it, and
     * the expand and save actions read it.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * These four are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio320852_PlaylistManager() {
        super("Audio320852_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Audio320852_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra
        // onHandleIntent would use a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and passes the age test; every other path
     * returns null after recording the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The age is measured from the moment the load began, so time spent reading the
                // file does not count against it.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Returns null; a failed read is marked ERROR_LOADING, and a cancelled one is
                // reported by the caller's cancel check.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with maxAgeMsecs 86,400,000 and a timestamp 3,600,000 ms before now,
                // the age is 3,600,000, so the playlist is FRESH. A timestamp later than now gives
                // a negative age and is STALE unless maxAgeMsecs is 0 or less.
                long playlistAge = now - playlistFile.timestamp;
                if ((maxAgeMsecs <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMsecs))) {
                    // Only this branch builds the playlist and notifies AudioService; a STALE
                    // result returns null, which onHandleIntent reports as PLAYLIST_NOT_LOADED.
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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

    public static String getPrefix() {
        return PREFIX;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast, without touching playlistFile.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile lets onDestroy see this save, but onDestroy skips cancelling it
        // because the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            // The SAVED broadcast carries the filename so receivers can tell which save finished.
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so any readStatus call made after this returns sees the
        // new value.
        SharedPreferences prefs = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(PREFS_STATUS, status.name());
                editPrefs.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell a cancellation from a failure, for example
        // CANCELLED_LOADING versus ERROR_LOADING; the filename and playlist id are added only when
        // known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can call them without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist newSharedPlaylist) {
        sharedPlaylist = newSharedPlaylist;
    }

    //
    // IntentService methods
    //

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so results are delivered only within the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load or save is marked cancelled on teardown, except while the status is
        // SAVING. A running or pending expander is cancelled as well.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see work has
                // started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms) when the extra is absent.
                long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                // Checked after the load, so a cancel that arrived meanwhile replaces whatever
                // status loadPlaylist set with CANCELLED_LOADING.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast, so a receiver
                        // calling getSharedPlaylist gets the new one.
                        sharedPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory("android.intent.category.DEFAULT");
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, which explains why no playlist came back.
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so a load or setSharedPlaylist call has
                // to come first; otherwise the result is ERROR_EXPANDING with no id.
                Playlist playlist = sharedPlaylist;
                // Captured up front so later error broadcasts name the input playlist.
                String inputPlaylistID = playlist != null ? playlist.id : null;
                // All four ids default to 0; getStringArray throws Resources.NotFoundException for
                // an id that does not exist, so callers supply every one.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the filename is not empty; a missing filename
                // (null) still passes here and is rejected by savePlaylist with ERROR_SAVING.
                boolean savePlaylist = (!"".equals(saveFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            // The expanded playlist keeps the input's id, name and metadata, with
                            // folder passed on as the expander's key.
                            expander.key = playlist.folder;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistID);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistID);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // Passes the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    newIntent.addCategory("android.intent.category.DEFAULT");
                    // Replaced before broadcasting, so receivers reading the shared playlist see
                    // the expanded one.
                    sharedPlaylist = expandedPlaylist;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
                // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED first and
                // then SAVED or an error.
                if (savePlaylist) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or overwrites it with ERROR_SAVING when the
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, so flagging the loader and
        // expander directly lets work already in progress see the cancel. The cancelled flag stays
        // set for the rest of this instance, and stopSelf leads to onDestroy.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
