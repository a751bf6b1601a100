/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each outcome
 * is reported through local broadcasts and a status value kept both in a field and in shared
 * preferences. A load reads a file through a PlaylistLoader and, if it is fresh enough, makes the
 * result the static current playlist. An expand builds a new playlist from the current one plus
 * four string-array resources and can then save it, and a save writes the current playlist to a
 * file. Static helpers let other components read the persisted status and the current playlist,
 * while cancel requests are caught in onStartCommand so they can flag a running loader or
 * expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio325134_PlaylistManager extends IntentService {
	/**
	 * This prefix forms the action and broadcast names and also names the shared-preferences file
	 * that holds the status; getActionPrefix returns it with a trailing dot.
	 */
	private static final String P = "com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager";
	// Extras use a prefix without the Audio325134 part.
	private static final String EXTRA_P = "com.evnelia.moba.ml.yuassana.PlaylistManager";

	private static final String ACTION_LOAD = P + ".action.LOAD";
	private static final String ACTION_SAVE = P + ".action.SAVE";
	private static final String ACTION_EXPAND = P + ".action.EXPAND";
	private static final String ACTION_CANCEL = P + ".action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_P + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_P + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_P + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_P + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_P + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_P + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_P + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_P + ".extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_P + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * This is the preference key under which updateStatus stores the status name and readStatus
	 * looks it up.
	 */
	private static final String STATUS = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = P + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = P + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = P + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = P + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = P + ".broadcast.ERROR";

	/**
	 * Static, so it outlives a single service instance and can be read and set through the static
	 * accessors as well as by the worker thread.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The volatile fields are written by onStartCommand on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * broadcastError and the not-loaded broadcast copy this value into their extras, so it must be
	 * updated before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	public Audio325134_PlaylistManager() {
		super("Audio325134_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so any timestamp is accepted; an intent
	 * without this extra gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio325134_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when cancelled, on a loader error, when stale, or when the file is missing or
	 * unreadable; status is set in each case except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		// The loader is stored in the field before loading so onStartCommand or onDestroy can mark
		// it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) return pl;
				if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}
				// A timestamp later than now gives a negative age, which also counts as stale;
				// with maxAge 0 neither test applies.
				long age = now - loader.timestamp;
				// Example: maxAge 86400000 and timestamp 90000000 ms ago gives age above
				// maxAge, so STALE and no playlist is built.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
				} else {
					pl = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}

			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(P, Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusName = "";
			if (prefs.contains(STATUS)) {
				statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return P + ".";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null or empty filename, or a null playlist, ends in ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader that replaces the field, so a cancel
	 * reaches the save.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// The status is also persisted so that readStatus() can query it from elsewhere.
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(P, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(STATUS, status.name());
		// commit writes synchronously, so the status is stored before any broadcast that follows.
		editor.commit();
	}

	/**
	 * The status name lets receivers tell which failure happened; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last phase the service recorded,
	 * not whether a job is still running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, and the expander is cancelled only
		// if it is pending or running.
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isLoading() || loader.isSaving())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; each branch records its phase status
	 * first, then reports through local broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a load that finished while a
					// cancel arrived is discarded and reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new one.
						currentPlaylist = pl;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						localBroadcastManager.sendBroadcast(i);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expanding needs a prior successful load or setCurrentPlaylist; otherwise it
				// fails with ERROR_EXPANDING.
				Playlist pl = currentPlaylist;
				if (pl == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					int resIdFiles = 0, resIdTitles = 0, resIdDescriptions = 0, resIdTrackTypes = 0;
					String filename = null;
					boolean save = false;
					playlistId = pl.id;
					// Each resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four.
					resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// With filename "" save is false. With filename null and the flag true, save
					// is true, and savePlaylist later reports ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newpl = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes its id, name and metadata from the current
							// playlist and is stored in the field so a cancel can reach it.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								final String[] files = res.getStringArray(resIdFiles);
								final String[] titles = res.getStringArray(resIdTitles);
								final String[] descriptions = res.getStringArray(resIdDescriptions);
								final String[] track_types = res.getStringArray(resIdTrackTypes);
								expander.key = pl.folder;
								expander.description = pl.description;
								expander.author = pl.author;
								expander.category = pl.category;
								expander.version = pl.version;
								newpl = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// As with loading, cancellation outranks a built playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newpl != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// The service is told about the expanded playlist, which also becomes the
						// current playlist.
						AudioService.onPlaylistExpanded(newpl);
						if (newpl != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newpl;
							i.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
							localBroadcastManager.sendBroadcast(i);
						}
						// The save runs after the expanded broadcast and sends its own saved or
						// error broadcast.
						if (save) {
							savePlaylist(newpl, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist, which is the result of the latest successful
				// load or expand, or whatever setCurrentPlaylist stored.
				updateStatus(PlaylistStatus.SAVING);
				String filename = null;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// All cancel work happens in onStartCommand, so nothing is left to do when this
				// intent reaches the worker.
				;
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
		return super.onStartCommand(intent, flags, startId);
	}
}
