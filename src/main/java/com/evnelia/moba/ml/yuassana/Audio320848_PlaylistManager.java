/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while a cancel request takes effect at once from onStartCommand on the main thread. Each request
 * moves a PlaylistStatus through setStatus, which keeps it in a field and also writes its name to
 * private shared preferences, so other components can query it through the static getStatus
 * helpers. Results go out as local broadcasts with filename, playlist id or status extras. A
 * successful load or expand stores the playlist in the static currentPlaylist and tells
 * AudioService. Expand and save requests read that field, so without an earlier load they end in
 * an error status.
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

/**
 * onHandleIntent runs queued intents in arrival order on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread, so the fields they share are volatile.
 */
public class Audio320848_PlaylistManager
    extends IntentService
{
    /**
     * Name of the private preferences file that holds the status; setStatus and getStatus must use
     * the same name, or components would not see the status written by the service.
     */
    private static final String PLAYLIST_MANAGER_KEY_PREFIX = "com.evnelia.moba.ml.yuassana.Audio320848.PlaylistManager";
    /**
     * BROADCAST_ACTION_PREFIX extends this prefix with "broadcast.", so every request action and
     * every broadcast action of this class begins with it.
     */
    private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio320848.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * A preference key, not an action: setStatus stores the status name under it in the file named
     * above.
     */
    static final String ACTION_LOAD_PLAYLIST_STATUS = "STATUS";
    private static final String BROADCAST_ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio320848.PlaylistManager.broadcast.";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /**
     * One day; this is only the fallback when a load intent carries no max-age extra.
     */
    private static final long MAX_PLAYLIST_AGE_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Zero turns off the staleness check in loadPlaylist, which only compares ages when the limit
     * is above zero; createLoadIntent passes it, so those loads are accepted at any age.
     */
    private static final long MIN_PLAYLIST_AGE_IN_MILLISECS = 0L;
    /**
     * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are package-visible because outgoing
     * broadcasts carry them; the other extras travel only in requests to this service.
     */
    static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance, which may
     * stop once its queue is empty; later expand and save requests start from it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and
     * onDestroy, on the main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError, the not-loaded
     * broadcast and onDestroy read this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    //==========================================================================================================================
    // INIT
    //==========================================================================================================================

    public Audio320848_PlaylistManager ()
    {
        // IntentService uses this name for its worker thread.
        super ("Audio320848_PlaylistManager");
    }

    /**
     * Builds a load request for the given file. The max-age extra is set to zero, so loadPlaylist
     * skips the staleness check, whereas a load intent without that extra falls back to one day.
     */
    static Intent createLoadIntent (Context context,
                                    String filename)
    {
        // Construct an intent to transfer the filename to our service
        final Intent serviceIntent = new Intent (ACTION_LOAD_PLAYLIST, null, context, Audio320848_PlaylistManager.class);
        serviceIntent.putExtra (EXTRA_FILENAME, filename);
        serviceIntent.putExtra (EXTRA_MAX_AGE_MILLISECS, MIN_PLAYLIST_AGE_IN_MILLISECS);
        return serviceIntent;
    }

    //==========================================================================================================================
    // STATUS
    //==========================================================================================================================

    private void setStatus (PlaylistStatus status)
    {
        // The field is updated first; the name is then persisted so the static getStatus, which
        // has no service instance, can read it.
        this.status = status;
        // Obtain a reference to the shared preferences
        final SharedPreferences sharedPreferences = getSharedPreferences (PLAYLIST_MANAGER_KEY_PREFIX,
                                                                          Context.MODE_PRIVATE);
        // If the preferences or the editor is null, the status changes only in memory and
        // getStatus keeps returning the older value.
        if (sharedPreferences != null)
        {
            // Obtain an editor to make changes
            final SharedPreferences.Editor editor = sharedPreferences.edit ();
            if (editor != null)
            {
                // Store changes
                editor.putString (ACTION_LOAD_PLAYLIST_STATUS, status.name ());
                // commit writes synchronously and blocks the calling thread, normally the worker
                // thread; its success flag is not checked.
                editor.commit ();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Obtain a reference to the shared preferences
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences (PLAYLIST_MANAGER_KEY_PREFIX,
                                                                                         Context.MODE_PRIVATE);
        // setStatus stores enum names, which valueOf maps back; a stored string that is not a
        // PlaylistStatus name would make valueOf throw IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains (ACTION_LOAD_PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf (sharedPreferences.getString (ACTION_LOAD_PLAYLIST_STATUS,
                                                                          PlaylistStatus.UNKNOWN.name ()));
        return status;
    }

    static boolean isLoading (ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus (contextWrapper);
        // EXPANDING counts as loading, since an expand replaces the current playlist just as a
        // load does.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        return getStatus (contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving (ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus (contextWrapper);
        // EXPANDING counts as saving too, since an expand may end with savePlaylist when its save
        // flag is set; the status only becomes SAVING once that save starts.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matching on this prefix covers every request action and every broadcast action of this
     * class.
     */
    public static String getActionPrefix ()
    {
        return ACTION_PREFIX;
    }

    //==========================================================================================================================
    // PLAYLIST
    //==========================================================================================================================

    private Playlist loadPlaylist (String filename,
                                   long maxAgeInMilliSecs)
    {
        Playlist playlist = null;
        // Create a playlist loader
        loader = new Playlist.PlaylistLoader ();
        // Load the playlist?
        if (loader != null)
            try
            {
                // The clock is read before loading, so time spent reading the file does not add to
                // the age. The age is now minus the loader's timestamp: with the one-day limit of
                // 86,400,000 ms, a file stamped 25 hours earlier gives 90,000,000 ms and is STALE.
                // A timestamp in the future gives a negative age, also STALE. A limit of zero or
                // less accepts any age.
                final long now = System.currentTimeMillis ();
                // Load the playlist
                loader.load (this,
                             filename);
                // Neither cancelled nor failed?
                if (!loader.isCancelled () && !loader.isFailed ())
                {
                    // Calculate the difference in milliseconds
                    final long diff = now - loader.timestamp;
                    // Is the playlist stale?
                    if (maxAgeInMilliSecs > 0 && (diff < 0 || diff > maxAgeInMilliSecs))
                    {
                        // Yes, playlist is too old
                        setStatus (PlaylistStatus.STALE);
                        // Return null
                        return null;
                    }
                    // Create the playlist
                    playlist = loader.getPlaylist (this);
                    // Set the status
                    setStatus (PlaylistStatus.FRESH);
                    // Set the current playlist
                    AudioService.onPlaylistLoaded (playlist);
                }
                // Failed?
                else if (loader.isFailed ())
                {
                    // Only failure is handled here. A cancelled load sets no status, so the status
                    // stays LOADING until onHandleIntent sees the cancel and sets
                    // CANCELLED_LOADING.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // Ignore this, just set the status
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                // Any other I/O error is printed and reported like a loader failure, so receivers
                // cannot tell the two apart.
                ioe.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        // Null when cancelled, failed, stale, not found or on I/O error; status tells these apart,
        // except for cancel, which the caller reports.
        return playlist;
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist (Playlist playlist,
                               String filename)
    {
        // A null or empty filename is rejected before any file access. The error broadcast then
        // omits the filename extra when it was null, but carries the empty string when it was
        // empty.
        if (playlist == null || filename == null || "".equals (filename))
        {
            // Set error status
            setStatus (PlaylistStatus.ERROR_SAVING);
            // Broadcast an error message
            broadcastError (filename,
                            null);
        }
        else
        {
            // Set again here because an expand request reaches this method without passing the
            // save branch of onHandleIntent, and isSaving must see SAVING while the file is
            // written.
            setStatus (PlaylistStatus.SAVING);
            // Create a playlist loader
            loader = new Playlist.PlaylistLoader (playlist);
            // Save the playlist
            if (loader != null)
                try
                {
                    // The loader wraps the given playlist and writes it. SAVED and the saved
                    // broadcast follow only when save returns without an exception.
                    loader.save (this,
                                 filename);
                    // Set the status
                    setStatus (PlaylistStatus.SAVED);
                    // Broadcast our playlist-saved message
                    final Intent broadcastIntent = new Intent ();
                    broadcastIntent.setAction (BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra (EXTRA_FILENAME,
                                              filename);
                    broadcastManager.sendBroadcast (broadcastIntent);
                }
                catch (IOException ioe)
                {
                    // Nothing is rethrown; receivers learn of the failure only through the error
                    // broadcast, whose status extra is ERROR_SAVING.
                    ioe.printStackTrace ();
                    // Set error status
                    setStatus (PlaylistStatus.ERROR_SAVING);
                    // Broadcast an error message
                    broadcastError (filename,
                                    null);
                }
        }
    }

    //==========================================================================================================================
    // BROADCAST
    //==========================================================================================================================

    private void broadcastError (String filename,
                                 String playlistId)
    {
        // Broadcast an error message
        final Intent broadcastIntent = new Intent ();
        // One error action serves every failure. Receivers tell the cases apart by the status
        // extra, which holds the status set just before the call, such as ERROR_LOADING or
        // CANCELLED_EXPANDING.
        broadcastIntent.setAction (BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (EXTRA_STATUS,
                                  status.name ());
        // Filename and playlist id are added only when known, so receivers must treat both extras
        // as optional.
        if (filename != null)
            broadcastIntent.putExtra (EXTRA_FILENAME,
                                      filename);
        if (playlistId != null)
            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID,
                                      playlistId);
        broadcastManager.sendBroadcast (broadcastIntent);
    }

    //==========================================================================================================================
    // LIFECYCLE
    //==========================================================================================================================

    @ Override
    public void onCreate ()
    {
        super.onCreate ();
        // Cache the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    /**
     * While the status is SAVING, a saving loader is left running so the file being written is not
     * cut short. Otherwise a loader busy loading or saving is marked cancelled, and an expander
     * that is pending or running is cancelled.
     */
    @ Override
    public void onDestroy ()
    {
        // Stop a running loader, unless we are saving
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isLoading () || loader.isSaving ()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Stop a running expander
        if (expander != null && (expander.isPending () || expander.isRunning ()))
            expander.cancel ();
        super.onDestroy ();
    }

    /**
     * Runs on the main thread for each start request before IntentService queues it, so a cancel
     * reaches work that an earlier request is still doing on the worker thread.
     */
    @ Override
    public int onStartCommand (Intent intent,
                               int flags,
                               int startId)
    {
        if (intent != null)
        {
            // The cancelled flag is read later by load and expand work in this instance. A load
            // that finishes after it is reported as CANCELLED_LOADING, and an expand that has not
            // yet begun returns at once.
            final String action = intent.getAction ();
            // Perform a cancel
            if (ACTION_CANCEL.equals (action))
            {
                // Set the cancelled flag
                cancelled = true;
                // Set the loader's status
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // Set the expander's status
                if (expander != null)
                    expander.cancel ();
                // Stop ourselves
                stopSelf ();
            }
        }
        // The cancel intent still goes to super, which queues it; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand (intent,
                                     flags,
                                     startId);
    }

    /**
     * Takes one queued request at a time on the worker thread. Each branch sets a status first,
     * then reports its outcome by local broadcast.
     */
    @ Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();
            // Load the playlist
            if (ACTION_LOAD_PLAYLIST.equals (action))
            {
                // LOADING is stored before the filename is checked, so isLoading is true from the
                // moment the request starts.
                setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // A missing max-age extra falls back to one day; createLoadIntent always supplies
                // zero instead.
                final long maxAgeInMilliSecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
                                                                    MAX_PLAYLIST_AGE_IN_MILLISECS);
                // Verify the filename before loading the playlist
                if (filename == null || "".equals (filename))
                {
                    // Set error status
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    // Broadcast an error message
                    broadcastError (filename,
                                    null);
                }
                else
                {
                    // Load the playlist
                    final Playlist playlist = loadPlaylist (filename,
                                                            maxAgeInMilliSecs);
                    // Really processing?
                    if (!cancelled
                        && (loader == null || !loader.isCancelled ())
                        && (expander == null || !expander.isCancelled ()))
                    {
                        // All is fine?
                        if (playlist != null)
                        {
                            // Reached only when neither the service flag, the loader nor an
                            // expander reports cancellation. A playlist loaded just before a
                            // cancel is therefore dropped and does not become current.
                            if (playlist != null)
                            {
                                // Broadcast our playlist-loaded message
                                final Intent broadcastIntent = new Intent ();
                                broadcastIntent.setAction (BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist,
                                // whose id is also in the extras.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra (EXTRA_FILENAME,
                                                          filename);
                                broadcastIntent.putExtra (EXTRA_PLAYLIST_ID,
                                                          playlist.id);
                                broadcastManager.sendBroadcast (broadcastIntent);
                            }
                        }
                        else
                        {
                            // Broadcast our playlist-not-loaded message
                            final Intent broadcastIntent = new Intent ();
                            // The playlist is null without a cancellation. The status extra
                            // carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.setAction (BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra (EXTRA_STATUS,
                                                      status.name ());
                            broadcastIntent.putExtra (EXTRA_FILENAME,
                                                      filename);
                            broadcastManager.sendBroadcast (broadcastIntent);
                        }
                    }
                    else
                    {
                        // Set cancelled status
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast an error message
                        broadcastError (filename,
                                        null);
                    }
                }
            }
            // Expand the playlist (and save it - optional)
            else if (ACTION_EXPAND_PLAYLIST.equals (action))
            {
                // The expansion starts from the static currentPlaylist. When that is null, the
                // request ends with ERROR_EXPANDING and an error broadcast with neither filename
                // nor id.
                setStatus (PlaylistStatus.EXPANDING);
                // Retrieve optional extras from our intent
                String originalPlaylistId = null;
                Playlist playlist = null;
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null)
                {
                    // The source id is kept so that error broadcasts can still name the source
                    // playlist when expansion yields nothing.
                    originalPlaylistId = originalPlaylist.id;
                    // Each of the four extras names a string array resource; a missing extra reads
                    // as 0.
                    final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID,
                                                               0);
                    final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID,
                                                                0);
                    final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID,
                                                                      0);
                    final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID,
                                                                    0);
                    final String filename = intent.getStringExtra (EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the flag says. A null filename
                    // leaves the flag in force, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals (filename)
                        ? false
                        : intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING,
                                                  false);
                    // Cancelled already?
                    if (cancelled)
                    {
                        // Set cancelled status
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast an error message
                        broadcastError (null,
                                        originalPlaylist.id);
                        // Returns before any new expander is made, so the cancelled and expanded
                        // checks below are skipped.
                        return;
                    }
                    else
                    {
                        // Start the expander
                        if (originalPlaylist != null)
                        {
                            // Obtain our resources
                            final Resources resources = this.getResources ();
                            if (resources != null)
                            {
                                // Create a playlist expander
                                expander = new Playlist.PlaylistExpander (originalPlaylist.id,
                                                                          originalPlaylist.name);
                                if (expander != null)
                                {
                                    // Retrieve our resource arrays having track-specific extras
                                    final String[] files = resources.getStringArray (filesResId);
                                    final String[] titles = resources.getStringArray (titlesResId);
                                    final String[] descriptions = resources.getStringArray (descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray (trackTypesResId);
                                    // Set playlist-specific attributes
                                    expander.key = originalPlaylist.folder;
                                    expander.description = originalPlaylist.description;
                                    expander.author = originalPlaylist.author;
                                    expander.category = originalPlaylist.category;
                                    expander.version = originalPlaylist.version;
                                    // Expand the playlist
                                    playlist = expander.expand (files,
                                                                titles,
                                                                descriptions,
                                                                trackTypes).build ();
                                }
                            }
                        }
                    }
                    // Was the expander cancelled while progressing?
                    if (expander != null && expander.isCancelled ())
                    {
                        // Set error status
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast a cancelled message
                        broadcastError (null,
                                        originalPlaylistId);
                    }
                    else
                    {
                        // Expanded playlist OK?
                        if (playlist != null)
                        {
                            // Set status
                            setStatus (PlaylistStatus.EXPANDED);
                            // Replace the playlist on the AudioService
                            AudioService.onPlaylistExpanded (playlist);
                            // Broadcast our playlist-expanded message
                            if (playlist != null)
                            {
                                final Intent broadcastIntent = new Intent ();
                                broadcastIntent.setAction (BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                                // currentPlaylist now points to the expanded playlist, so a later
                                // save request writes the expanded form.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra (EXTRA_PLAYLIST_ID,
                                                          playlist.id);
                                // The optional save runs after this broadcast, so receivers hear
                                // of the new playlist before the status moves through SAVING to
                                // SAVED or ERROR_SAVING.
                                broadcastManager.sendBroadcast (broadcastIntent);
                            }
                            // Save the playlist?
                            if (saveAfterExpanding)
                                savePlaylist (playlist,
                                              filename);
                        }
                        else
                        {
                            // Set error status
                            setStatus (PlaylistStatus.ERROR_EXPANDING);
                            // Broadcast an error message
                            broadcastError (null,
                                            originalPlaylistId);
                        }
                    }
                }
                else
                {
                    // Set error status
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast an error message
                    broadcastError (null,
                                    null);
                }
            }
            // Save the playlist
            else if (ACTION_SAVE_PLAYLIST.equals (action))
            {
                // savePlaylist sets SAVING again itself. With no current playlist or an empty
                // filename, it ends in ERROR_SAVING and an error broadcast.
                setStatus (PlaylistStatus.SAVING);
                // Retrieve optional extras from our intent
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // Save the playlist
                savePlaylist (currentPlaylist,
                              filename);
            }
            // Cancelling is handled in onStartCommand
            else if (ACTION_CANCEL.equals (action))
            {}
        }
    }
}
