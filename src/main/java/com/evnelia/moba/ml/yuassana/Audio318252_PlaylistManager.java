/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to private shared preferences, and each result is announced
 * through in-process local broadcasts. A load reads a file through a PlaylistLoader, rejects it
 * when older than the allowed age, and keeps the result in a static field. An expand builds a new
 * playlist from that stored one plus four string-array resources and can save it afterwards; a
 * save writes the stored playlist to a named file. Cancel requests are acted on in onStartCommand
 * on the main thread, while queued work may still be running.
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
 * Loads, expands and saves playlist files in the background.
 */
public class Audio318252_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread after a successful load or expansion, and by setLoadedPlaylist.
     * Expand and save both work on whatever it holds when they run, so a null here ends expansion
     * with ERROR_EXPANDING and saving with ERROR_SAVING.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Assigned in onCreate; every result and error broadcast goes through it, so only receivers
     * registered in this app's process hear them.
     */
    private LocalBroadcastManager broadcaster;
    /** Playlist loading, saving or expanding status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Task loading or saving a local playlist in the background. */
    private volatile Playlist.PlaylistLoader ioTask;
    /** Task expanding a playlist in the background. */
    private volatile Playlist.PlaylistExpander expander;
    /** Set to true when the service has been requested to get cancelled. */
    private volatile boolean cancelled;
    
    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio318252_PlaylistManager() {
        super("Audio318252_PlaylistManager");
    }
    
    /**
     * The maximum age of 0 switches off the staleness test in loadPlaylist, because that test
     * needs a positive limit, so the file is accepted however old it is. A load intent that lacks
     * this extra instead gets the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.action.LOAD", null,
                context, Audio318252_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load, and the recorded status tells
     * which. Example: with a limit of 86400000 ms and a file stamped two days ago, the age is
     * 172800000, which is over the limit, so the status becomes STALE. A stamp in the future gives
     * a negative age and is also STALE. A cancelled load that did not fail leaves the status at
     * LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String playlistFile, long minExpiryMillis) {
        Playlist result = null;
        ioTask = new Playlist.PlaylistLoader();
        if (ioTask != null) {
            try {
                // The clock is read before the load, so the time spent reading the file does not
                // count toward its age.
                long currentTime = System.currentTimeMillis();
                ioTask.load(this, playlistFile);
                if (!ioTask.isCancelled() && !ioTask.isFailed()) {
                    long fileAgeMillis = currentTime - ioTask.timestamp;
                    if (minExpiryMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > minExpiryMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = ioTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (ioTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the value that setStatus committed, so any context in the app can ask for it,
        // including when the service is not running.
        SharedPreferences preferences = context.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    /**
     * Common start of the action, broadcast and preferences names; the extra keys use a shorter
     * prefix that does not begin with it.
     */
    public static String getPrefix() {
        return "com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.";
    }

    /**
     * Installs the playlist that later EXPAND and SAVE intents act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file name.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        Intent broadcastMessage;
        // Bad input is rejected before any I/O. The error broadcast carries ERROR_SAVING, and it
        // has no filename extra when the name is null.
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the ioTask field, so onDestroy and a cancel request can reach this save as well.
        ioTask = new Playlist.PlaylistLoader(playlist);
        if (ioTask != null) {
            try {
                ioTask.save(this, playlistFile);
                // SAVED is recorded only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastMessage = new Intent();
                broadcastMessage.setAction("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastMessage.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
                broadcaster.sendBroadcast(broadcastMessage);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFile, null);
            }
        }
    }
    
    /** 
     * Stores the playlist status in shared preferences so it can be retrieved at a later time. 
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the STATUS extra of broadcasts, and the preference feeds the static
        // getters. commit writes synchronously, so getStatus sees the new value as soon as this
        // returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so each caller records its specific error
     * status first. The filename and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFile, String playlistIdTag) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.ERROR");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
        if (playlistFile != null)
            broadcastMessage.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
        if (playlistIdTag != null) {
            broadcastMessage.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistIdTag);
        }
        broadcaster.sendBroadcast(broadcastMessage);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored value, so a status recorded by an earlier run stays until the
     * next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a file write in progress is not
        // cut short. The expander is cancelled only while it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (ioTask != null && (ioTask.isLoading() || ioTask.isSaving())) {
                ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastMessage;
        if (intent == null)
            return;
        final String action = intent.getAction();

        if ("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the filename is checked, so an empty or null name goes
            // straight from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFile = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent.
            long minExpiryMillis = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (playlistFile != null && !"".equals(playlistFile)) {
                Playlist playlist = loadPlaylist(playlistFile, minExpiryMillis);
                // Cancellation is tested before the result, so a playlist that loaded fully is
                // still dropped once a cancel arrives. The cancelled flag and the expander field
                // persist across intents handled by the same instance. A cancelled earlier
                // expansion therefore also marks this load as CANCELLED_LOADING.
                if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcastMessage = new Intent();
                        broadcastMessage.setAction("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers calling
                        // getLoadedPlaylist see it.
                        loadedPlaylist = playlist;
                        broadcastMessage.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
                        broadcastMessage.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastMessage);
                    }
                } else {
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader stopped without failing.
                    broadcastMessage = new Intent();
                    broadcastMessage.setAction("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastMessage.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
                    broadcastMessage.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
                    broadcaster.sendBroadcast(broadcastMessage);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
            }
        } else if ("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot keeps one playlist for the whole expansion, even if
            // setLoadedPlaylist changes the static field meanwhile.
            final Playlist origPlaylist = loadedPlaylist;
            if (origPlaylist != null) {
                String origPlaylistId = origPlaylist.id;
                // These four resource IDs name the string arrays handed to the expander; each
                // defaults to 0 when absent.
                final int filesResourceId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResourceId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionResourceId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String playlistFile = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                // Example: with the flag set and a null filename, the empty-string test passes,
                // and savePlaylist then rejects the null name with ERROR_SAVING. An empty name or
                // a missing flag skips saving.
                final boolean saveAfterExpanding = (!"".equals(playlistFile) && intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                // The cancel flag is checked before any resources are read. Returning here sends
                // no further broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else if (origPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The id and name go to the constructor, and the other metadata is copied
                        // through fields before expand. The key field takes the playlist's folder.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                        if (expander != null) {
                            String [] files = resources.getStringArray(filesResourceId);
                            String [] titles = resources.getStringArray(titlesResourceId);
                            String [] descriptions = resources.getStringArray(descriptionResourceId);
                            String [] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.key = origPlaylist.folder;
                            expander.description = origPlaylist.description;
                            expander.author = origPlaylist.author;
                            expander.category = origPlaylist.category;
                            expander.version = origPlaylist.version;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Order of outcomes: cancellation first, then success. Everything else ends in
                // ERROR_EXPANDING, including a null Resources.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                } else if (expandedPlaylist != null) {
                    // The audio service is told before the static field is replaced. A save that
                    // follows moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastMessage = new Intent();
                        broadcastMessage.setAction("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastMessage.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastMessage);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFile);
                        }                        
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist records SAVING again only after validating its input; a missing name or
            // stored playlist turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"));
        } else if ("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Runs on the main thread for every start, before the superclass queues the intent. A CANCEL
     * therefore takes effect while earlier work is still running on the worker thread. The queued
     * CANCEL itself is then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
     
            if ("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (ioTask != null) {
                    // Setting the loader state directly is how the worker learns to stop. The
                    // fields are volatile, so the main thread sees the task object the worker last
                    // assigned.
                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }   
}
