/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, reports each
 * outcome as a local broadcast and stores a PlaylistStatus in shared preferences so other
 * components can poll it through readStatus and the is* helpers. onHandleIntent dispatches on the
 * action. LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from currentPlaylist plus string-array resources, and SAVE writes currentPlaylist to a
 * file. CANCEL is caught in onStartCommand on the main thread, which sets flags on the volatile
 * loader and expander that the worker checks afterwards. Because currentPlaylist is static and
 * shared, EXPAND and SAVE depend on an earlier successful LOAD or a setCurrentPlaylist call.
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

// Loads, expands and saves playlists on a background thread.
// Running work is cancelled when a CANCEL action arrives or when the
// service is destroyed (a save in progress is left to finish).
public class Audio320828_PlaylistManager extends IntentService {
	private static final String BASE_ACTION_NAME = "com.evnelia.moba.ml.yuassana.Audio320828.PlaylistManager";
	private static final String BASE_EXTRA_NAME = "com.evnelia.moba.ml.yuassana.PlaylistManager";
	public static final String ACTION_LOAD = BASE_ACTION_NAME + ".action.LOAD";
	public static final String ACTION_SAVE = BASE_ACTION_NAME + ".action.SAVE";
	public static final String ACTION_EXPAND = BASE_ACTION_NAME + ".action.EXPAND";
	public static final String ACTION_CANCEL = BASE_ACTION_NAME + ".action.CANCEL";
	/**
	 * The action base doubles as the shared-preferences file name, and readStatus and setStatus
	 * both use the single key "STATUS" inside it.
	 */
	public static final String STATUS_PREFS = BASE_ACTION_NAME;

	private static final String EXTRA_FILENAME = BASE_EXTRA_NAME + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = BASE_EXTRA_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_NAME + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = BASE_EXTRA_NAME + ".extra.STATUS";

	public static final String BROADCAST_BASE_ACTION = BASE_ACTION_NAME + ".broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_ACTION + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_ACTION + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_ACTION + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_ACTION + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE_ACTION + ".ERROR";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, so it is
	 * volatile. Nothing here resets it, so after a CANCEL every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives individual service instances. Here it is replaced only after a
	 * successful, uncancelled load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    public Audio320828_PlaylistManager() {
		super("Audio320828_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD,
								   null,
								   context,
								   Audio320828_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which needs a value
        // above 0. Without this extra, onHandleIntent would fall back to one day.
        long maxAgeMilliSecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);

		return intent;
	}

	/**
	 * Returns null for a stale, cancelled, failed or missing file and records which one in status.
	 * The loader is kept in a field so onStartCommand and onDestroy can cancel it while it runs.
	 */
	private Playlist loadPlaylist(String fileName,
								  long maxAgeMilliSecs) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMilliSecs = now - loader.timestamp;
					// With a one-day limit of 86400000, a file whose timestamp is 90000000 ms
					// before now gives an age greater than the limit, so the result is STALE and
					// null. A timestamp in the future gives a negative age and is also treated as
					// stale.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return newPlaylist; // null
					}
					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told before onHandleIntent checks for cancellation.
					AudioService.onPlaylistLoaded(newPlaylist);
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

		return newPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(Audio320828_PlaylistManager.STATUS_PREFS, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String value = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// setStatus only ever writes enum names, so valueOf gets a constant name. When the key
			// is absent, the result is UNKNOWN.
			status = PlaylistStatus.valueOf(value);
		}

		return status;
	}

	public static String getActionPrefix() {
		// The trailing dot makes this a prefix of every ACTION_ and BROADCAST_ string, so
		// receivers can match all of them with it.
		return Audio320828_PlaylistManager.BASE_ACTION_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist,
							  String fileName) {
		// A missing playlist or file name is reported as ERROR_SAVING without touching storage.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The playlist is wrapped in a loader, which does the writing. It is stored in the shared
		// field, but onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(Audio320828_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio320828_PlaylistManager.EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(Audio320828_PlaylistManager.STATUS_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call from another component right
				// afterwards sees the new value.
				spe.commit();
			}
		}
	}

	private void broadcastError(String fileName,
								String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio320828_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which step failed. For that reason,
		// callers set the status before they broadcast.
		intent.putExtra(Audio320828_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Audio320828_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio320828_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);;
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. A load is cancelled through the same state field
		// that onStartCommand uses.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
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

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the sender gave no maximum age.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked only after the load returns. A cancel from any of
					// the three sources overrides the result and is reported as CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled &&
							   (loader == null || !loader.isCancelled()) &&
							   (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(Audio320828_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on this successful path.
								currentPlaylist = newPlaylist;
								newIntent.putExtra(Audio320828_PlaylistManager.EXTRA_FILENAME, fileName);
								newIntent.putExtra(Audio320828_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(newIntent);
							}
						} else {
							Intent newIntent = new Intent();
							newIntent.setAction(Audio320828_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Sends STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist, so
							// receivers can tell why nothing was loaded.
							newIntent.putExtra(Audio320828_PlaylistManager.EXTRA_STATUS, status.name());
							newIntent.putExtra(Audio320828_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(newIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the extra is set and the file name is not the empty string. A
					// null name passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so a CANCEL can reach it
							// mid-run. The metadata of the current playlist is copied across, with
							// its folder used as the key.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.key = playlist.folder;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes precedence over any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(Audio320828_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							newIntent.putExtra(Audio320828_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(newIntent);
						}
						// Saving follows the EXPANDED broadcast, so status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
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
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING if the playlist
				// or file name is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect at
        // once instead of waiting behind the running request. The intent is still passed to super
        // and later reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
