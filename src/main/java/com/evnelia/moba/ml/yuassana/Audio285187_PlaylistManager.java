/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread in
 * response to action intents. It reports each outcome through local broadcasts and stores every
 * status change in private shared preferences, which the static helpers read back. The last loaded
 * or expanded playlist lives in a static field: load and expand set it, and expand and save read
 * it, so an expand needs an earlier load or setPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the service and its current loader and expander
 * before the queued work checks them.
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
 * Manages playlist files based on requests received through intents.
 */
public class Audio285187_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, but the extras and the preferences name use their
	 * own literal strings, so senders and receivers must use these exact constants.
	 */
	private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_SHARED_PREFS_NAME = "com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Static, so it outlives any one service instance. It is replaced only by a successful load, a
	 * successful expand or setPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcast;
	/**
	 * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
	 * either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 turns off the staleness check; an intent without this extra would instead get
	 * the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio285187_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from file.
	 * @param filename Name of the file in which the playlist is saved.
	 * @param maxAgeMillis Maximum age of the saved playlist, in milliseconds.
	 * A max age of 0 or less disables the age check.
	 * @return The Playlist if it was successfully loaded and is not stale.
	 * Returns null if cancelled or if an error occurred while loading the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader is made for each load and stored in the field, so a concurrent cancel
		// reaches the loader that is actually running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			// The time is taken before the load, so the age is measured from when loading began.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load returns null without changing the status; onHandleIntent then sees
			// the cancel and sets CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			long millisSincePlaylistWasSaved = currentTime - playlistLoader.timestamp;
			// Example: with maxAgeMillis 86,400,000 (one day), a file saved 90,000,000 ms earlier
			// is STALE. A negative age, meaning the saved timestamp is in the future, is also
			// treated as stale.
			if (maxAgeMillis > 0 && (millisSincePlaylistWasSaved < 0 || millisSincePlaylistWasSaved > maxAgeMillis)) {
				// Playlist file is too old.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService gets the playlist before onHandleIntent stores it in currentPlaylist
			// and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREF)) {
			// Enum valueOf throws IllegalArgumentException if the stored string is not a constant
			// name. When no status was ever stored, the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Gets the prefix of the PlaylistManager's actions and broadcasts.
	 * @return Intent prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/* package */ static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, ends with ERROR_SAVING and an error broadcast,
		// and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Nothing to save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			localBroadcast.sendBroadcast(broadcast);
			// Returning here skips the error path below, which only an IOException from save
			// reaches.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status is kept in memory for broadcasts and also persisted, so the static helpers can
	 * read it without a service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit writes synchronously on the worker thread, so a status is stored before
				// the following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast always carries the current status name. The filename and playlist id are
		// added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(broadcast);
	}
	
	/**
	 * Gets an in-memory representation of the playlist.
	 * @return The currently loaded playlist.
	 */
	/* package */ static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the instance field, so any ContextWrapper can
	 * call them even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio285187_PlaylistManager() {
		super("Audio285187_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path depends on this manager, so it must exist before onHandleIntent
		// runs.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel in-progress loads and expansions
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			// While the status is SAVING, the loader is not marked cancelled.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// An expander that is pending or running is cancelled. One that has already finished is
		// left alone.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so even a rejected request
			// briefly reports loading.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				// Nothing to load
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any cancel signal overrides whatever status loadPlaylist set, including one raised
			// on the expander.
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast, so receivers calling getPlaylist
				// see the new playlist.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcast.sendBroadcast(broadcast);
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcast.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				// Can't proceed without having a playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			// A missing resource-id extra yields 0, which is not a valid resource, so
			// getStringArray throws Resources.NotFoundException, and nothing here catches it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// Only an empty filename disables the save flag. A null filename still reads the flag
			// and later makes savePlaylist report ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
			}
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (playlistExpander != null) {
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						// The expander copies the source playlist's metadata, with its folder
						// going into the key.
						playlistExpander.key = playlistToExpand.folder;
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.category = playlistToExpand.category;
						playlistExpander.version = playlistToExpand.version;
						
						expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			
			// A cancel is checked before the result, so a cancelled expansion discards its output
			// even if a playlist was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expandedPlaylist != null) {
				// Order: EXPANDED is stored, AudioService is told, currentPlaylist is replaced and
				// broadcast, then an optional save moves the status on to SAVING and then SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is passed to AudioService, and currentPlaylist
				// becomes the expanded one below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcast.sendBroadcast(broadcast); 
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// A save with no current playlist or no filename ends in ERROR_SAVING through
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so it can flag work
		// already running on the worker thread. Once set, cancelled stays true for the life of
		// this service instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
