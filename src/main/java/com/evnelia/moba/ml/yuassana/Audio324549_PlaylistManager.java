/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist, rejects it as
 * stale when it is older than a maximum age, and otherwise makes it the static current playlist.
 * Expand builds a new playlist from resource string arrays using the current playlist's metadata,
 * and save writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static query methods can read progress from
 * other components. Cancel requests skip the queue in onStartCommand and flag whichever loader or
 * expander is running.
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

public class Audio324549_PlaylistManager extends IntentService {
    /**
     * Written only through setStatus, which also persists it, so this field and the stored
     * preference stay in step. It is volatile because onDestroy reads it on the main thread while
     * the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader from the latest load or save; onStartCommand and onDestroy mark it cancelled from
     * the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set by a cancel request and never cleared on this instance, so every intent still queued for
     * it takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The expander from the latest expand request; kept here so a cancel can reach it while
     * expand() is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives service instances; load and expand replace it, and an expand request
     * reads it as its input.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_LOAD = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.action.LOAD";
    /**
     * Prefix shared by the action and broadcast strings above and below; getActionPrefix exposes
     * it.
     */
    private static final String PACKAGE = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.";
    private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager";
    private static final String ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.ERROR";
    /**
     * Both filename keys hold the same string, so the extra a load request receives and the one
     * its broadcasts send use the same key.
     */
    static final String LOAD_EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    static final String BROADCAST_EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    private static final String PREF_STATUS = "STATUS";
    /**
     * A load intent without this extra gets a default of 86400000 ms in onHandleIntent.
     * createLoadIntent sets it to 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sends the failure broadcast; receivers learn which step failed from the status name, since
     * the status is set before each call. The status is never null here because the constructor
     * starts it at UNKNOWN.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra(Audio324549_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(Audio324549_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Audio324549_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 fails the maxAge > 0 test
     * in loadPlaylist, so any stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio324549_PlaylistManager.ACTION_LOAD, null, context, Audio324549_PlaylistManager.class);
        intent.putExtra(Audio324549_PlaylistManager.LOAD_EXTRA_FILENAME, filename);
        intent.putExtra(Audio324549_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on failure, cancellation or staleness, with status set to say which, except
     * that a cancelled read leaves the status as it was. A new loader is made per call
     * and kept in playlistStore so cancellation can reach it.
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                // The clock is read before load() runs, so the time spent reading is not counted.
                // Example: maxAge 86400000 and a stored timestamp 90000000 ms before this reading
                // gives age 90000000, which is over the limit, so the result is STALE.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    final long age = currentTimeMillis - this.playlistStore.timestamp;
                    // A positive max age rejects stored playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a fresh result reaches AudioService; stale, failed and cancelled reads
                    // return null without notifying it.
                    playlist = this.playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load that did not fail changes no status here; onHandleIntent sees
                // the loader's cancelled state and records CANCELLED_LOADING.
                if (this.playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component with a context and does not need
     * this service to be running. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) &&
                sharedPreferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a constant; setStatus
            // only ever stores enum names.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return PACKAGE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING with
     * whatever filename was given. A successful write ends in SAVED and a saved broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist and replaces playlistStore, so a cancel arriving
            // during the write reaches this one.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the status is on disk before the next step or broadcast,
     * and a receiver that calls readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    public Audio324549_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio324549_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is left alone, so that teardown does not mark a save in
        // progress as cancelled.
        if (this.status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action sets its in-progress status first, so the static queries report work as
            // soon as it starts.
            if (Audio324549_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load returns because cancel requests change
                // state from the main thread while load() runs. Any of the three flags turns the
                // outcome into CANCELLED_LOADING.
                Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                if (this.cancelled
                        || (this.playlistStore != null && this.playlistStore.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The static playlist is set before the broadcast is sent, so a receiver calling
                // getCurrentPlaylist gets the new playlist.
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio324549_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        Audio324549_PlaylistManager.currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached only for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                    // receivers which one applies.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio324549_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(Audio324549_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(Audio324549_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (Audio324549_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the playlist left by an earlier load, expand or
                // setCurrentPlaylist; with none it goes straight to ERROR_EXPANDING with no
                // extras.
                final Playlist currentPlaylist = Audio324549_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // The four resource ids select string arrays of track files, titles,
                    // descriptions and track types; they are passed in that order to expand.
                    final int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                    Playlist playlist = null;
                    // A null filename passes this test, so a requested save still runs and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.playlistExpander;
                                // The expander takes its folder, description, author, category and
                                // version from the current playlist, so the expanded result keeps
                                // that metadata.
                                expander.key = currentPlaylist.folder;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.version = currentPlaylist.version;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand() returns, because a cancel from the main thread can
                    // stop the expander partway through; cancellation takes priority even when a
                    // playlist was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; the static field is replaced
                        // with the same one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio324549_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            Audio324549_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion first and get the save result in a separate broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audio324549_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; with none loaded yet, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio324549_PlaylistManager.currentPlaylist, intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"));
            } else if (Audio324549_PlaylistManager.ACTION_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && Audio324549_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // The cancel intent still goes to super below and is queued, where onHandleIntent
            // ignores it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * All three queries read the persisted status, so an in-progress value stays until the next
     * setStatus call, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
