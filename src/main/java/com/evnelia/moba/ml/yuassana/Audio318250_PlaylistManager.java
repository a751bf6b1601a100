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
 * 播放列表服务, 包括加载、扩充、保存播放列表, 并通知
 * {@link AudioService} (AudioService负责播放歌曲、管理状态)。
 * <p>
 * Loads, expands and saves the current playlist, notifies {@link AudioService}
 * and reports the outcome of each operation through local broadcasts.
 * </p>
 */
public class Audio318250_PlaylistManager extends IntentService
{
    /**
     * Prefix for every action and broadcast name; receivers match on the full string, so changing
     * it breaks every registered filter.
     */
    private static final String ACTION_PREFIX          = "com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager.";

    /**
     * Name of the private preferences file holding the persisted status; readStatus and setStatus
     * must use the same name.
     */
    private static final String PREFS_NAME             = "com.evnelia.moba.ml.yuassana.Audio318250.PlaylistManager";

    private static final String ACTION_LOAD            = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND          = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE            = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";

    private static final String BCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED   = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR            = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use a different prefix from actions; senders and receivers must both build keys from
     * EXTRA_PREFIX.
     */
    private static final String EXTRA_PREFIX           = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID      = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS           = EXTRA_PREFIX + "STATUS";

    private static final String PREF_STATUS            = "STATUS";

    /**
     * 86,400,000 ms; the default maximum age for a load intent that carries no age extra.
     */
    private static final long   MILLISECS_PER_DAY      = 1000L*60L*60L*24L;

    /**
     * 广播管理器 (用于发送广播)
     * <p>
     * Sends the local broadcasts that report the outcome of each operation.
     * </p>
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * 播放列表的状态
     * <p>
     * Current status of the playlist (active Activities may be re-entrant, so
     * this information is also persisted in the service's SharedPreferences).
     * </p>
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * 是否停止服务
     * <p>
     * Whether the current operation should be cancelled.
     * </p>
     */
    private volatile boolean cancelled;

    // Loader (or saver) of the operation in progress
    private volatile Playlist.PlaylistLoader loader;

    // Expander of the operation in progress
    private volatile Playlist.PlaylistExpander expander;

