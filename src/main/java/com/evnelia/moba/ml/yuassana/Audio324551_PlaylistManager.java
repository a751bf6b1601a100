/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Each step records its status both
 * in a volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress without a service instance. A successful load or expansion
 * stores the playlist in the static loadedPlaylist, which later expand and save requests take as
 * their input. Cancel requests are caught in onStartCommand on the main thread, where they flag
 * the running loader or expander.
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

public class Audio324551_PlaylistManager extends IntentService {
	public static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_PREFIX = "com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PREFERENCES_NAME = "com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives each service instance; written on the worker thread and read or
	 * replaced through the static accessors.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError also reports it as the failure reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a cancel request in onStartCommand and checked on the worker thread between
	 * steps.
	 */
	private volatile boolean cancelled;
	
	public Audio324551_PlaylistManager() {
		super("Audio324551_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which turns off the staleness check; an intent with no max-age extra
	 * gets one day instead in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD
				, null, context, Audio324551_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Load the playlist from the given filename or return null if the requested file was not found or was
	 * stale and maxAgeMillis was greater than 0 or if there was an error
	 * @param filename - name of file
	 * @param maxAgeMillis - maximum age of the file, 0 for any age
	 * @return - a playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader= new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the age compares the file's stored timestamp against
				// when this request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds the limit and the result is STALE with a null playlist; a timestamp in
				// the future gives a negative age, which also counts as stale.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about a loaded playlist only when it is fresh; stale,
					// missing and failed loads skip this call.
					AudioService.onPlaylistLoaded(result);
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

	/**
	 * Parses the enum name that setStatus stored; when no status has been written yet the result
	 * is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename falls straight through to ERROR_SAVING and an
	 * error broadcast; a successful save returns early after announcing the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,	filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio324551_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio324551_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component right after this
	 * step sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the failure status first;
	 * filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading because an expansion replaces the loaded playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving because an expansion can end with a save of the result.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // While a save is in progress the loader is left alone; otherwise a loader still loading
	    // or saving is marked cancelled.
	    if (status != PlaylistStatus.SAVING) {
		  if (loader != null && (loader.isLoading() || loader.isSaving()))
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);//one day in milliseconds
				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// file system.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and wins over any result: a
					// loaded playlist is then neither stored in loadedPlaylist nor announced.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction(BROADCAST_PLAYLIST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								bintent.putExtra(EXTRA_FILENAME, filename);
								bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(bintent);
							}
						} else {
							// The status sent here is whichever loadPlaylist set: NOT_FOUND, STALE
							// or ERROR_LOADING.
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bintent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					// All four array resource ids must be supplied; the default of 0 is not a
					// valid resource id for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving whatever the extra says; a null filename
					// leaves the extra in charge, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename)
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel seen before the expander exists ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// copy the playlist's properties to the expander
								expander.key = playlist.folder;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								// The expanded playlist keeps the id and name of the source
								// playlist and also copies its folder, description, author, category and
								// version.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Expander cancellation is checked before the result, so a cancelled expansion
					// is reported as cancelled even if it built a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This runs before loadedPlaylist is replaced, so AudioService is given
						// the expanded playlist directly.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bintent);
						}
						// The save runs on the same worker thread, moving the status from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Expansion needs a playlist from an earlier successful load or expansion;
					// without one it fails with no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist, so the status is SAVING before the
				// filename is even read.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
