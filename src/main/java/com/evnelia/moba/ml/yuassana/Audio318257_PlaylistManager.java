/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each phase as a status name in shared preferences, and reports every outcome through
 * local broadcasts. A load reads a file through Playlist.PlaylistLoader, checks its age and stores
 * the result in the static current playlist. An expand builds a new playlist from that current one
 * plus four string-array resources and may then save it, while a save writes the current playlist.
 * Expand and save therefore need an earlier successful load, expand or setCurrentPlaylist call.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the loader and
 * expander that the worker thread is using.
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

public class Audio318257_PlaylistManager extends IntentService {
    /**
     * Shared by all service instances and by callers through the static accessors; a successful
     * load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so any later load or expand handled
     * by the same instance also reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, put into broadcasts; setStatus keeps it equal to the
     * stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio318257_PlaylistManager() {
        super("Audio318257_PlaylistManager");
    }

    /**
     * A max age of 0 makes load accept a playlist of any age; an intent built without that extra
     * gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(Audio318257_PlaylistManager.getPrefix() + "action.LOAD", null, context,
                Audio318257_PlaylistManager.class);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, missing or
     * unreadable; each failure except cancel records its own status.
     */
    private Playlist load(final String filename, final long maxAgeMillis) {
        // Stored in the field before loading starts so that a cancel arriving on the main thread
        // can mark this loader.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (playlistFile != null) {
            try {
                // Time is taken before the read, so the time spent loading is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    // A cancelled load sets no status here; onHandleIntent then records
                    // CANCELLED_LOADING.
                    return p;
                }
                // For example, with a max age of 86400000 ms and a file timestamp 90000000 ms old,
                // age exceeds the limit and the result is STALE; a negative age means the
                // timestamp lies in the future.
                long age = now - playlistFile.timestamp;
                // A non-positive max age accepts a playlist of any age
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                p = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it and
                // broadcasts.
                AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return p;
        }
        else
            return null;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any context even
     * when no service instance is alive.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                Audio318257_PlaylistManager.getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // The trailing dot lets action names be built as the prefix plus, for example,
        // "action.LOAD".
        return "com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio318257_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Success returns early, so ERROR_SAVING and the error broadcast happen only for a null
     * playlist, a null or empty filename, or an IOException.
     */
    private void save(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so cancel handling can see it, though onDestroy leaves it alone
            // while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(p);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is written before this returns and a later
     * readStatus sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                Audio318257_PlaylistManager.getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers must set the failure status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(getPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every request ends in a broadcast, so the manager has to exist before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a write that is under way is left
        // to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving())
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                // A missing extra means one day; createLoadIntent passes 0 to turn the age check
                // off.
                final long maxAgeMillis = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = load(filename, maxAgeMillis);
                // Cancellation takes priority even when a playlist was read: the result is dropped
                // and the current playlist is kept.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is updated before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            Audio318257_PlaylistManager.currentPlaylist = p;
                            i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that load recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell the reasons apart.
                        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = Audio318257_PlaylistManager.currentPlaylist;
                Playlist result  = null;
                if (p != null) {
                    final String playlistId = p.id;
                    // The four resource IDs default to 0 when their extras are missing.
                    int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                    // A null filename passes this non-empty test; save then rejects it and reports
                    // ERROR_SAVING after the expansion succeeds.
                    boolean saveAsPlaylist = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that came before expansion returns before any resources are read or
                    // an expander is built.
                    if (cancelled) {
                        result = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                // The four arrays are passed in this order to expand, which
                                // receives one array each of files, titles, descriptions and
                                // types.
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);
                                expander.key = p.folder;
                                expander.description = p.description;
                                expander.author = p.author;
                                expander.category = p.category;
                                expander.version = p.version;
                                // The expanded playlist keeps the id, name, folder, description,
                                // author, category and version of the current playlist and adds the tracks read
                                // from the four arrays.
                                result = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // An expander cancelled during expand overrides any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                Intent i = new Intent();
                                i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the current playlist means a later save request writes
                                // the expanded version.
                                Audio318257_PlaylistManager.currentPlaylist = result;
                                i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // Saving follows the expanded broadcast, so receivers see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            if (saveAsPlaylist) {
                                save(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist p = Audio318257_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
                // If no playlist is current, save reports ERROR_SAVING with the given filename.
                save(p, filename);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass call, but onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
