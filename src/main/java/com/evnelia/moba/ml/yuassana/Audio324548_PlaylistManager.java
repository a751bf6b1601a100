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
 * An {@link IntentService} subclass for handling playlist loading/saving/expanding
 * asynchronously in a background thread. All {@link Intent}s are processed on
 * the same background thread, so they are queued up.
 * 
 * Loading/saving/expanding progress is reported via local broadcasts and
 * stored in shared preferences. Loaded playlists are passed to the
 * {@link AudioService}; loaded and expanded playlists are set as the current
 * playlist.
 */
public class Audio324548_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_LOAD_SAVE = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;
	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private static final String PLAYLIST_PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can query it without binding to
	 * the service; UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_KEY)) {
				String statusString = prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				return status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	public Audio324548_PlaylistManager() {
		super("Audio324548_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a playlist directly from
	 * a file, whatever the age of the file.
	 * 
	 * @param context
	 *            The context.
	 * @param filename
	 *            The file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio324548_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the age check in loadPlaylist, so the file is used
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, timeout, stale data or I/O failure; the status left in
	 * preferences tells the caller which case occurred (ERROR_LOADING for a timeout), except
	 * cancellation, which leaves it unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled from
		// another thread while load runs.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured against when the
				// request started, not when it finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					/*
					 * The task timed out or was cancelled by another thread.
					 */
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					/*
					 * Only use the loaded data if it's not too old; a maximum
					 * age of zero or less accepts any age.
					 */
					long age = now - loader.timestamp;
					// A negative age means the data's timestamp is in the future; it is treated as
					// stale rather than fresh.
					if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						/*
						 * Successfully loaded the playlist, so update status.
						 */
						setStatus(PlaylistStatus.FRESH);
						/*
						 * Hand the loaded playlist to the AudioService.
						 */
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException ioe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast, without touching the disk.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				/*
				 * Send a 'PLAYLIST_SAVED' broadcast.
				 */
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step; commit writes synchronously, so a
	 * status read right after this call sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries whatever status was set just before this call, so callers must
		// call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * If we're not in the middle of saving the playlist to disk, cancel the
		 * load task.
		 */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					// The loader is cancelled by setting its state directly rather than through a
					// method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.This may be null if
	 *            the service is being restarted after its process has gone away.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent broadcastIntent;
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// A cancel request can arrive via onStartCommand while loading runs on the worker
				// thread; checking afterwards makes a cancelled load report CANCELLED_LOADING even
				// if data was read.
				if (cancelled || (loader != null) && loader.isCancelled() || (builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					/*
					 * Send a 'PLAYLIST_LOADED' broadcast.
					 */
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only once loading succeeded, so a
						// failed load keeps the previous one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
				/*
				 * Loading the playlist failed, so send a PLAYLIST_NOT_LOADED
				 * broadcast with the resulting status.
				 */
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra tells receivers whether the file was missing, stale or
				// unreadable.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
				return;
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on the playlist set by a previous load or expand; with none set
				// it fails with ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				String sourcePlaylistId = null;
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra yields resource id 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename still passes, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				} else {
					/*
					 * Build the expanded playlist from the string array
					 * resources named in the intent.
					 */
					if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.key = sourcePlaylist.folder;
								builder.description = sourcePlaylist.description;
								builder.author = sourcePlaylist.author;
								builder.category = sourcePlaylist.category;
								builder.version = sourcePlaylist.version;
								playlist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// The builder may have been cancelled from onStartCommand or onDestroy during
				// build, so its result is discarded.
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The AudioService is given the newly expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					/*
					 * Send a 'PLAYLIST_EXPANDED' broadcast.
					 */
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					/*
					 * Save playlist to disk for next time.
					 */
					if (saveAfterExpanding) {
						// Saving runs on the same worker thread, so later queued intents wait
						// until it completes.
						savePlaylist(playlist, filename);
					}
				} else {
					/*
					 * Expanding the playlist failed, so broadcast an error.
					 */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_LOAD_SAVE.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here, on the main thread, because queued intents would only
			// be handled after the running task finishes.
			if (ACTION_CANCEL_LOAD_SAVE.equals(action)) {
				// The flag is never reset, so every later load or expand handled by this service
				// instance reports as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf triggers onDestroy, which cancels any remaining loader or builder.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
