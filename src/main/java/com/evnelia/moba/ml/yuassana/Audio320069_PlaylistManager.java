/*
 * Runs playlist jobs on a background worker: loading a cached playlist file, expanding the current
 * playlist from string-array resources, and saving it. Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, and reports its outcome
 * through local broadcasts. The loaded or expanded playlist is kept in a static field, so a later
 * expand or save can pick it up. Cancel intents are handled in onStartCommand, which runs on the
 * main thread and marks the worker's current loader or expander as cancelled. Static helpers read
 * the stored status so other components can check whether work is still running.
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

public class Audio320069_PlaylistManager extends IntentService {

	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action to expand a playlist.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Action to save a playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Action to cancel the loading.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager once a load succeeds, with the filename and playlist id
	 * as extras.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent when a load is neither cancelled nor successful; its status extra tells STALE,
	 * NOT_FOUND and ERROR_LOADING apart.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra key for the file name.
	 */
	private static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";

	/** Extra key for the maximum age of a cached playlist in milliseconds. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra to indicate whether to save the playlist after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Resource identifier for the files array. */
	private static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";

	/** Resource identifier for the titles array. */
	private static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";

	/** Resource identifier for the descriptions array. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource identifier for the track types array. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Carries the name of the status field at the moment of the broadcast, so setStatus must run
	 * before any broadcast that includes it.
	 */
	private static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";

	/**
	 * SharedPreferences file to use.
	 */
	private static final String PREFERENCES_FILE = getActionPrefix().substring(0, getActionPrefix().length() - 1);

	/**
	 * Key in SharedPreferences for the status.
	 */
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives one service instance; it is set only after a successful load or
	 * expand, and is read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Assigned in onCreate, so any broadcast before onCreate would fail.
	 */
	private android.support.v4.content.LocalBroadcastManager manager;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save, so a cancel reaches only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once set it stays true for this service instance, so every load or expand still queued
	 * behind the cancel reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio320069_PlaylistManager() {
		super("Audio320069_PlaylistManager");
	}

	/**
	 * Without the age extra, onHandleIntent falls back to one day (86,400,000 ms).
	 */
	static Intent createLoadIntent(Context context, String albumUri) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio320069_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, albumUri);
		// a maximum age of 0 turns the staleness check off
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * PREFERENCES_FILE is this prefix with its trailing dot removed.
	 */
	public static String getActionPrefix() {
		return "com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.";
	}

	/**
	 * Takes the time before the file is read, then measures age from loader.timestamp. A cancelled
	 * load returns null and leaves the status unchanged. A stale file also gives null, with status
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					result = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					// With a max age of 86,400,000 and a timestamp 90,000,000 ms old, the age is
					// over the limit and the file counts as STALE. A timestamp in the future gives
					// a negative age and is also stale, unless the max age is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Wraps the playlist in a fresh loader for writing. A null playlist, or a null or empty
	 * filename, ends with ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast that saving is complete
					Intent completionIntent = new Intent();
					completionIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completionIntent.putExtra(EXTRA_FILENAME, filename);
					manager.sendBroadcast(completionIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}// if
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}//else
	}

	/**
	 * Reports whatever status is current, so callers set the specific error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		manager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * All three checks read the stored status, not the field, so they work from any component with
	 * a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy here and also in isBusySaving, because an expand can end in a save.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates that a playlist is busy saving.
	 * 
	 * @param contextWrapper
	 *            The ContextWrapper to use to check the status.
	 * @return Whether or not the playlist is saving or expanding.
	 */
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING; otherwise a loader that is still
		// loading or saving is marked cancelled.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// if loading was cancelled, report that instead of the
					// loaded playlist
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent completionIntent = new Intent();
							completionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// get this playlist.
							setCurrentPlaylist(playlist);
							completionIntent.putExtra(EXTRA_FILENAME, filename);
							completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							manager.sendBroadcast(completionIntent);
						}
					} else {
						// broadcast that it was not loaded
						Intent completionIntent = new Intent();
						completionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
						completionIntent.putExtra(EXTRA_STATUS, status.name());
						completionIntent.putExtra(EXTRA_FILENAME, filename);
						manager.sendBroadcast(completionIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = currentPlaylist.id;
					// The four array ids are required; the default 0 is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check here; if saving is requested,
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Copies the current playlist's metadata into the expander before
							// expanding, with the folder used as the key.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.key = currentPlaylist.folder;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.version = currentPlaylist.version;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// expanding was cancelled
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// broadcast that it was expanded
						if (expandedPlaylist != null) {
							Intent completionIntent = new Intent();
							completionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so any save that follows writes the expanded version.
							setCurrentPlaylist(expandedPlaylist);
							completionIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							manager.sendBroadcast(completionIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here, on the main thread, so it reaches the running job at once
		// instead of waiting behind it in the queue. It is still passed to super, so it is also
		// queued, where onHandleIntent does nothing with it.
		if (intent != null) {
			// just set the cancelled flag and stop this manager
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// stop loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// stop expanding
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service. The running job sees the cancelled flags when it returns and
				// reports the cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
