/*
 * Runs playlist load, expand and save jobs from intents on the IntentService worker thread, and
 * reports each outcome as a local broadcast. LOAD reads a file through a PlaylistLoader and checks
 * its age. EXPAND builds a fuller playlist from four string-array resources through a
 * PlaylistExpander and can then save it. SAVE writes the current playlist. Every step records a
 * PlaylistStatus in SharedPreferences, so other components can poll it through the static helpers.
 * A CANCEL intent is acted on in onStartCommand on the main thread; the worker checks the volatile
 * flags it sets.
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

public class Audio320045_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the single "STATUS" key written by setStatus and read by
     * readStatus.
     */
    private static final String PREFERENCES_NAME = "com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager";
    /**
     * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist;
     * it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set from the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320045_PlaylistManager() {
        super("Audio320045_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the freshness check in loadPlaylist, because any maxAgeMillis <=
     * 0 accepts the file whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.action.LOAD", null, context, Audio320045_PlaylistManager.class);
        loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the parsed playlist only when the read succeeded and is fresh enough, and records
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way. A null return means the caller must
     * look at status and the loader's cancel flag to learn why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded;
        Playlist notLoaded = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The time is taken before the read, so a slow read does not count against the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // A cancelled read returns null without changing status, so the caller reports the
                // cancel; a failed read sets ERROR_LOADING.
                if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                    loaded = null;
                    if (this.playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillis 86400000 and a timestamp two hours old, age is
                    // 7200000, which is within range, so the result is FRESH. A timestamp in the
                    // future gives a negative age and is treated as STALE.
                    long age = currentTimeMillis - this.playlistStore.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        loaded = this.playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        loaded = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return loaded;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return notLoaded;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
     * makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either one
     * sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.";
    }

    /**
     * The status is kept both in the field, which broadcastError reads, and in preferences, which
     * the static readers use. commit writes synchronously, so the stored value is in place before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING. On
     * success it records SAVED and broadcasts PLAYLIST_SAVED with the filename; an IOException
     * gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers must call setStatus first, because the broadcast carries the current status name as
     * its only description of the failure. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, before any intent is handled, because every result path
        // sends through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader's state is left alone while a save is recorded as in progress. Otherwise a
        // pending load or save is marked CANCELLED so the loader can stop.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent. Setting the flags here lets the running job see the cancel, whereas
        // queuing it would make it wait its turn.
        if (intent != null && "com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // A CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PlaylistStatus failureStatus;
        Playlist expanded;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                // When the extra is absent, files older than 86400000 ms (24 hours) are rejected
                // as STALE. buildLoadIntent always passes 0 to skip that check.
                long maxAgeMillis = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // A cancel from any source (the service flag, the loader or the expander) sends
                // control to CANCELLED_LOADING below instead of either result broadcast.
                if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled())) {
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (loaded == null) {
                            // The status extra tells receivers why nothing was loaded: NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        } else if (loaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read into a local once, so a later change to currentPlaylist
                // does not affect this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured now so that a failed or cancelled expansion can still name
                // the playlist in its error broadcast.
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing, and getStringArray is
                // called with whatever id arrives.
                int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                // Only an empty string turns saving off here. A null filename with the flag set
                // still reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else if (playlist == null) {
                    expanded = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name. The fields
                        // set below copy its other metadata, with folder stored as key, before the
                        // four arrays are expanded and built into a new Playlist.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.key = playlist.folder;
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.version = playlist.version;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                }
                // The expander's own cancel flag decides between CANCELLED_EXPANDING and
                // ERROR_EXPANDING when no result is produced. A cancel that lands after a
                // successful build is not seen here.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This call receives the expanded result.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the expanded version.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the expanded
                            // broadcast, so status moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    }
                    failureStatus = PlaylistStatus.ERROR_EXPANDING;
                } else {
                    failureStatus = PlaylistStatus.CANCELLED_EXPANDING;
                }
                setStatus(failureStatus);
                broadcastError(null, playlistId);
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. With a missing
                // playlist or filename, status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio320045.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
