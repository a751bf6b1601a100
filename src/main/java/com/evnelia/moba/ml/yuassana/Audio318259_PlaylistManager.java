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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time; onStartCommand
 * runs on the main thread, so ACTION_CANCEL can reach the loader or expander while a LOAD or
 * EXPAND is still running.
 */
public class Audio318259_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.evnelia.moba.ml.yuassana.Audio318259.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.evnelia.moba.ml.yuassana.Audio318259.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.evnelia.moba.ml.yuassana.Audio318259.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.Audio318259.PlaylistManager.action.CANCEL";
    
    public static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PLAYLIST_MANAGER_PREFERENCES = "com.evnelia.moba.ml.yuassana.Audio318259.PlaylistManager";

    /**
     * Broadcast actions are sent as getActionPrefix() plus these suffixes, so receivers must
     * register for the prefixed form.
     */
    public static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    
    public static final String ERROR = "broadcast.ERROR"; 

    /**
     * Key under PLAYLIST_MANAGER_PREFERENCES that holds the last PlaylistStatus name, written by
     * setStatus and read by getStatus.
     */
    public static final String PLAYLIST_STATUS = "STATUS";
    
    // default max-age of a loaded Playlist (24 hours)
    public static final long PLAYLIST_CACHE_STALE = 1000 * 60 * 60 * 24;
    
    // the current Playlist object (static so it will persist from one invocation to the next)
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Never reset to false, so once a CANCEL arrives every later LOAD or EXPAND handled by this
     * service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Audio318259_PlaylistManager() {
        super("Audio318259_PlaylistManager");
    }
 
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio318259_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    
    /**
     * Prefixing with the preferences name keeps these broadcast actions apart from other apps'
     * actions that share the short suffixes.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFERENCES + ".";
    }
    
    
    /**
     * Reads the status persisted by setStatus so other components can check it without binding to
     * the service; UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            String statusString = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * EXPANDING counts as busy for both loading and saving because an expand can end with a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    

    @Override
    public void onCreate() {
        super.onCreate();

        // get the broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * A running save is left alone so the file on disk is not cut off halfway; only loading or
     * expanding work is cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel the playlist loader or expander if they are being used
        if (this.status != PlaylistStatus.SAVING 
                && this.playlistLoader != null 
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            // just change the loader's internal state and move on
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel has to be handled here because onHandleIntent queues intents, so a CANCEL sent
        // there would only run after the work it meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // flag that we were told to cancel
            cancelled = true;
            
            // cancel the playlist loader
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            // cancel the playlist expander
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            
            // stop the service
            stopSelf();
        }
        
        return super.onStartCommand(intent,flags,startId);
    }
    
    /**
     * This service handles the following kinds of incoming Intents:
     * <p/>
     * <ul>
     * <li>ACTION_LOAD -- load the Playlist from a file</li>
     * <li>ACTION_EXPAND -- expand the current Playlist with the tracks from string-array resources</li>
     * <li>ACTION_SAVE -- save the current Playlist to a file</li>
     * <li>ACTION_CANCEL -- handled in onStartCommand</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // flag that we are now loading the Playlist
                setStatus(PlaylistStatus.LOADING);
                
                // read the filename and max-age
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is 24 hours; createLoadIntent passes 0, which skips
                // the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio318259_PlaylistManager.PLAYLIST_CACHE_STALE);
                
                // make sure we were supplied a filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                } else {
                    // load the Playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // if the PlaylistManager was told to cancel then exit
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation is reported on the ERROR broadcast with status
                        // CANCELLED_LOADING in EXTRA_STATUS.
                        broadcastError(filename, null);
                        return;
                    }
            
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // flag that we are now expanding the Playlist
                setStatus(PlaylistStatus.EXPANDING);
                
                // expand the Playlist that is current when the request is handled
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after this point can still carry the source playlist's
                // id.
                String playlistId = sourcePlaylist.id;

                // set some instance fields from the extra's supplied
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                // a filename is only used for saving the playlist after expanding;
                // an empty filename turns that off
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename does not turn the save off here; savePlaylist then reports
                // ERROR_SAVING for it.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist playlist;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                    
                } else {
                    // the Resources are needed to get the string arrays for expanding it
                    Resources res = getResources();
                    if (res != null) {
                        // add the files from the resource ids supplied
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.playlistExpander != null) {
                            // A missing extra leaves a resource id of 0, and getStringArray throws
                            // Resources.NotFoundException for it, which this method does not
                            // catch.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
    
                            // setup the new playlist expander
                            this.playlistExpander.key = sourcePlaylist.folder;
                            this.playlistExpander.description = sourcePlaylist.description;
                            this.playlistExpander.author = sourcePlaylist.author;
                            this.playlistExpander.category = sourcePlaylist.category;
                            this.playlistExpander.version = sourcePlaylist.version;
                            
                            // build the Playlist
                            playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
    
                // if the PlaylistManager was told to cancel then exit
                if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                // broadcast that we have expanded the playlist and optionally save it to disk
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told about the expanded playlist, which also becomes
                    // currentPlaylist in broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    // then broadcast that it is there
                    broadcastPlaylistExpanded(playlist);                 
    
                    // finally, if requested, save the playlist to disk
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // flag that we are saving the Playlist
                setStatus(PlaylistStatus.SAVING);
                
                // save the current Playlist
                Playlist playlist = currentPlaylist;

                // now find out what the output filename is
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }            
        }
    }
    
    /**
     * Loads the Playlist unless it is older than maxAgeMilliseconds (zero or less skips the
     * age check); returns null if it is stale, cancelled or can't be read.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {            
            PlaylistStatus status;
            try {
                // The time is taken before load so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);

                // if the PlaylistLoader was told to cancel then exit
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                // if the playlist has not expired then load it
                long ageMilliseconds = now - playlistLoader.timestamp;
                // Example: maxAge 86400000 and timestamp 90000000 ms ago gives an age above the
                // limit, so the status is STALE.
                if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    // the Playlist on disk is stale so we didn't load it
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

            } catch (FileNotFoundException fe) {
                status = PlaylistStatus.NOT_FOUND;
                
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            
            // Only reached when load or read throws; the try block returns on every other path.
            setStatus(status);
        }
        
        return playlist;
    }
    

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null 
                && filename != null 
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // This loader replaces any previous one, so onDestroy now sees it as saving and leaves
            // it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            boolean saved = true;
            try {
                playlistLoader.save(this, filename);
            } catch (IOException e) {
                saved = false;
                e.printStackTrace();
            }
            
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                
                // if succeeded then broadcast it
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The success broadcast carries only the filename; EXTRA_STATUS is not set.
                this.broadcastManager.sendBroadcast(intent);
                
                // we're done...
                return;
            
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    
    
    
    /*
     * broadcast functions
     */
    
    // setStatus also saves the new status to the SharedPreferences so activities can
    // query for the status in this PlaylistManager...
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status most recently set by setStatus, so callers must call setStatus before
        // this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    // broadcasts that the Playlist has been loaded
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is only replaced here, after a successful load.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
            
        }
    }
    
    // broadcasts that the Playlist was not loaded
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    // broadcasts that the Playlist has been expanded
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before receivers are notified.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }
    
}