    /**
     * 播放列表
     * <p>
     * The current {@link Playlist}, set once it has been loaded or expanded.
     * </p>
     */
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist outlives a single service instance; it is shared by every caller in
     * the process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * 加载播放列表
     * <p>
     * Unless the playlist has been cancelled or there was an error in loading it,
     * a {@link Playlist} is returned; a null value means that it either went stale,
     * or wasn't found. The difference lies in {@link #status}, which would be
     * {@link PlaylistStatus#STALE} or {@link PlaylistStatus#NOT_FOUND}, respectively.
     * </p>
     *
     * @param filename
     *            filename of the playlist to be loaded
     * @param maxAgeMillisecs
     *            the maximum allowable age of the playlist in milliseconds (no limit if not positive)
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load from another
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before reading the header, so the header's read time never counts toward
                // the age.
                long loadTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    // The loader was cancelled or failed
                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Example: saved at 1,000 and loaded at 86,401,000 gives an age of 86,400,000,
                    // which is exactly one day and still fresh.
                    long ageMillisecs = loadTimeMillisecs - loader.timestamp;
                    // A negative age means the save time is in the future; with a positive limit
                    // that is treated as stale too. A limit of zero or less disables the check.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else // Fresh
                    {
                        // The body is read only after the age check passes, so stale files cost
                        // just a header read.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the LOADED broadcast goes out
                        // in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException x)
            {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException x)
            {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * 保存播放列表, 包括磁盘保存与广播通知
     * <p>
     * Broadcasts PLAYLIST_SAVED on success, or ERROR with the status ERROR_SAVING on
     * failure. Also updates {@link #status} accordingly.
     * </p>
     *
     * @param playlist
     *            {@link Playlist} to be saved
     * @param filename
     *            filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename falls through to the error path below.
        if (playlist != null && (filename != null && !"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Shares the loader field with loading, so a cancel during a save marks this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has been saved.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcastIntent);
                // Returns here so a successful save skips the error broadcast below.
                return;
            }
            catch (IOException x)
            {
                x.printStackTrace();
            }
        }
        // Reached on an invalid argument or a write failure; the broadcast carries the filename
        // when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * 创建意图
     * <p>
     * Creates an intent that loads the named playlist regardless of its age.
     * </p>
     *
     * @param context
     *            calling context
     * @param filename
     *            filename of the playlist to be loaded
     * @return an {@link Intent} that can be used with {@link
     *         ContextWrapper#startService(Intent)} to start the load operation
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio318250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Other components read this file, so the key and name must match setStatus.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                // valueOf throws on a stored string that is not a constant name, so renaming an
                // enum constant breaks reads of values already stored.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /*****************************************************************************************
     *************************************** PLAYLIST_MANAGER服务方法 *****************************************
     *****************************************************************************************/

    public Audio318250_PlaylistManager()
    {
        // Names the IntentService worker thread; intents are handled one at a time on it.
        super("Audio318250_PlaylistManager");
    }

    /**
     * 设置播放状态
     * <p>
     * Reflects the status change in both SharedPreferences as well as in the {@link #status} field.
     * </p>
     *
     * @param newStatus
     *            new status to be saved
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first so a broadcast made right after sees the new status.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit is synchronous, so the status is on disk before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR with {@link #status} and, when given, the playlist's filename
     * and id as the values of {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID},
     * respectively.
     *
     * @param filename
     *            filename of the playlist
     * @param playlistId
     *            id of the playlist
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the error in the default category, with the status of the
        // operation and the filename or playlist id, if given.
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as the enum name; receivers parse it with valueOf.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /*****************************************************************************************
     *********************************** Service lifecycle methods ***********************************
     *****************************************************************************************/

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        // Initialize the local broadcast manager
        super.onCreate();
        // Must run before any intent is handled; every broadcast path uses this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Cancel (if possible) any operation in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            // Sets the state field directly rather than calling a method; the load paths then see
            // isCancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before validation so readers see LOADING even when the filename turns out to
                // be invalid.
                setStatus(PlaylistStatus.LOADING);

                // Get the name of the playlist file
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the max age of the playlist
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L*MILLISECS_PER_DAY);

                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load the current playlist
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the operation was cancelled, stop.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null)
                    {
                        if (newPlaylist != null)
                        {
                            // Broadcast a notification that the playlist has been loaded by setting the
                            // default category, specifying the filename and playlist id.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful load, before
                            // the broadcast is sent.
                            currentPlaylist = newPlaylist;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else // newPlaylist == null
                    {
                        // The playlist was not loaded (e.g. NOT_FOUND, STALE or an error);
                        // broadcast a notification that the playlist was not loaded by setting
                        // the default category, specifying the status of the operation and filename.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers whether the load was STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist already loaded; with none loaded it reports
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if ( playlist != null)
                {
                    String playlistId = playlist.id;

                    // Get the resource ID's of the various expansion string arrays
                    int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the name of the playlist file
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Get the save after expanding flag
                    boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand and save the current playlist
                    Playlist newPlaylist = null;
                    // The cancel flag is never reset, so after one cancel every later expand in
                    // this instance is refused.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null)
                                {
                                    String[] files        = resources.getStringArray(filesResId);
                                    String[] titles       = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                    // Copy the following fields from the current playlist
                                    expander.key = playlist.folder;
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.version = playlist.version;

                                    // Expand the current playlist
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // If the expansion was cancelled, stop.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist object.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            // Broadcast a notification that the playlist has been expanded by setting the
                            // default category, specifying the playlist id.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after AudioService has been
                            // notified.
                            currentPlaylist = newPlaylist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs after the EXPANDED broadcast, so the status ends as
                            // SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else // newPlaylist == null
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Get the name of the playlist file
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The static playlist is saved; with none loaded, this reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel runs here on the main thread, since onHandleIntent is busy with the operation
        // being cancelled.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Cancel the current operation, if possible
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stops the service after the queued intents finish; onDestroy then cancels whatever
            // is still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
