/*
 * Runs playlist jobs (load, expand and save) one at a time on the IntentService worker thread, and
 * reports each outcome to the app through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static query methods can read the current state
 * without a running service instance. The static currentPlaylist links the jobs: a successful load
 * or expand sets it, and expand and save read it, so a load must finish before either of them has
 * anything to work on. A cancel request is caught in onStartCommand on the main thread. It sets
 * flags and cancels the loader or expander, which the worker checks once its job returns.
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
public class Audio324550_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file that holds the "STATUS" key.
	 */
	private static final String PREFIX = "com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager";
	// Intent extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

	public static final String BROADCAST_ERROR = PREFIX
			+ ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Static, so it outlives each service instance. It is written on load success, on expand
	 * success and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Shown code only ever sets it to true, and a new service instance starts with false.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A new loader or expander is made for each job on the worker thread, and may be cancelled
	 * from the main thread in onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	public Audio324550_PlaylistManager() {
		super("Audio324550_PlaylistManager");
	}

	/**
	 * Creates an intent for action ACTION_LOAD that loads the given file
	 * without checking its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0L turns off the staleness check in loadPlaylistFile. If the extra were
		// absent, onHandleIntent would fall back to its one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio324550_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on stale, failed, missing or cancelled loads; the status left behind tells them
	 * apart. A cancelled load does not change the status, and the caller then sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadStart = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled())
						&& (!playlistLoader.isFailed())) {
					// Example: maxAgeMillis is 86,400,000 and the file's timestamp is 90,000,000
					// ms before loadStart. The age exceeds the limit, so the status becomes STALE.
					// A negative age, meaning a timestamp later than loadStart, also counts as
					// stale.
					long age = loadStart - playlistLoader.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * The stored name must match a PlaylistStatus constant, because valueOf throws on any other
	 * string. A missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(Audio324550_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		// Returns the prefix with a trailing dot, for callers that append their own suffix.
		return PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
	 * an error broadcast. An IOException falls through to that same ending, because only success
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(Audio324550_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers can tell which failure happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * EXPANDING counts as loading here. For example, LOADING gives true here but false from
	 * isBusy.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before it delivers any intent, so the broadcast manager is
		// ready for every job.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if ((playlistLoader.isLoading())
						|| (playlistLoader.isSaving())) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
					// Cancellation takes precedence over any playlist that was returned, so a
					// cancelled job never broadcasts PLAYLIST_LOADED.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylistFile.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever the last load or expand left in currentPlaylist. A
				// missing resource id extra defaults to 0.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// when cancelled, nothing is expanded and the checks below are skipped
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The new playlist keeps the old one's id and name, takes the
								// folder as its key, and takes the remaining metadata unchanged.
								playlistExpander.key = playlist.folder;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.version = playlist.version;
								newPlaylist = playlistExpander.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist. currentPlaylist
						// is switched to the new one only afterwards.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving after the broadcast moves the status on from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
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
				// savePlaylist sets SAVING again. If no playlist has been loaded yet, the job ends
				// in ERROR_SAVING.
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
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service, which leads to onDestroy
				// cancelling any pending expander. The cancel intent is still handed to
				// super.onStartCommand.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
