/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, choosing the work by intent action. Each step writes a PlaylistStatus both to a field
 * and to SharedPreferences under "STATUS", so other components can poll it through the static
 * getStatus and isBusy helpers. Outcomes go out as local broadcasts, and error broadcasts carry
 * the status name. The last loaded or expanded playlist is kept in a static field, which EXPAND
 * and SAVE read, so a load or setCurrentPlaylist call must come first. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

public class Audio324085_PlaylistManager
    extends IntentService
{
    private static final String TAG = Audio324085_PlaylistManager.class.getSimpleName();

    /**
     * Serves both as the SharedPreferences file name and as the prefix of the broadcast actions.
     * The extra keys use a different prefix without the class tag, so receivers should use these
     * constants rather than build names from PREFIX.
     */
    public static final String PREFIX = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.";

    public static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";

    public static final String ACTION_LOAD = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives any single service instance and is shared with the static accessors.
     * It is replaced after each successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
     * they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate. Every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio324085_PlaylistManager()
    {
        super(TAG);
    }

    // A max age of 0 disables the staleness check when loading.
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio324085_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 overrides the 24-hour default that onHandleIntent uses when this extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
    {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand or onDestroy can mark it cancelled while load is
        // still running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return playlist;

        try
        {
            // Taken before load, so the age is measured from the start of the request and not from
            // the end of a slow read.
            long timestamp = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (playlistLoader.isCancelled())
                return playlist;
            if (playlistLoader.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // For example, with now at 1,000,000 and a saved timestamp of 900,000, the age is
            // 100,000 ms, which is fresh under the 86,400,000 ms default.
            long ageInMilliseconds = timestamp - playlistLoader.timestamp;
            // A negative age, meaning a saved timestamp later than now, also counts as stale. For
            // example, with a max of 3,600,000 and an age of 7,200,000, the status becomes STALE
            // and null is returned, so the caller broadcasts NOT_LOADED.
            if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds))
            {
                setStatus(PlaylistStatus.STALE);
            }
            else
            {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores currentPlaylist and broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException notfound)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioerr)
        {
            ioerr.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio324085_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING tells onDestroy to leave the loader's state alone.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);

                // The early return keeps a successful save from reaching the error path. An
                // IOException falls through to it.
                return;
            }
            catch (IOException ioerr)
            {
                ioerr.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first, so the broadcast helpers see the new value even if
        // preferences are unavailable.
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a static getStatus call made after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field tells receivers which failure happened, for example ERROR_SAVING,
        // CANCELLED_LOADING or ERROR_EXPANDING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusyLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as busy for both loading and saving, because an expand can be followed
        // by a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusySaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is in progress, a loader that is still loading or saving is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isLoading() || playlistLoader.isSaving())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (null == intent)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 3600 * 1000 = 86,400,000 ms, a one-day default that applies only when the extra
            // is missing.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after loadPlaylist returns, so a CANCEL that arrived during the load wins
            // even if the load produced a playlist.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result at this point means STALE, NOT_FOUND or ERROR_LOADING, and that status
            // is sent with the NOT_LOADED broadcast below.
            if ((playlist != null))
            {
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                return;
            }

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcast);
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // The local copy keeps this request on one playlist even if setCurrentPlaylist runs
            // meanwhile.
            Playlist current = currentPlaylist;
            if (current != null)
            {
                String playlistId = current.id;
                // A missing extra gives 0, and getStringArray throws Resources.NotFoundException
                // for an ID that does not exist, so callers need to supply all four array IDs.
                int resFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resTrackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename with the flag set still makes isSave true, and savePlaylist then
                // reports ERROR_SAVING.
                boolean isSave = (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    playlist = null;
                    return;
                }
                else
                {
                    if (current != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so onStartCommand can cancel
                            // it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(resFilesArrayId);
                                String[] titles = resources.getStringArray(resTitlesArrayId);
                                String[] descriptions = resources.getStringArray(resDescriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(resTrackTypesArrayId);

                                // These copies give the expanded playlist the current playlist's
                                // metadata. The id and name go to the constructor above.
                                playlistExpander.key = current.folder;
                                playlistExpander.description = current.description;
                                playlistExpander.author = current.author;
                                playlistExpander.category = current.category;
                                playlistExpander.version = current.version;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                }

                // The expander may have been cancelled from the main thread while expand ran, so
                // this is checked before anything is published.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    // The order is: set EXPANDED, notify AudioService, replace currentPlaylist and
                    // broadcast, then optionally save, which moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Passes the result of the build.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (isSave) savePlaylist(playlist, savePlaylistFilename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor a playlist ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // The save acts on the shared currentPlaylist, and a null one ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, savePlaylistFilename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * This runs on the main thread as soon as an intent arrives, before it is queued for
     * onHandleIntent. That lets CANCEL act at once instead of waiting behind a long load or
     * expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // The flag stays set for the rest of this service instance.
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which also cancels pending work.
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
