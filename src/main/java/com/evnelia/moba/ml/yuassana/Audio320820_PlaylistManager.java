/*
 * A background IntentService that loads a playlist file, expands the current playlist from Android
 * string-array resources, and saves it back to a file. Each request is an intent whose action is
 * the shared prefix plus a suffix, and onHandleIntent runs them one at a time on a worker thread.
 * CANCEL requests are acted on earlier, in onStartCommand on the main thread, which sets flags and
 * cancels the loader or expander the worker is using. Progress goes through setStatus into a
 * private SharedPreferences entry that the static readStatus helpers read back for other
 * components. Results go out as local broadcasts, and the loaded or expanded playlist is kept in a
 * static field shared across service instances.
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

public class Audio320820_PlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus. It is volatile because onDestroy reads it on the main thread
     * while the worker thread writes it, and broadcastError and the NOT_LOADED broadcast copy its
     * name into the STATUS extra.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so later
     * loads and expansions in the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, so every broadcast below depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on each load and save, and also used for the save. Written on the worker thread and
     * read on the main thread by onStartCommand and onDestroy to cancel, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives the service instance and getCurrentPlaylist still returns it after
     * the service stops, within the same process.
     */
    private static Playlist currentPlaylist;

    public Audio320820_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio320820_PlaylistManager.class.getSimpleName());

        // Stays UNKNOWN until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name is built from this prefix; for example, the load action
        // is the prefix followed by "action.LOAD".
        return "com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes this intent start this service and no other.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio320820_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        // 0 max age => always load the data from the file itself
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value rather than the status field, so it works without a running
     * service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the status from the shared preferences.
        SharedPreferences preferences = context.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager", Context.MODE_PRIVATE);

        if (null != preferences) {
            if (preferences.contains("STATUS")) {
                // A stored string that is not a constant name makes valueOf throw
                // IllegalArgumentException; a missing key leaves UNKNOWN.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel a running load, unless a save is in progress.
        if ((PlaylistStatus.SAVING != status) && (null != loader) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel a running expansion.
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {
            String requestAction = intent.getAction();
            // Load playlist.
            if ((getActionPrefix() + "action.LOAD").equals(requestAction)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent always passes 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // An empty filename is not null, so it is still put into the error broadcast; a
                // null one is left out.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after the load returns, so a playlist that was fully
                // read is still dropped and reported as CANCELLED_LOADING if any cancel source
                // fired.
                if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || (this.expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != playlist) {

                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                        playlistLoadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }


                } else {

                    // Reached when nothing usable came back; the STATUS extra carries what
                    // loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING.
                    Intent loadPlaylistFailedIntent = new Intent();
                    loadPlaylistFailedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    loadPlaylistFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadPlaylistFailedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
                    loadPlaylistFailedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadPlaylistFailedIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(requestAction)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or setCurrentPlaylist stored; with
                // none, the outer else reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                if (null != playlist) {

                    // Kept so the cancel broadcast can name the source playlist even after
                    // currentPlaylist changes.
                    String playlistId = playlist.id;

                    // The playlist tracks resource identifiers.
                    int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources resources = getResources();

                        if (null != resources) {

                            // Stored in the field before expand runs, so a CANCEL arriving in
                            // onStartCommand can reach it mid-expansion.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (null != this.expander) {
                                // Resolve resource arrays into Java arrays.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Expand to expandedPlaylist.
                                this.expander.key = playlist.folder;
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.version = playlist.version;

                                // expand consumes the four resolved arrays and build yields a new
                                // playlist; the source playlist object is left as currentPlaylist
                                // until success below.
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, because a cancel from onStartCommand can arrive
                    // while expand runs.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist; currentPlaylist is switched
                        // to the expanded one only after this.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast expanded playlist data.
                        if (null != expandedPlaylist) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Switched before the broadcast, so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        if (save) {
                            // Runs after the EXPANDED broadcast; savePlaylist sends its own SAVED
                            // or ERROR broadcast and moves the status to SAVING, then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(requestAction)) {

                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(requestAction)) {

                // Cancel is executed in onStartCommand, do nothing here.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request; the CANCEL intent is
        // still passed on and reaches onHandleIntent, which ignores it.
        if ((null != intent ) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            // The loader can be cancelled with a flag.
            this.cancelled = true;
            if (null != loader) {
                // The loader only has a state flag to cancel through; it stops when it next checks
                // that state.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // The expander is cancelled immediately.
            if (null != expander) {
                expander.cancel();
            }

            // Asks the service to stop, after which onDestroy repeats its own cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // True if the stored status is saving or expanding.
    static boolean isSavingOrExpanding(ContextWrapper context) {

        // Reads the shared preferences, so callers in other components need only a context, not
        // the service.
        PlaylistStatus status = Audio320820_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // True if the stored status is loading or expanding.
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Audio320820_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    // True if the stored status is expanding.
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = Audio320820_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    // Load the playlist from the file; returns null if it is missing, stale, cancelled or unreadable.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Create a loader, then load data from the file.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before load, so the data age is measured from the file timestamp to the
                // start of the load. Load time is not counted.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled loader returns null without changing the status; the caller then
                // reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Nothing usable was read from the file.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: now = 10,000 and timestamp = 4,000 give an age of 6,000; with a max
                    // age of 5,000 this is STALE. A timestamp of 12,000 gives -2,000, also STALE,
                    // and a max age of 0 accepts both.
                    long dataAgeMillisecs = now - loader.timestamp;

                    // A positive max age rejects data older than it or dated in the future.
                    if ((maxAgeMillisecs > 0L) && ((dataAgeMillisecs < 0L) || (dataAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the playlist from the file.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified after FRESH is stored, and before the caller
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Save the playlist to the file and broadcast the result.
    private void savePlaylist(Playlist playlist, String filename) {

        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a saver, then save the playlist data to the file.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    // SAVED and its broadcast happen only if save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // A null playlist, or a null or empty filename, is reported without touching any file.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Save the current loading, expanding or saving status to the shared preferences for read-out by other components.
    private void setStatus(PlaylistStatus status) {
        // Cache locally, for extra information included in an error.
        this.status = status;

        // Update the shared preferences value.
        SharedPreferences preferences = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager", Context.MODE_PRIVATE);

        // commit writes synchronously, so a readStatus in another component after this returns
        // sees the new value.
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so each caller sets the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {

        // Report the error over the local broadcast manager.
        Intent playlistLoadErrorIntent = new Intent();
        playlistLoadErrorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        playlistLoadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadErrorIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());

        if (null != filename) {
            playlistLoadErrorIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != playlistId) {
            playlistLoadErrorIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // Receivers tell the source apart only by which of the FILENAME and PLAYLIST_ID extras are
        // present.
        broadcastManager.sendBroadcast(playlistLoadErrorIntent);
    }
}
