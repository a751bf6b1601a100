/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, handling each queued
 * intent on a worker thread and reporting outcomes through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in a private preferences file, so the static helpers
 * can read the latest status from any context. A playlist that loads or expands successfully
 * becomes the shared static current playlist and is handed to AudioService. SAVE, and saving after
 * EXPAND, write that playlist back through a PlaylistLoader. Cancellation arrives through
 * onStartCommand on the main thread, which flags the active loader and expander so the checks on
 * the worker side abandon the work.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;

public class Audio318254_PlaylistManager extends IntentService {

	// Reads the last status stored in the shared preferences:
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusAsString);
			}
		}
		return result;
	}

	// Prefix for preferences used to store status information:
	public static String getPrefsPrefix() { return "com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager."; }

	/**
	 * Obtained in onCreate. LocalBroadcastManager delivers only to receivers registered in the
	 * same process, so every result broadcast below stays inside the app.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast
	 * report it, and onDestroy reads it on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by onStartCommand when a CANCEL intent arrives, and read on the
	 * worker thread in the LOAD and EXPAND branches. Once set, it stays set for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;

	public Audio318254_PlaylistManager() {
		super("Audio318254_PlaylistManager");
	}

	/**
	 * Hold whichever loader or expander the worker thread is using, so that onStartCommand and
	 * onDestroy, running on the main thread, can cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives a single service instance. It is replaced only after a successful
	 * load or expansion, and both the EXPAND and SAVE actions start from it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * Each of these checks rereads the preferences file, so it reflects the status last committed
	 * by the service even when called from another component.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus localStatus = getStatus(context);
		return ((localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus localStatus = getStatus(context);
		return ((localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns the loaded playlist only when loading finished without cancel or failure and the
	 * file is young enough. Otherwise it records STALE, ERROR_LOADING or NOT_FOUND and returns
	 * null. A maxAge of 0 or less disables the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Get current timestamp (actually time in milliseconds since 1970/1/1) so
				// we can determine how long it has been since the file was last modified:
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Age runs from the loader's timestamp to the time captured before loading.
					// With maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now, age
					// exceeds maxAge and the file is STALE. A timestamp later than now gives a
					// negative age and is also stale.
					long age = (now-playlistLoader.timestamp);
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
						setStatus(PlaylistStatus.STALE);
					else {
						Playlist newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent checks
						// for cancellation and before currentPlaylist is updated.
						AudioService.onPlaylistLoaded(newPlaylist);
						return newPlaylist;
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	// If called from the main thread will block until SharedPreferences.Editor.commit()
	// can save the status update to the preferences file:
	private void setStatus(PlaylistStatus status_in) {
		// The field is updated before the file, so broadcasts sent right after this call carry the
		// new value even if the preferences cannot be opened.
		status = status_in;
		SharedPreferences prefs = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",status_in.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the failure status before calling this. The
	 * file name and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS",status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String aFileName) {
		// Create the intent:
		Intent loadIntent = new Intent(
				"com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.action.LOAD", null,
				context, Audio318254_PlaylistManager.class);
		// Add extras:
		loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", aFileName);
		loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any running loader, but not while saving to disk:
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel any running expander:
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	// ------------- onHandleIntent dispatches work for specific Intents  --------------

	@Override
	protected void onHandleIntent(Intent intent) {
		// Avoid nullPointerException:
		if (intent == null)
			return;
		// onHandleIntent runs on the IntentService worker thread, one intent at a time, so LOAD,
		// EXPAND and SAVE never overlap within this service.
		final String action = intent.getAction();
		if ("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
			// When the extra is absent, the limit defaults to 86,400,000 ms, one day. Intents from
			// createLoadIntent always carry 0 instead.
			long maxAgeInMilliseconds = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
			// Someone might call this intent with an
			// invalid filename, so check:
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName,null);
			} else {
				Playlist newPlaylist = loadPlaylist(fileName,maxAgeInMilliseconds);
				// Cancellation can come from the service flag, the loader or the expander. Any of
				// them turns the result into CANCELLED_LOADING, even when a playlist was returned.
				if (!cancelled &&
						((playlistLoader == null) || !playlistLoader.isCancelled()) &&
						((playlistExpander == null) || !playlistExpander.isCancelled())) {
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast is sent, so receivers that
						// call getCurrentPlaylist see the new playlist.
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",fileName);
						broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID",newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS",status.name());
						broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName,null);
				}
			}
		} else if ("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist baseline = getCurrentPlaylist();
			String playlistId = null;
			if (baseline != null) {
				playlistId = baseline.id;
				// Each resource id must be supplied, since the default 0 is not a valid resource
				// and Resources.getStringArray throws NotFoundException for it. The four arrays
				// are passed to the expander side by side.
				int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",0);
				int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",0);
				int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				String fileNameToSaveAs = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null name still reads the save flag. savePlaylist later reports ERROR_SAVING
				// for a null or empty name.
				if (!"".equals(fileNameToSaveAs)) {
					saveAfterExpanding = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
				}
				// Create the expanded list from the resource arrays,
				// carrying over the attributes of the baseline playlist:
				Playlist expandedPlaylist = null;
				// A cancel that arrived before expansion started returns early, without creating
				// an expander.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,baseline.id);
					return;
				} else if (baseline != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(baseline.id,baseline.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The baseline's asset folder and metadata carry
							// over to the expanded list.
							playlistExpander.key = baseline.folder;
							playlistExpander.description = baseline.description;
							playlistExpander.author = baseline.author;
							playlistExpander.category = baseline.category;
							playlistExpander.version = baseline.version;
							expandedPlaylist =
									playlistExpander
											.expand(files,titles,descriptions,trackTypes)
											.build();
						}
					}
				}
				// The expander's own cancel flag takes priority over its result, so a playlist
				// built after a cancel request is discarded with CANCELLED_EXPANDING.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Let the audio service know about the expansion:
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					// Saving happens on the same worker thread after the EXPANDED broadcast, so
					// receivers learn of the expansion before the file is written.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist,fileNameToSaveAs);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand. playlistId is still null,
				// so the error broadcast carries only the status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,playlistId);
			}
		} else if ("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever getCurrentPlaylist returns. With no current playlist,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(),intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"));
		} else if ("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand; nothing more to do here.
		}
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success.
	 * errorSaving starts true, so a null playlist, a null or empty name, or an IOException all end
	 * in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName) {
		boolean errorSaving = true;
		if ((aPlaylist != null) && !"".equals(aFileName) && (aFileName != null)) {
			setStatus(PlaylistStatus.SAVING);
			// Save the expanded Playlist:
			playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
			if (playlistLoader != null)
				try {
					playlistLoader.save(this,aFileName);
					errorSaving = false;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",aFileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					errorSaving = true;
					e.printStackTrace();
				}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName,null);
		}
	}

	/**
	 * Runs on the main thread as each intent is delivered, before IntentService queues it for
	 * onHandleIntent. This lets a CANCEL take effect while earlier work is still running on the
	 * worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && "com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Cancel any running loader or expander by setting
			// flags that are checked by the classes doing the work:
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf asks the service to stop. The super call below still queues the CANCEL
			// intent, and onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
