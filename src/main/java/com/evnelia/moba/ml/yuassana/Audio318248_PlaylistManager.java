/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each step by
 * saving a status name in private shared preferences and sending local broadcasts. A load intent
 * runs loadPlaylist and stores the result in the static currentPlaylist. An expand intent builds a
 * new playlist from currentPlaylist plus string-array resources, hands it to AudioService and may
 * then call savePlaylist. Cancel intents are handled in onStartCommand on the main thread, which
 * sets flags that the worker checks after each load or expand. Other components query progress
 * through the static status helpers.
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
 * IntentService for loading or expanding a playlist on a separate Service thread (onHandleIntent runs on a worker thread).
 */
public class Audio318248_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.";
	/**
	 * Broadcast actions are this prefix plus a suffix, such as "PLAYLIST_LOADED" or "ERROR", so
	 * receivers must filter on the full concatenated string.
	 */
	private static final String BROADCAST_ACTION_BASE = "".concat(ACTION_BASE).concat("broadcast.");
	private static final String ACTION_LOAD = "".concat(ACTION_BASE).concat("action.LOAD");
	private static final String ACTION_EXPAND = "".concat(ACTION_BASE).concat("action.EXPAND");
	private static final String ACTION_SAVE = "".concat(ACTION_BASE).concat("action.SAVE");
	private static final String ACTION_CANCEL = "".concat(ACTION_BASE).concat("action.CANCEL");

	/**
	 * Extra keys use their own prefix rather than ACTION_BASE, so senders and receivers must go
	 * through these constants.
	 */
	private static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * readStatus and setStatus share this preferences file and key, which lets static callers see
	 * the status without a service instance.
	 */
	private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; the worker thread writes it only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy change them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcasts copy it into their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio318248_PlaylistManager() {
		super("Audio318248_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent that lacks this
	 * extra falls back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio318248_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null unless the file loads, is not cancelled and is fresh; in every other case the
	 * reason is left in status. Example: with a max age of 86400000 ms and a timestamp 90000000 ms
	 * before now, age exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				loader.load(Audio318248_PlaylistManager.this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// On cancellation, null is returned and status stays LOADING; onHandleIntent then
				// replaces it with CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) return result;
				// Check for stale
				long age = now - loader.timestamp;
				// A negative age, meaning a timestamp later than now, also counts as stale. A max
				// age of zero or less skips the check.
				if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(Audio318248_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for cancellation
					// or sets currentPlaylist.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
				.name()));
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Every failure, whether a null or empty argument or an IOException, ends in ERROR_SAVING plus
	 * an ERROR broadcast. Success broadcasts PLAYLIST_SAVED with the filename. The loader field is
	 * replaced, so a cancel during a save reaches this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
			try {
				loader.save(Audio318248_PlaylistManager.this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_BASE.concat("PLAYLIST_SAVED"));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus on any thread sees the new
	 * name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREF_STATUS, status.name());
				e.commit();
			}
		}
	}

	/**
	 * The current status goes into the extra so that receivers can tell error kinds apart, such as
	 * CANCELLED_EXPANDING versus ERROR_SAVING.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_BASE.concat("ERROR"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast send can rely on this field.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left to finish while status is SAVING. A pending or running expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, and it applies only when the extra is missing.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation outranks a successful load, and the playlist is then dropped
                    // without being stored, although loadPlaylist has already passed it to
                    // AudioService.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

					// A null playlist here means the status extra holds the reason: NOT_FOUND,
					// STALE or ERROR_LOADING.
					if (playlist != null) {
						currentPlaylist = playlist;
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_ACTION_BASE.concat("PLAYLIST_LOADED"));
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(newIntent);
					} else {
						// If no playlist retrieved, notify that it was not loaded
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_ACTION_BASE.concat("PLAYLIST_NOT_LOADED"));
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio318248_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is the source that gets expanded
				Playlist source = currentPlaylist;
				// With no current playlist there is nothing to expand, so the request fails at
				// once.
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String previousPlaylistID = null;
				if (source != null) previousPlaylistID = source.id;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				// A missing resource id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(Audio318248_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio318248_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Audio318248_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Audio318248_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio318248_PlaylistManager.EXTRA_FILENAME);
				// True only when the boolean extra is true and the filename is not empty. A null
				// filename still passes here, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename)
						|| !intent.getBooleanExtra(Audio318248_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylistID);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the source id and name. The id of the built
						// playlist is what PLAYLIST_EXPANDED carries.
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The asset folder and metadata carry over so the expanded playlist
							// keeps them.
							expander.key = source.folder;
							expander.description = source.description;
							expander.author = source.author;
							expander.category = source.category;
							expander.version = source.version;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// This branch runs when onStartCommand or onDestroy called expander.cancel()
				// during expand.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylistID);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is given the expanded result; currentPlaylist is
						// replaced only after this call.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(Audio318248_PlaylistManager.BROADCAST_ACTION_BASE.concat("PLAYLIST_EXPANDED"));
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra(Audio318248_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
						// The status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousPlaylistID);
					}
				}
			} else if (Audio318248_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist fails and reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio318248_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio318248_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader or expander while the worker is busy. stopSelf also brings on onDestroy,
		// which repeats the cancellation.
		if (intent != null && Audio318248_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
