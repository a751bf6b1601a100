/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts on the broadcaster created in onCreate. loadPlaylist and savePlaylist
 * use a PlaylistLoader, while expansion builds a new Playlist from string-array resources with a
 * PlaylistExpander. The static currentPlaylist passes a result from one intent to the next: a load
 * or setCurrentPlaylist must come before an expand or save can use it. Each step records a
 * PlaylistStatus in SharedPreferences, so other components can query progress through readStatus.
 * Cancel intents reach onStartCommand on the main thread, which flags the running loader or
 * expander while the worker thread is busy.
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
 * 
 * Handles loading, expanding and saving of the playlist on the worker thread
 * of this IntentService.
 * 
 */
public class Audio285168_PlaylistManager extends IntentService {
	/**
	 * The trailing dot lets action and broadcast names be appended directly; SHARED_PREF_NAME
	 * strips it again.
	 */
	private static final String PREFIX = "com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.";
	
	public static final String INTENT_ACTION_LOAD =
		PREFIX + "action.LOAD";
	public static final String INTENT_ACTION_SAVE =
		PREFIX + "action.SAVE";
	public static final String INTENT_ACTION_EXPAND =
		PREFIX + "action.EXPAND";
	public static final String INTENT_ACTION_CANCEL =
		PREFIX + "action.CANCEL";
	
	public static final String INTENT_BROADCAST_PLAYLIST_LOADED =
		PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_SAVED =
		PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED =
		PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_BROADCAST_ERROR =
		PREFIX + "broadcast.ERROR";
	
	/**
	 * createLoadIntent sends 0, which turns off the age check; when the extra is absent entirely,
	 * onHandleIntent falls back to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Resource ids of the four string arrays fed to the expander, read with a default of 0 when
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREF_NAME = PREFIX.substring(0, PREFIX.length() - 1);
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	
	/**
	 * The last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio285168_PlaylistManager() {
		super("Audio285168_PlaylistManager");
	}

	/**
	 * These are volatile because onStartCommand and onDestroy on the main thread read and cancel
	 * them while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true here, so every later load or expand handled by this same service
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value that setStatus persists, and is what the error and not-loaded broadcasts
	 * send as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates an Intent that loads the given playlist file without any
	 * limit on the file's age.
	 * 
	 * @param filename The playlist file name.
	 * @return Intent which, if used to call startService(), will load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(
						INTENT_ACTION_LOAD,
						null, context, Audio285168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns null for a cancelled, failed, stale or missing file and sets the matching status; a
	 * plain cancel leaves LOADING, which onHandleIntent then turns into CANCELLED_LOADING. For
	 * example, with maxAgeMillis 86400000 and a timestamp two days old, fileAge is 172800000 and
	 * the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so time spent reading the file does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long fileAge = now - loader.timestamp;
				// A negative age, meaning the timestamp is later than now, is also treated as
				// stale whenever a limit is set.
				if ((maxAgeMillis > 0l)
						&& ((fileAge < 0l) || (fileAge
								> maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before the loaded broadcast goes out and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistLoaded(result);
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
	 * The status comes from preferences rather than the service instance, so it can be read
	 * without a running service. PlaylistStatus.valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(SHARED_PREF_KEY_STATUS)) {
			String value = prefs.getString(SHARED_PREF_KEY_STATUS,
					result.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio285168_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if ((playlist != null) 
				&& (filename != null) 
				&& ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with one that wraps the playlist lets cancel and onDestroy see the
			// save in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
					.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent
					.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This one branch covers a null playlist, a null or empty filename, and an IOException
		// from save.
		if (! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status  = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
			.setAction(INTENT_BROADCAST_ERROR);
		broadcastIntent
			.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	/**
	 * Return true if the playlist manager is in the middle of expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return true if the playlist manager is in the middle of loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Return true if the playlist manager is in the middle of saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private LocalBroadcastManager broadcaster;
	
	@Override
	public void onCreate() {
	    super.onCreate();
		// The broadcaster must exist before any onHandleIntent call, since every result path sends
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Stop a running loader unless the playlist is currently being saved,
		// and stop a running expander.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isPending()
						|| expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing name moves from
				// LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to 1 day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if ((filename != null) 
						&& ! "".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any of the three sources ends as CANCELLED_LOADING, even if
					// loadPlaylist had already returned a playlist.
					if (! cancelled 
							&& (loader == null
								|| ! loader.isCancelled())
								&& (expander == null
									|| ! expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
									.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep the loaded playlist as the current one.
								setCurrentPlaylist(result);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Sent when loadPlaylist returned null without a cancel; EXTRA_STATUS
							// tells STALE, NOT_FOUND and ERROR_LOADING apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four ids must name string arrays; Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still allows saving;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						! "".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander =
										new Playlist.PlaylistExpander(
												playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] trackTypes = resources.getStringArray(track_types_res_id);
									// The expander only gets track data from the resources, so the
									// playlist's own metadata is copied across here.
									expander.key = playlist.folder;
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.version = playlist.version;
									expanded =
											expander
													.expand(files, titles, descriptions, trackTypes)
													.build();
								}
							}
						}
					}
					// Cancellation is checked first, so a playlist built before cancel took effect
					// is dropped and reported as an error.
					if ((expander != null)
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is notified with the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the expanded playlist as the current one.
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs only after the expanded broadcast, so listeners hear of the
						// expansion even if the save then fails.
						if (saveAfterExpanding) {
							savePlaylist(expanded,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success, but setting it here first also
				// records it on the path that fails at once.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a loader or
		// expander the worker thread is still running.
		if ((intent != null)
				&& INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
