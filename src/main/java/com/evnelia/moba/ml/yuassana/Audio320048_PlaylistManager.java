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
 * IntentService runs each queued intent one at a time on a single worker thread, so load, expand
 * and save never overlap within one instance.
 */
public class Audio320048_PlaylistManager extends IntentService {
    /*
     * The actions to which this class can respond as an IntentService.
     */
    private static final String ACTION_LOAD =
            "com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.action.CANCEL";

    /*
     * The prefix used for action names sent to external broadcast receivers.
     * User interface components such as activities can use these constants
     * (with concatenated suffixes) to create intent filters to respond
     * to broadcasts.
     */
    public static String getActionPrefix() {
        // Broadcast action names are this prefix plus a suffix such as "broadcast.ERROR";
        // receivers must register for the concatenated string.
        return "com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.";
    }

    /*
     * The names of parameters passed in as intent extras to the IntentService.
     * There is a separate parameter set for each action.
     */
    // The file name of the incoming or outgoing playlist data file
    public static final String EXTRA_FILENAME =
            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";

    // The maximum age, in milliseconds, of a playlist file before it is stale
    private static final String EXTRA_MAX_AGE =
            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The resource ID for the files array to expand into the playlist
    public static final String EXTRA_FILES_RES_ID =
            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";

    // The resource ID for the titles array to expand into the playlist
    public static final String EXTRA_TITLES_RES_ID =
            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";

    // The resource ID for the descriptions array to expand into
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // The resource ID for the track types array to expand into
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The code that indicates if the playlist should be saved after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Define a list of local broadcast action suffixes. The full name of each
     * will be of the form <ACTION_PREFIX><ACTION_SUFFIX>, and
     * is suitable for use within an intent filter.
     */
    // The broadcast action suffix for signalling that the
    // playlist was loaded
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

    // The broadcast action suffix for signalling that the
    // playlist was not loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

    // The broadcast action suffix for signalling that an
    // error occurred
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    // The broadcast action suffix for signalling that the
    // playlist was expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    // The broadcast action suffix for signalling that the
    // playlist was saved
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    /*
     * Define extra values for sending back to local broadcast receivers.
     */
    // The playlist's internal ID
    private static final String EXTRA_PLAYLIST_ID =
            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";

    // The playlist's status
    private static final String EXTRA_STATUS =
            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";

    // The name used to store and retrieve preferences.
    private static final String PREFERENCES_NAME =
            "com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager";

    // The default maximum age for playlist data files
    private static final long MAX_AGE_MILLISECS = 86400000L;

    // The current playlist, shared between the intents handled by this service
    private static Playlist currentPlaylist;

    // The next status to be reported by getStatus
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // An object that loads and saves the playlist data file
    private volatile Playlist.PlaylistLoader loader;

    // An object that expands playlist entries from resources
    private volatile Playlist.PlaylistExpander expander;

    // Indicates that the current thread should exit
    private volatile boolean cancelled;

    // An instance of a local broadcast manager to use to broadcast intents to the
    // parent activity's class
    private LocalBroadcastManager broadcaster;


    /**
     * The name passed to super names the worker thread.
     */
    public Audio320048_PlaylistManager() {
        super("Audio320048_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load playlist data from
     * a file, without an age limit. If the service is already performing a
     * task this action will be queued to start after the current task is
     * finished.
     *
     * @see IntentService
     */
    @SuppressWarnings("unused")
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio320048_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /*
     * Loads the playlist and handles errors.  Returns immediately if refresh
     * limits are in place and the file's age exceeds that limit
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for every outcome except a successful build; the reason is left in the
        // persisted status.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader yields null with the status left unchanged, so the caller
                // decides how to report it; a failed one sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Age is measured from the moment loading began, e.g. started at 1,000,000 with
                // timestamp 400,000 gives 600,000 ms.
                long fileTime = loadTime - loader.timestamp;
                if (maxAge > 0) {
                    // A negative age means a modification time in the future; it is treated as
                    // stale like an over-age file.
                    if ((fileTime < 0) || (fileTime > maxAge) ) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The service is told before the loaded broadcast goes out in onHandleIntent.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gets the status persisted by the most recent playlists task
     *
     * @param context Something whose application will have a key-value list of persisted settings
     * @return a Playlist Status value corresponding to the PlaylistStatus that was most recently persisted
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been persisted yet. A stored name that is not a
        // PlaylistStatus constant makes valueOf throw.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String result = preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(result);
            }
        }
        return status;
    }

    /**
     * Sets the current playlist
     *
     * @param p The playlist to set
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves a playlist
     *
     * @param playlist an instance of a Playlist
     * @param filename the name of the file to contain the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
        // an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix()  +
                        BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the playlist's status for retrieval by the parent
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept in memory for broadcasts and persisted so the static getStatus
        // readers in other components can see it.
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a reader calling getStatus right after this sees
                // the new value.
                editor.commit();
            }
        }
    }

    /*
     * Broadcasts an error as directed by this PlaylistManager's current status
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries whatever status was set last, so callers set the specific
        // error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist
     *
     * @return the current playlist object
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tells the caller whether the manager is expanding a loaded playlist
     *
     * @param context The context of the manager
     * @return true if the playlist is expanding, false if not
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the in-memory field, so they reflect the
        // last status written by any instance.
        return ((getStatus(context) == PlaylistStatus.EXPANDING) ? true : false);
    }

    /**
     * Tells the caller whether the manager is loading or expanding a playlist
     *
     * @param context The context of the manager
     * @return true if the playlist is loading or expanding, false if not
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (((status == PlaylistStatus.LOADING) ||
                            (status == PlaylistStatus.EXPANDING)) ? true : false);
    }

    /**
     * Tells the caller whether the manager is expanding or saving a playlist
     *
     * @param context The context of the manager
     * @return true if the playlist is expanding or saving, false if not
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (((status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING)) ? true : false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed; only an active or
        // waiting load is.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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
            String filename;
            long maxAge;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of one day applies only when the extra is absent; createLoadIntent
            // always sends 0.
            maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                Playlist result = null;
                result = loadPlaylist(filename, maxAge);
                // A finished loader here is reported as a cancelled load even when loadPlaylist
                // returned normally.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    if (result != null) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() +
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a successful load and
                            // before receivers are notified.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() +
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The not-loaded broadcast carries the status set in loadPlaylist, e.g.
                        // STALE or NOT_FOUND, so receivers can tell why.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Resources resources;
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // No playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;
            String id = playlist.id;
            // A missing resource ID defaults to 0, and getStringArray throws for an ID that does
            // not exist.
            int files_res_id =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_res_id =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_res_id =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if ((resources = getResources()) != null) {
                // Expansion starts from the current playlist's id and directory, and its URL parts
                // are copied in before expand runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    String [] files = resources.getStringArray(files_res_id);
                    String [] titles = resources.getStringArray(titles_res_id);
                    String [] descriptions =
                            resources.getStringArray(descriptions_res_id);
                    String [] trackTypes = resources.getStringArray(track_types_res_id);
                    expander.key = playlist.folder;
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.category = playlist.category;
                    expander.version = playlist.version;
                    expanded = expander.expand(files, titles, descriptions,
                            trackTypes)
                            .build();
                }
            }
            // Cancellation during expansion takes priority over any result that was built.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is passed the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() +
                            BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the optional save, so a later save
                    // action writes the expanded version.
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is flagged here, on the caller's thread, because onHandleIntent
                // only runs after the current task ends; the running task sees the flag and the
                // loader and expander states.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf lets onDestroy cancel any loader or expander still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
