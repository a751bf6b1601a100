/*
 * Runs playlist load, expand and save requests on the background worker thread of an
 * IntentService, one request at a time, and reports each outcome as a local broadcast within the
 * app's process. A load reads a named file and can reject it by age. An expand rebuilds the static
 * current playlist from four string-array resources and can then save it. A save writes the
 * current playlist to a file. Every status change is also stored in private shared preferences, so
 * the static helpers can read it without a service instance. Cancel requests are caught in
 * onStartCommand, which runs before the request would be queued, so they can mark work that is
 * already running as cancelled.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio320830_PlaylistManager extends IntentService {

	/**
	 * Shared by the action and broadcast names. The extra keys below do not use this prefix.
	 */
	public static final String PREFIX = "com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.";

	public static String getPrefix() {
		return PREFIX;
	}

	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Written by onStartCommand and read by the worker thread, so it is volatile. It is only ever
	 * set to true, so it stays set for the life of this instance.
	 */
	private volatile boolean cancelled = false;

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	/**
	 * Holds the latest value given to setStatus. broadcastError and the not-loaded broadcast read
	 * it to report why a request failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Holds whichever loader the latest load or save created, so onStartCommand and onDestroy can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public Audio320830_PlaylistManager() {
		super("Audio320830_PlaylistManager");
	}

	/**
	 * A maximum age of zero turns off the staleness check in loadPlaylist. Without it,
	 * onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio320830_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Attempts to load a {@link Playlist} from a file
	 * 
	 * @param filename
	 *            the filename, which must not be null or empty
	 * @param maxAge
	 *            the maximum allowed age for the file, or zero if no limit
	 * @return the {@link Playlist} requested, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		Playlist result = null;
		try {
			// The time is taken before the load starts, so the age is measured from the start of
			// the request.
			long mills = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// give up if the loader has been stopped
			if (loader.isCancelled() || loader.isFailed())
				return result;
			long age = mills - loader.timestamp;
			// Worked example: with maxAge set to one day (86,400,000 ms) and a file timestamp
			// 90,000,000 ms old, age exceeds maxAge and the result is STALE. A timestamp in the
			// future gives a negative age, which is also STALE.
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent stores it or
				// broadcasts it.
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this clause must come first
			// to report NOT_FOUND separately.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the last stored status of the playlist
	 * 
	 * @param context
	 *            the context
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager",
				Context.MODE_PRIVATE);
		// The key is only present after setStatus has run at least once on this device. A stored
		// name that matches no constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	/**
	 * Attempts to save a playlist
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save entirely. The code
		// then falls through to ERROR_SAVING and the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				// The saved broadcast is sent only after save returns without an exception. The
				// return stops the error path below from running as well.
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				// After an IOException the status moves from SAVING to ERROR_SAVING below, and the
				// error broadcast names the file.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status and stores it in the shared preferences
	 * 
	 * @param newStatus
	 *            the status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first, so a broadcast sent right afterwards reports the new status.
		// commit then writes it synchronously, so getStatus called from another component sees it
		// at once.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filenameString, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filenameString != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filenameString);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// the current playlist
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate, so no broadcast can be sent before the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The same static value is shared by every instance of the service. Load and expand replace
	 * it, and expand and save read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the status indicates the playlist is currently loading or
	 * expanding
	 * 
	 * @param context
	 *            the context
	 * @return whether the status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// These checks read the stored status, not the live field. A status left behind by a run
		// that ended early therefore still counts.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the status indicates the playlist is currently saving or expanding
	 * 
	 * @param context
	 *            the context
	 * @return whether the status is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Sends are limited to receivers registered in the same process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone while the stored status is SAVING, so a save in
		// progress is not flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day when no maximum age is given
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				// A null or empty filename fails at once with ERROR_LOADING, before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// try loading the playlist
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
				// a playlist was read.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the current one only when it is not
							// cancelled, before the loaded broadcast goes out.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent failedIntent = new Intent();
						failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						failedIntent.putExtra(EXTRA_STATUS, status.name());
						failedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(failedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy, so the playlist used stays the same even if the static field
				// changes during the expansion.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.id;
				// Each id defaults to 0 when the extra is missing. getStringArray throws
				// Resources.NotFoundException for an id that is not a string-array resource, so
				// callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving requires both the flag and a filename that is not the empty string.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and name. The
							// lines below copy its folder (as key), description, author, category
							// and version.
							expander = new Playlist.PlaylistExpander(current.id,
									current.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.key = current.folder;
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								expander.version = current.version;
								playlist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}
				// This check comes after expand returns, so a cancel that arrives during expansion
				// is reported as CANCELLED_EXPANDING rather than as a result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The expanded
					// one replaces currentPlaylist just below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs only after the expanded broadcast has been sent. savePlaylist then
					// sends its own saved broadcast or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here also covers the case
				// where savePlaylist rejects its inputs.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Only the cancel action is intercepted here. It sets the flag and cancels any loader
			// or expander in progress, then asks the service to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed to the superclass. The superclass queues
		// it for onHandleIntent, where a cancel does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
