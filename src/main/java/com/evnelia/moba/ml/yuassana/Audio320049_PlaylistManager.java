/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager with the filename, playlist id or
 * status attached. Every state change goes through setStatus, which keeps it in a field and also
 * commits it to private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it without a service instance. The loaded or expanded playlist is held in a
 * static field shared across service instances. Cancel intents are acted on in onStartCommand on
 * the main thread, so they reach the loader or expander of the request already running instead of
 * waiting in the queue.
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

public class Audio320049_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager.";
    private static final String PREFS = "com.evnelia.moba.ml.yuassana.Audio320049.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum name and getStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The value is a long in milliseconds; an absent extra gives onHandleIntent a default of one
     * day, while createLoadIntent puts 0 to switch the staleness check off.
     */
    static final String EXTRA_MAX_AGE = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Assigned in onCreate, so every broadcast path relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; nothing here sets it back to false, so it holds for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each expand, load or save, so that a cancel or onDestroy reaches whichever one
     * is current.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static so the playlist outlives the service instance; here only a successful load or expand,
     * or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio320049_PlaylistManager() {
        super("Audio320049_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which switches off the staleness check, unlike the one-day default used
     * when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio320049_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader ends without cancel or failure and, for a positive
     * maxAge, the stored timestamp is within maxAge; other paths return null with status set to
     * the reason, except a cancel, which leaves the status for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long currentTime;
        Playlist loadedPlaylist;
        loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the age.
                currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long timestamp = loader.timestamp;
                // Example: now 1,000,000 and stored timestamp 900,000 give age 100,000, which
                // passes with maxAge 86,400,000; a timestamp later than now makes age negative and
                // counts as stale.
                long age = currentTime - timestamp;

                // a non-positive maxAge disables the staleness check
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;

    }

    /**
     * Reads the last committed status, so it can report a state left by an earlier service
     * instance; with no stored value it gives UNKNOWN, and valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        //load previously running status
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that ACTION_SAVE writes and ACTION_EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio320049_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast with no playlist id. On success SAVED is committed before the broadcast, so a
     * receiver calling getStatus sees SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast sent after this
     * call; the field copy is what broadcastError and the not-loaded broadcast report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports this.status, so callers must set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super below and queued, but its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed before validation so isLoading reports true while the request
            // runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
            // absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

            // A cancel makes loadPlaylist return null without a status, so it becomes
            // CANCELLED_LOADING here instead of falling through to the not-loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {

                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist get it.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            }

            // Reached when loadPlaylist returned null, so status holds the reason set there, such
            // as STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of the shared playlist, so a setCurrentPlaylist call during
            // expansion does not change what is expanded.
            Playlist playlist = currentPlaylist;

            if (playlist != null) {
                String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // All four resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply every array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename still passes this test and then fails in savePlaylist with
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander starts from the playlist's id and name and copies its
                        // metadata below, with the playlist's folder going into key.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.key = playlist.folder;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.version = playlist.version;
                            expandedPlaylist = (expander.expand(files, titles, descriptions, trackTypes)).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a playlist built while a cancel
                // arrived is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist; it only becomes current further down.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast and after the playlist becomes
                    // current, so receivers get the expanded broadcast first and then the saved or
                    // error one.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                    return;
                }

                // Reached when resources were unavailable or the expand built nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // There was no current playlist to expand, so the error carries neither filename nor
            // id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is committed here and again inside savePlaylist; the save uses the shared
            // current playlist, so a null one yields ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }

        return;
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING so a save in progress can finish writing;
        // other active loads or saves are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only a pending or running expander is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
