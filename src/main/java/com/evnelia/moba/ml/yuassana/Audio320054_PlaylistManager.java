/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers can
 * answer from any context without a service instance. A loaded or expanded playlist is kept in a
 * static field that ACTION_EXPAND and ACTION_SAVE read, so those actions need an earlier
 * successful load or a setCurrentPlaylist call. Cancel requests are handled in onStartCommand,
 * which sets a cancelled field and flags the active loader and expander.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320054_PlaylistManager extends IntentService {

	private static final String STATUS_KEY = "STATUS";
	private static final String PACKAGE_NAME = "com.evnelia.moba.ml.yuassana";
	static final String BUILD = ".Audio320054", BASE_NAME = "PlaylistManager";
	/**
	 * Example: "com.evnelia.moba.ml.yuassana.Audio320054.PlaylistManager"; actions and broadcasts
	 * extend this name, so changing BUILD or BASE_NAME changes every action string.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + BUILD + "." + BASE_NAME;
	private static final String ACTION_PREFIX = PREFS_NAME + ".action.";
	private static final String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";

	/**
	 * Unlike the action and broadcast prefixes this leaves out BUILD, giving keys such as
	 * "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME".
	 */
	private static final String EXTRA_PREFIX = PACKAGE_NAME + "." + BASE_NAME + ".extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Each string is PREFS_NAME plus ".action." or ".broadcast." plus a suffix. The
	 * PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts are built inline from BROADCAST_PREFIX
	 * and have no constant here.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "CANCEL",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand assigns this, and only to true, so it stays set for the rest of this
	 * instance and any later load or expand that the instance handles reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a saved playlist is accepted
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio320054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or hits an IOException.
	 * Every case except a plain cancel also sets a matching status; after a plain cancel the
	 * status stays LOADING until the caller sets it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		Playlist playlist = null;
		try {
			// Taken before loading, so time spent reading the file is not counted toward the
			// playlist's age.
			long current = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// With maxAgeMillisecs 86400000 and a timestamp 90000000 ms before current, age is
			// 90000000, which exceeds the limit, so the result is STALE. A timestamp later than
			// current gives a negative age and is also STALE.
			long age = current - loader.timestamp;
			if (maxAgeMillisecs > 0L
					&& (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Both ACTION_PREFIX and BROADCAST_PREFIX start with this string.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write, as does an IOException. All of
	 * these end in ERROR_SAVING and an error broadcast, and only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus before this to report the right
	 * state.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This helper and the two below read the persisted status rather than the field, so they work
	 * from any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio320054_PlaylistManager() {
		super("Audio320054_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish when the status is SAVING. Otherwise a loader that
		// is busy is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, one day is used. createLoadIntent always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PREFIX
								+ "PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status set by loadPlaylist, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String originalPlaylistId = null;
				if (playlist != null) {
					originalPlaylistId = playlist.id;
					// The four resource ids default to 0 when absent. All four must be supplied,
					// because getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived earlier stops expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expander takes the current playlist's folder and metadata and reads
								// its tracks from the resource arrays.
								expander.key = playlist.folder;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expandedPlaylist = expander.expand(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The expander's own cancel flag, set from onStartCommand during expand,
					// outranks a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast is sent and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX
									+ "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast. If it fails, the status
						// moves from EXPANDED to ERROR_SAVING, but the broadcast has already gone
						// out.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was loaded or expanded most recently. If there is none,
				// this reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while the worker is busy, so a cancel reaches a
		// running loader or expander at once instead of waiting its turn in the queue. The CANCEL
		// intent is still passed to super and queued, and onHandleIntent then does nothing with
		// it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
