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
 * This IntentService loads, expands and saves Playlists on a background thread.
 * Intents can be constructed manually, which allows arguments to be passed in the Intent, or the
 * static method createLoadIntent() can be used. Results are sent as local broadcasts.
 * @see Playlist
 */
public class Audio320041_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
	 * setStatus also mirrors it into shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand when a cancel Intent arrives; nothing here ever resets it to
	 * false for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy reach in from the main thread to
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the Playlist outlives this service instance, which IntentService stops after its
	 * queue drains; a later EXPAND or SAVE reads it from here.
	 */
	private static Playlist loadedPlaylist;
	private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.";
	private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Creates new instance.
	 */
	public Audio320041_PlaylistManager() {
		super("Audio320041_PlaylistManager");
	}

	/**
	 * Creates new Load Playlist Intent containing the specified arguments.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Explicit component plus action, so onHandleIntent can dispatch on ACTION_LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio320041_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Signal that the Playlist should always be loaded, regardless of age:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a Playlist.
	 * @param fileName the name of the file holding the Playlist.
	 * @param maxAgeMilliSecs maximum acceptable age in milliseconds of the Playlist to be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			long millisNow = System.currentTimeMillis();
			loader.load(this, fileName);
			// If variable cancelled was set while loader was loading
			// audioItems, do not continue:
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Taken before loading, so time spent reading the file does not count toward the age.
			long ageMilliSecs = millisNow - loader.timestamp;
			// A maxAge of 0 or less disables the check; a negative age means the saved timestamp
			// lies in the future and is treated as stale too. Example: maxAge 86400000 with age
			// 90000000 gives STALE.
			if ((maxAgeMilliSecs > 0) &&
				((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
				setStatus(PlaylistStatus.STALE);
				// STALE leaves the playlist null, so the caller sends PLAYLIST_NOT_LOADED carrying
				// status STALE.
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws if the stored name matches no PlaylistStatus constant, for example
			// after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}

	/**
	 * Returns the prefix of the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the most recently loaded or expanded Playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Save playlist under the specified filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input still records ERROR_SAVING and sends an error broadcast, so
		// listeners always hear a result.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Must precede save so that onDestroy sees SAVING and lets the save finish instead of
		// cancelling it.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Persisted so the static is...() checks can read status from other components without a
	 * reference to this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit is synchronous, so readStatus sees the new value as soon as this returns;
				// this runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast PlaylistManager error.
	 * @param filename Filename of Playlist which could not be loaded,
	 * expanded, or saved, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the most recently loaded or expanded Playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns true if a Playlist is being expanded, otherwise returns false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a Playlist is being loaded or expanded, otherwise returns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true if a Playlist is being saved or expanded, otherwise returns false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @see IntentService
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see IntentService
	 */
	@Override
	public void onDestroy() {
		/* If the status is SAVING and the loader is not done loading/saving,
		 * then allow the loader to continue running, so that the Playlist is
		 * completely saved. Otherwise, cancel the loading/saving operation:
		 */
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted service may deliver a null Intent.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		String fileName;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra a playlist older than one day (86400000 ms) counts as stale;
			// createLoadIntent passes 0 to skip the age check.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
			// If variable cancelled was set while loader was loading
			// audioItems or expander was expanding AudioItems,
			// do not continue:
			if (cancelled || ((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist != null) {
				if (playlist != null) {
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Must be stored before the broadcast so receivers can fetch it with
					// getLoadedPlaylist.
					setLoadedPlaylist(playlist);
					bcastIntent.putExtra(EXTRA_FILENAME, fileName);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			} else {
				// Playlist not loaded because of an error condition
				final Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(bcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getLoadedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// Missing resource ids default to 0, and getStringArray throws
			// Resources.NotFoundException for 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null fileName passes this check, so saving can be requested with no name;
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpand = ((!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// If variable cancelled was set before expanding AudioItems, do not continue:
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String [] fileNames = resources.getStringArray(filesResId);
						String [] titles = resources.getStringArray(titlesResId);
						String [] descriptions = resources.getStringArray(descriptionsResId);
						String [] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander playlistExpander = expander;
						// Copied over so the expanded playlist keeps the loaded playlist's asset
						// folder and metadata.
						playlistExpander.key = playlist.folder;
						playlistExpander.description = playlist.description;
						playlistExpander.author = playlist.author;
						playlistExpander.category = playlist.category;
						playlistExpander.version = playlist.version;
						expandedPlaylist = playlistExpander.expand(fileNames, titles,
						    descriptions, trackTypes).build();
				    }

	  			}
			}
			// If variable cancelled was set during expanding AudioItems, do not continue:
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, which is also stored and broadcast.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				final Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setLoadedPlaylist(expandedPlaylist);
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(bcastIntent);
				if (saveAfterExpand) {
					// Saving runs after the EXPANDED broadcast, so status moves on to SAVING or
					// SAVED afterwards.
					savePlaylist(expandedPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getLoadedPlaylist();
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			/* Doing nothing in this block, the variable cancelled is set in
			 * onStartCommand() when the cancel Intent arrives.
			 */
		}
	}

	/**
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread before the Intent is queued, so the job in progress sees the
			// flag at once rather than after it finishes.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The stop request takes effect once onHandleIntent returns; queued Intents that were
			// not yet handled are dropped.
			stopSelf();
		}
		// The cancel Intent is still queued and reaches the empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
