/*
 * Runs playlist loading, expansion and saving as queued background work, records each step's
 * status in shared preferences, and reports outcomes through local broadcasts. A load reads a file
 * and publishes the result as the shared current playlist. An expand builds a larger playlist from
 * four string-array resources and can then save it. A save writes whichever playlist is current.
 * Static helpers let other components read the stored status. A cancel intent is handled in
 * onStartCommand before it is queued, so it can interrupt the job that is running.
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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audio325127_PlaylistManager extends IntentService {
	/**
	 * Also the name of the shared-preferences file that holds the status, and, with a trailing
	 * dot, the value returned by getActionPrefix.
	 */
	private static final String ACTION_BASE = "com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager";

	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

	private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";

	/**
	 * Every broadcast goes through LocalBroadcastManager, so only receivers in this app's process
	 * get it.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

	public static final String EXTRA_BASE = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
	/**
	 * When this extra is absent the load defaults to 86,400,000 ms (24 hours); zero or a negative
	 * value accepts a playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and save so that onDestroy and a cancel request can mark the operation
	 * in progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Kept in step with the preferences copy by setStatus; broadcastError and the not-loaded
	 * broadcast report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives service instances; loads and expansions set it, and expansion and
	 * save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Passes a maximum age of 0, which disables the freshness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio325127_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null unless the load succeeds and is fresh enough. Example: with maxAgeMillisecs
	 * 86,400,000 and a loader timestamp 90,000,000 ms before the start time, age exceeds the
	 * limit, so the status becomes STALE. A timestamp after the start gives a negative age and is
	 * also STALE. A cancelled load sets no status here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeStamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					long age = timeStamp - loader.timestamp;
					if ((maxAgeMillisecs <= 0)
							|| ((age >= 0) && (age <= maxAgeMillisecs))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends any
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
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

	/**
	 * Returns UNKNOWN when nothing is stored. The stored text is turned back into an enum with
	 * valueOf, which throws IllegalArgumentException for a name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				ACTION_BASE, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * An expansion counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result;

		PlaylistStatus status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);

		return result;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result;

		PlaylistStatus status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result;

		PlaylistStatus status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.EXPANDING);

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_BASE + ".";

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio325127_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast, whose filename may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					ok = true;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so a getStatus call made right afterwards sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_BASE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so setStatus must run before this to report the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Audio325127_PlaylistManager() {
		super("Audio325127_PlaylistManager");

	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left alone; loads and expansions still in progress are marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// Any cancellation, whether flagged here, on the loader or on an earlier
					// expander, overrides the load result and is reported as CANCELLED_LOADING.
					if (!cancelled
							&& ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander
									.isCancelled())) {
						if (playlist != null) {

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent with this broadcast is STALE, NOT_FOUND or
							// ERROR_LOADING, as left by loadPlaylist.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager
									.sendBroadcast(broadcastIntent);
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
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four array ids have to be supplied, because each is read with
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check when the flag is set, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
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
								// The expanded playlist inherits the folder, description, author,
								// category and version of the playlist it was built from.
								expander.key = playlist.folder;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expandedPlaylist = (expander.expand(files, titles,
										descriptions, trackTypes)).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is never
					// published.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is given the expanded playlist, and currentPlaylist
						// switches to the expanded one just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whichever playlist was loaded or expanded most recently, in this or an
				// earlier service instance.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy. The intent is still passed to super, which queues it, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
