/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * status field and also in private shared preferences, so other components can poll the static
 * getStatus, isLoading, isSaving and isExpanding helpers without binding. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later expand and save requests read; while
 * it is still null, those requests fail with an error status. Cancel intents are caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after each
 * long step.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320851_PlaylistManager extends IntentService {

    /**
     * Action names and broadcast names share this prefix, while extras use EXTRA_PREFIX, a
     * different string, so an action and an extra with the same suffix stay distinct.
     */
    static final String ACTION_PREFIX = getActionPrefix();

    private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.";

    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts are sent only through LocalBroadcastManager, so receivers must register with it;
     * each one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Status is persisted here under KEY_STATUS so a reader still sees the last step when no
     * service instance is alive.
     */
    private static final String SHARED_PREF_FILENAME = "com.evnelia.moba.ml.yuassana.Audio320851.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue
     * drains. Load and expand write it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Audio320851_PlaylistManager() {
        super("Audio320851_PlaylistManager");
    }

    /**
     * These volatile fields are written by the worker thread in onHandleIntent and read on the
     * main thread by onStartCommand and onDestroy, which cancel whichever loader or expander is
     * current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent. Nothing here resets it, so later load or expand requests
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * for positive ages; without this extra the handler would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio320851_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on any failure and records why in the status: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled open returns null without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;	
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return playlist;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        try {
            // now is sampled before the read, so the age leaves out the time the load itself
            // takes.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled read returns without setting a status, which lets the caller report
            // CANCELLED_LOADING instead.
            if (playlistLoader.isCancelled())
                return playlist;
            if (playlistLoader.isFailed()) {
                setStatus(errorStatus);
                return playlist;
            }
            long lastModified = playlistLoader.timestamp;
            long age = (now - lastModified);
            // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now, age is
            // over the limit and the result is STALE. A negative age, meaning a timestamp later
            // than now, counts as stale too.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                errorStatus = PlaylistStatus.STALE;
                setStatus(errorStatus);
                return playlist;
            }
            // Only a successful, uncancelled, fresh read gets here. The playlist is handed to
            // AudioService before the caller broadcasts it.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } 
        catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) { 
            e.printStackTrace();
        }
        setStatus(errorStatus);
        return playlist;
    }


    /**
     * Reads the value written by setStatus and returns UNKNOWN when nothing is stored, as before
     * any request has run. The stored name is parsed with valueOf, so it has to match a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            contextWrapper.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expand runs, isLoading, isSaving
     * and isExpanding all return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.evnelia.moba.ml.yuassana.Audio320851.PlaylistManager."; 
    }

    /**
     * Package-visible, so callers outside the service can also replace the playlist that expand
     * and save work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING.
        // broadcastError reads the status field, so setStatus has to come first.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, filename);
            // SAVED is written before the broadcast, so a receiver that queries getStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            // br playlist saved
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored value is current as soon as this returns. The
     * field copy feeds broadcastError and onDestroy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = 
            getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set last, which is how receivers tell a loading, expanding, saving or
        // cancel failure apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override 
    public void onDestroy() {
        // A save in progress is left to finish; any other running load or save is marked
        // CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {

            String filename;
            Playlist playlist = null;
            // LOADING is stored before the extras are read, so pollers see the load as started
            // even when it then fails on an empty filename.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                               DateUtils.DAY_IN_MILLIS);            
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Checked after loadPlaylist returns. A cancel from onStartCommand overrides whatever
            // status loadPlaylist set and is reported as an error broadcast with CANCELLED_LOADING
            // rather than as not loaded.
            if (cancelRequested ||
                ((playlistLoader != null && playlistLoader.isCancelled())) || 
                ((playlistExpander != null && playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // br playlist loaded
                if (playlist != null) {
                    Intent br = new Intent();
                    br.setAction(BROADCAST_PLAYLIST_LOADED);
                    br.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast, so a receiver that
                    // responds with an expand request finds it.
                    setCurrentPlaylist(playlist);
                    br.putExtra(EXTRA_FILENAME, filename);
                    br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(br);
                }
            } else {
                // br playlist not loaded
                Intent br = new Intent();
                br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                br.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                br.putExtra(EXTRA_STATUS, status.name());
                br.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(br);
            }
            return;
        }
        if (ACTION_EXPAND_PLAYLIST.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each resource id defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off the save after expanding. A null filename does not, and
            // savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename) ? false : 
                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // A cancel that arrived before this point skips the expand and is reported once, as
            // CANCELLED_EXPANDING.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);                
                broadcastError(null, playlist.id); 
                return;
            } else {
                Resources r = getResources();
                if (r != null) {
                    // The expander copies the current playlist's id, name, folder, description,
                    // author, category and version, so the expanded playlist keeps them.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String titles[] = r.getStringArray(titlesResId);
                        String descriptions[] = r.getStringArray(descriptionsResId);
                        String[] trackTypesArray = r.getStringArray(trackTypesResId);
                        playlistExpander.key = playlist.folder;
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.category = playlist.category;
                        playlistExpander.version = playlist.version;
                        expandedPlaylist = playlistExpander.expand(files, titles, 
                                                   descriptions, trackTypesArray).build();
                    }
                }
            }
            // A cancel that arrives during the expand, flagged by onStartCommand on the main
            // thread, is caught here after expand returns and takes precedence over any result.
            if (playlistExpander != null && playlistExpander.isCancelled()) { 
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // expandedPlaylist stays null when getResources returns null or build returns null,
            // and either case ends as ERROR_EXPANDING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // br playlist expanded
                Intent br = new Intent();
                br.setAction(BROADCAST_PLAYLIST_EXPANDED);
                br.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing currentPlaylist means a later ACTION_SAVE_PLAYLIST writes the expanded
                // version.
                setCurrentPlaylist(expandedPlaylist);
                br.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(br);
            }
            // The save runs within the same worker call, so SAVED or ERROR_SAVING replaces
            // EXPANDED, and a saved or error broadcast follows the expanded one.
            if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
            return;
        }
        if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // For a valid request savePlaylist sets SAVING again; for an invalid one it overwrites
            // it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
            return;
        }
        // The cancel work already happened in onStartCommand, so when this queued intent reaches
        // the worker there is nothing left to do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // worker right away instead of waiting behind it. stopSelf asks the service to stop, and
        // the cancel intent is still passed to super, which queues it for onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
