/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and through a status name stored in shared
 * preferences. A load reads a named file through a PlaylistLoader, checks its age, passes it to
 * AudioService and makes it the current playlist. An expand rebuilds the current playlist from
 * four string-array resources and can then save it, and a save writes the current playlist to a
 * file. Cancel requests arrive on the main thread in onStartCommand and reach the worker through
 * volatile fields.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320853_PlaylistManager extends IntentService {
	/**
	 * Also used as the shared preferences file name in setStatus and readStatus, so the service
	 * and the static readers use the same store.
	 */
	private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio320853.PlaylistManager";
  // Commands
	private static final String ACTION_LOAD = ACTION_PREFIX+".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+".action.CANCEL";
  // Messages
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	/**
	 * Key in that preferences file that holds the name of a PlaylistStatus constant.
	 */
	private static final String PLAYLIST_STATUS_PREF = "STATUS";

	private static final String EXTRA_PARAM_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra";

	private static final String EXTRA_STATUS = EXTRA_PARAM_PREFIX+".STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PARAM_PREFIX + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + ".MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + ".SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and can be read through the static
	 * accessors without binding.
	 */
	private static Playlist currentPlaylist;
  // Reference to the local broadcast manager instance
	private LocalBroadcastManager localBroadcastManager;

	public Audio320853_PlaylistManager() {
		super("Audio320853_PlaylistManager");
	}

	/**
	 * Builds a LOAD command for the given file that accepts a saved playlist of any age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio320853_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0 times an hour is 0, and loadPlaylist treats a maximum age of 0 or less as no age
		// limit.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0 * AlarmManager.INTERVAL_HOUR));
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX,
				MODE_PRIVATE);
		if (null != sharedPreferences && sharedPreferences.contains(PLAYLIST_STATUS_PREF)) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns the prefix plus a trailing dot, which is how every command and broadcast action
	 * string here begins.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
 
  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING. An IOException
   * from save also ends there after its stack trace is printed. On success the status becomes
   * SAVED and PLAYLIST_SAVED is broadcast with the filename. The new loader is kept in the field
   * so onStartCommand can still reach it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The STATUS extra is the status at the time of the call, so callers set the failure status
   * first. The filename and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so readStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX, 
				MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(PLAYLIST_STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist only when the load neither fails nor is cancelled and the file is young
	 * enough. A cancelled load leaves the status untouched, still LOADING from onHandleIntent, and
	 * returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the read.
				long timeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillisecs = timeMillisecs-loader.timestamp;
					// With the default 24 hours (86,400,000 ms), a file stamped 2 hours earlier
					// has age 7,200,000 and is FRESH. One stamped 30 hours earlier is STALE and
					// gives null. A timestamp in the future gives a negative age, which is STALE
					// unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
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
	 * The broadcast manager must exist before any job runs, as every outcome is sent through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
    // Create the local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file write can finish; otherwise it is
		// marked cancelled.
		if (status!=PlaylistStatus.SAVING) {
      // Not saving a playlist.
			if (null != loader) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isRunning()||expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier job is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    // Handle command to stop
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
        // Stop itself
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than 24 hours is treated as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						(long)(24 * AlarmManager.INTERVAL_HOUR));
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
            // Broadcast that the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
            // Broadcast that the playlist was loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver that calls getCurrentPlaylist
						// gets the new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from the static current playlist; without one the result is
				// ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (null != playlist) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// A missing extra gives 0, which Resources.getStringArray rejects with
					// NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null filename still passes the
					// flag through, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The flag is checked only before expansion starts; a cancel during expansion
					// shows up through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] tracks = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata so the rebuilt playlist
								// keeps it; the folder becomes the expander key.
								expander.key = playlist.folder;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expandedPlaylist = expander.expand(files, tracks, descriptions,
										trackTypes).build();
							}
						}
					}
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast and
						// before the optional save, which writes this expanded copy.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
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
				// Set here and again inside savePlaylist; if no playlist is current, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
