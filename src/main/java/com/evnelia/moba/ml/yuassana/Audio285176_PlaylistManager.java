/*
 * Runs playlist work as queued intents on a single background worker: LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist from four string-array resources, and
 * SAVE writes the current playlist out. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static query helpers can read progress from other components
 * without touching the service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The static currentPlaylist holds the last loaded or expanded
 * playlist, and it is the input for later EXPAND and SAVE requests. A CANCEL intent is intercepted
 * in onStartCommand so it can stop work already running on the worker.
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

public class Audio285176_PlaylistManager extends IntentService {
    /**
     * The expander for the EXPAND currently running. It is volatile because onStartCommand and
     * onDestroy cancel it from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by a CANCEL intent on the main thread. The worker checks it after a load finishes
     * and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which IntentService destroys once its
     * queue is empty. A later EXPAND or SAVE started in a fresh instance still finds it.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader used by the most recent load or save, replaced on each call. It stays reachable
     * so a cancel or onDestroy can mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile PlaylistStatus status;

    public Audio285176_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio285176_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent sIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.action.LOAD", null, context, com.evnelia.moba.ml.yuassana.Audio285176_PlaylistManager.class);
        sIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so intents built here accept a
        // stored playlist of any age. The 24-hour default in onHandleIntent applies only when this
        // extra is absent.
        sIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return sIntent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage != null) {
            try {
                // The time is taken before load() runs, so the age is measured from when the
                // request started, not from when reading ended.
                long currentTime = System.currentTimeMillis();
                storage.load(this, filename);
                if(!storage.isCancelled() && !storage.isFailed()) {
                    long age = currentTime - storage.timestamp;
                    // Because && binds tighter than ||, a max age of zero or less accepts any age.
                    // Otherwise the age must lie within 0..maxAgeMillis: with a 24-hour max, a
                    // timestamp 1000 ms old gives age 1000 and counts as FRESH, while a timestamp
                    // in the future gives a negative age and counts as STALE.
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = storage.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist even on a run that is later
                        // reported as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (!storage.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by updateStatus and returns UNKNOWN if none has been stored. It
     * reflects the last committed write, not the live field of any running instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sprefs = contextWrapper.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager", Context.MODE_PRIVATE);
        if (sprefs != null && sprefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            return PlaylistStatus.valueOf(sprefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            return status;
        }
    }

    /**
     * Broadcast and action strings begin with this prefix, but the extra keys use a different
     * prefix and are not covered by it.
     */
    public static String getActionPrefix() {
        return "com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is stored both in the field, which is used for broadcast extras and onDestroy,
     * and in preferences for the static readers. commit() writes synchronously, so readStatus sees
     * the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus playlistManagerStatus) {
        status = playlistManagerStatus;
        SharedPreferences prefs = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistManagerStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every caller sets the status just before calling, so the STATUS extra names the kind of
     * failure. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these checks reads the persisted status, so it can be called with any ContextWrapper
     * in the app.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus plistStatus = readStatus(contextWrapper);
        if (plistStatus != PlaylistStatus.LOADING)
            return plistStatus == PlaylistStatus.EXPANDING;
        else
            return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus plistStatus = readStatus(contextWrapper);
        if (plistStatus != PlaylistStatus.SAVING)
            return plistStatus == PlaylistStatus.EXPANDING;
        else
            return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this process, so receivers must register with
        // the same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is marked cancelled, unless the status is SAVING; in that
        // case a save still running is left to finish. An expansion that is pending or running is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                // Used only when the intent has no max-age extra. createLoadIntent always supplies
                // 0, which means no limit.
                long playlistMaxAgeMillis = 86400000L; //24 hours
                playlistMaxAgeMillis = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMillis);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMillis);
                    // Cancellation is checked after loading, whether it came from the flag, the
                    // loader or an earlier expander. This takes precedence over the load result,
                    // even when loadPlaylist already returned a playlist.
                    if (cancelled || storage != null && (storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The status carries the reason for the failure, for example STALE or
                            // NOT_FOUND as set by loadPlaylist.
                            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is assigned before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFilename);
                                broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever LOAD or a previous EXPAND last stored. With none,
                // the outer else reports ERROR_EXPANDING with no id.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    String originalPlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent. All four arrays are
                    // passed to the expander together, in the order files, titles, descriptions,
                    // track types.
                    int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                    // Saving requires the SAVE_AFTER_EXPANDING extra and a filename that is not
                    // empty. A missing filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is kept in the volatile field before expand() runs,
                            // so a CANCEL arriving during expansion can reach it through
                            // onStartCommand.
                            builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source, with folder becoming the
                                // expander's key, so the expanded playlist keeps the source's id,
                                // name and details.
                                builder.key = sourcePlaylist.folder;
                                builder.description = sourcePlaylist.description;
                                builder.author = sourcePlaylist.author;
                                builder.category = sourcePlaylist.category;
                                builder.version = sourcePlaylist.version;
                                expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled run still reaches the checks below
                    if (builder != null && builder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces currentPlaylist, so a later SAVE or
                            // EXPAND works on the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist)
                            savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and then ends in SAVED or ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"));
            } else if ("com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once instead of waiting behind the work in progress. The volatile fields make
        // these writes visible to the worker.
        if (intent != null && "com.evnelia.moba.ml.yuassana.Audio285176.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();
            // Stops the service, which triggers onDestroy and its cancellation of the loader and
            // expander. The CANCEL intent is still passed to super so it is queued like any other.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
