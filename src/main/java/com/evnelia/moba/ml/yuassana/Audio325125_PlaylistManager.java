/*
 * Runs playlist loading, expansion and saving on a background worker thread, reporting each
 * outcome through local broadcasts and recording a status both in a field and in a private
 * preferences file. Each request arrives as an intent: onHandleIntent dispatches on its action,
 * load and save delegate to a Playlist.PlaylistLoader, and expansion builds a new playlist from
 * four string-array resources with a Playlist.PlaylistExpander seeded from the current playlist.
 * The static currentPlaylist is shared across requests: a successful load or expand replaces it,
 * and expand and save read it, so a load or setCurrentPlaylist must come first. A cancel request
 * is handled in onStartCommand, ahead of the queue, so it can reach work already running.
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

/**
 * An {@link IntentService} which handles background management of Playlists.
 */
public class Audio325125_PlaylistManager extends IntentService {

    /**
     * Playlist that expand and save operate on; being static, it outlives any single service
     * instance and is visible to other classes through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Prefix for the action and broadcast names, so ACTION_LOAD is this prefix followed by
     * "action.LOAD"; the extra names use their own literal prefix instead.
     */
    public static String getPrefix() {
        return "com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.";
    }

    /**
     * Only ACTION_SAVE and ACTION_CANCEL are package-visible, so other classes can build those
     * intents directly, while load intents are built through createLoadIntent.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    private static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * report its name, so the status has to be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Loader and expander of the latest request; volatile because onStartCommand and onDestroy
     * read and cancel them from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Only ever set to true in this class, so once a cancel arrives every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    public Audio325125_PlaylistManager() {
        super("Audio325125_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every broadcast path sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when status is not SAVING, so a save in progress is
        // left to finish; load observes the mark through isCancelled.
        if (status != PlaylistStatus.SAVING && loader != null && 
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, which lets a cancel reach
            // a loader or expander that onHandleIntent is busy with; the cancel intent is still
            // queued by super, where onHandleIntent matches no branch and ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sends 0, which load treats as no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // A missing or empty filename fails with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist result = load(filename, maxAge);
                Intent broadcastIntent;
                // Checked after load returns, so a cancel that arrives mid-load is reported as
                // CANCELLED_LOADING through the error broadcast instead of a loaded or not-loaded
                // broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (result != null) {
                    if (result != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success and before the
                        // broadcast, so receivers calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent here is whatever load set, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the static field, so a setCurrentPlaylist call during
                // expansion does not change the source mid-way.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourcePlaylistId = source.id;
                // All four ids are needed; a missing one defaults to 0, and getStringArray(0)
                // throws Resources.NotFoundException, which this method does not catch.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename and the flag; a null filename passes this
                // test, and save then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? 
                        false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources r = getResources();
                    if (r != null) {
                        // A new expander per request, stored in the field so onStartCommand and
                        // onDestroy can cancel it; the source's folder, description, author,
                        // category and version are copied onto it so the built playlist keeps
                        // them.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // Local reference keeps the following calls on this expander even if
                            // the field is reassigned.
                            final Playlist.PlaylistExpander activeExpander = expander;
                            activeExpander.key = source.folder;
                            activeExpander.description = source.description;
                            activeExpander.author = source.author;
                            activeExpander.category = source.category;
                            activeExpander.version = source.version;
                            result = activeExpander.
                                   expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel during expansion discards any built result and
                // reports CANCELLED_EXPANDING with the source id.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded result, not the source, is passed to the audio service.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so a later ACTION_SAVE writes it
                        // rather than the source.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on the same worker thread after the expanded broadcast, so
                    // receivers get EXPANDED before SAVED or an error, and the status goes
                    // EXPANDED, SAVING, SAVED.
                    if (saveAfterExpanding) {
                        save(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; if nothing has been loaded or set, save reports
                // ERROR_SAVING.
                final Playlist source = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(source, filename);
            }

        }

    }

    /**
     * A max age of 0 skips the staleness check in load, so intents built here accept a stored
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio325125_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates a fresh loader, loads, then checks failure, cancellation and age in that order; on
     * success it hands the playlist to AudioService and returns it, otherwise returns null with
     * the reason left in status.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before loading, so age is measured from when the request started.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            if (loader.isCancelled()) return null;
            final long loadedAt = loader.timestamp;
            final long age = now - loadedAt;
            // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the
            // limit and the playlist is STALE; a timestamp in the future gives a negative age,
            // which is also STALE.
            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            final Playlist result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }
    
    /**
     * Reads the value persisted by setStatus, letting other components query progress without the
     * service; returns UNKNOWN if nothing was written, and valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so the persisted status is in place before the broadcast that
     * usually follows; the file name must match the one in readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor spe = preferences.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Filename and playlist id extras are added only when non-null, so receivers must handle
     * either being absent; the status extra comes from the field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code supply the playlist that a later expand or save acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    private void save(Playlist source, String filename) {
        // A null playlist or a null or empty filename is rejected before any loader is created.
        if (source == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved, so cancel requests act on it, while
        // onDestroy leaves it alone because status is SAVING.
        loader = new Playlist.PlaylistLoader(source);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
}
