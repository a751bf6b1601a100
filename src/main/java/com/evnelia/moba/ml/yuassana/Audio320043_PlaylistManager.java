/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. Each step is recorded as a PlaylistStatus in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any component without a running
 * instance. A load reads a file through PlaylistLoader, an expand builds a new playlist from
 * string-array resources plus the current playlist's metadata, and a save writes the current
 * playlist. Results go into the static currentPlaylist and out as local broadcasts. Cancel intents
 * are acted on in onStartCommand on the main thread, because work queued behind a running intent
 * would otherwise wait until that intent finishes.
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

public class Audio320043_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager";
    private static final String STATUS = "STATUS";

	/**
	 * Sets max age to 0 explicitly, so the one-day default read in onHandleIntent applies only to
	 * load intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio320043_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and the status says
	 * which. The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
	 * the main thread. Stale example: maxAgeMillis 86400000 and a timestamp two days before now
	 * gives an age of 172800000, which exceeds the limit and yields STALE. A cancelled load that
	 * has not failed leaves the status at LOADING, and the caller then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // -ve age means clock screwed up
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist and broadcasts ACTION_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static so that any ContextWrapper, such as an Activity, can read the last status written by
	 * setStatus. Returns UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private LocalBroadcastManager broadcaster;
  
    public static String getActionPrefix()  {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio320043_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast with
     * no playlist id. Otherwise the status goes to SAVING before writing, which keeps onDestroy
     * from cancelling the loader mid-save. On success ACTION_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from an earlier load, so cancellation in onStartCommand and
		// onDestroy now targets this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(ACTION_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a static isLoading or isSaving call made after this
	 * returns sees the new value. The field is also read by broadcastError and the NOT_LOADED
	 * broadcast, so the status must be set before either is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString(STATUS, status.name());
				prefEdit.commit();
			}
		}
	}

	/**
	 * The EXTRA_STATUS value comes from the status field, so each caller sets the failure status
	 * first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return Audio320043_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) { // static - callers don't have to wait for
		// onCreate()
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading, so a caller waiting for a playlist to become available
	 * waits through an expand too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) { // static - callers don't have to wait for
		// onCreate()
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving because an expand may be followed by a save in the same intent:
	 * the status then runs EXPANDING, EXPANDED, SAVING, SAVED.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) { // static - callers don't have to wait for
		// onCreate()
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    public Audio320043_PlaylistManager() { // required to be public or Android will
        // complain
        super("Audio320043_PlaylistManager");
    }

    // Ensure broadcaster initialized
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs,
        // which the IntentService lifecycle guarantees.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if we're being killed while loader or expander is in progress, cancel it
        // ... except if we've finished but are still saving a playlist after expanding
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the
     * service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day limit applies only when the intent carries no max-age extra;
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // cancelled and the loader and expander states are set by onStartCommand on the
                // main thread, so they are checked only after the blocking load returns.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers calling getCurrentPlaylist
                        // see the new playlist.
                        Audio320043_PlaylistManager.currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                }
                else {
                    Intent i = new Intent();
                    i.setAction(ACTION_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE versus
                    // NOT_FOUND versus ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already loaded or set through setCurrentPlaylist;
                // without one the intent ends in ERROR_EXPANDING with no ids.
                Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // A missing resource-id extra leaves 0, which is not a valid resource id, so
                    // the matching getStringArray call below throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null filename passes this check and
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			  			broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The new playlist keeps the base playlist's id, name and
                                    // metadata; only its tracks come from the four resource
                                    // arrays. The base folder is passed as the expander key.
                                    expander.key = basePlaylist.folder;
                                    expander.description = basePlaylist.description;
                                    expander.author = basePlaylist.author;
                                    expander.category = basePlaylist.category;
                                    expander.version = basePlaylist.version;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expand() returns, because a cancel from onStartCommand can
                    // arrive while the expander is running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, basePlaylist.id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, and is called before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService.onPlaylistExpanded returns, so that
                            // callback can still reach the previous playlist through
                            // getCurrentPlaylist.
                            Audio320043_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // The save runs in the same worker call, so status leaves EXPANDED for
                        // SAVING and onDestroy will not cancel the save.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or missing filename is
                // reported by savePlaylist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread immediately, not after earlier queued intents, so a
            // running load or expand can be interrupted.
            if (ACTION_CANCEL.equals(action)) {
                // set cancelled flag, cancel the loader/expander and stop the service
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // The current playlist.
    private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never cleared in this class, so once set it also makes later intents handled by the same
	 * instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Read and cancelled from the main thread while the worker thread replaces it for each load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
}
