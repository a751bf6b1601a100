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
 * An {@link IntentService} subclass for loading, expanding and saving Playlists in a background
 * thread.
 * <p>
 * To use, the main app can send an Intent with the "com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.LOAD" action,
 * providing the file name. The main app should set up a BroadcastReceiver to receive
 * notification when the Playlist is loaded (broadcast PLAYLIST_LOADED with the
 * FILENAME and PLAYLIST_ID extras).
 * If the Playlist is not loaded, a Broadcast is generated
 * (PLAYLIST_NOT_LOADED or ERROR, with the STATUS extra)
 */ 
public class Audio324525_PlaylistManager extends IntentService {
	
    /**
     * Process-wide playlist shared by LOAD, EXPAND and SAVE; a successful load or expand replaces
     * it, and setCurrentPlaylist can replace it from outside the service.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
    
    /**
     * Mirrored into SharedPreferences by setStatus so that static readers such as isExpanding can
     * see the state without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	// Convenience method for main app to create Intent to perform the load action
	static Intent createLoadIntent(Context context, String absolutePathname) {
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.LOAD", null, context, Audio324525_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", absolutePathname);
		// Zero turns off the age check in loadPlaylist, so intents built here accept a playlist
		// file of any age.
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	public Audio324525_PlaylistManager() {
        super("Audio324525_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; status is set on every
	 * path except cancel, which the caller reports.
	 */
	private Playlist loadPlaylist(String absolutePathname, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Create a fresh loader for this request
		loader = new Playlist.PlaylistLoader();

		// If loader does not exist, now we must quit
		if (loader == null) return null;

		// Load the Playlist from device's local storage
		try {
			// Time is taken before loading, so a slow load does not add to the measured age.
			long now = System.currentTimeMillis();
			loader.load(this, absolutePathname);
			if (loader.isCancelled()) return playlist;
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long ageMilliSecs = now - loader.timestamp;
			// A negative age means the stored timestamp lies in the future, and that is also
			// treated as stale; for example, with maxAge 86400000 and an age of 90000000 the
			// result is STALE.
			if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);	// Notify Service

		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status is stored; a stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();	// Default
			if (prefs.contains("STATUS")) statusName = prefs.getString("STATUS", statusName);
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty path goes straight to ERROR_SAVING, and so does an
	 * IOException. Success broadcasts PLAYLIST_SAVED and returns before the error path.
	 */
	private void savePlaylist(Playlist playlist, String absolutePathname) {
		if (playlist != null && absolutePathname != null && !"".equals(absolutePathname)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);	// Inject Playlist for saving
			if (loader == null) return;
			try {
				loader.save(this, absolutePathname);
				setStatus(PlaylistStatus.SAVED);

				// Notify the app that the Playlist was saved
				Intent intent = new Intent();
				intent.setAction("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", absolutePathname);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(absolutePathname, null);
	}


	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	private void broadcastError(String absolutePathname, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at call time, so callers must set the error status before
		// calling this.
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
		if (absolutePathname != null) intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", absolutePathname);
		if (playlistId != null) intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) expanding = true;
		return expanding;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) loadingOrExpanding = true;
		return loadingOrExpanding;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) savingOrExpanding = true;
		return savingOrExpanding;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * The loader is not marked cancelled while status is SAVING, so that an unfinished save is not
	 * flagged as cancelled.
	 */
	@Override
	public void onDestroy() {
		// Flag an unfinished load as cancelled, unless a save is in progress
		if (loader != null && status != PlaylistStatus.SAVING && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				String absolutePathname = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets a one-day limit, whereas
				// createLoadIntent passes 0 to turn the limit off.
				long maxAgeMilliSecs = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (absolutePathname != null && !"".equals(absolutePathname)) {
					
					// Load the Playlist from device's local storage
					playlist = loadPlaylist(absolutePathname, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(absolutePathname, null);
					return;
				}
				
				// Cancellation is checked after the load, so a CANCEL that arrives during loading
				// overrides even a successful result. The expander is also checked, but it may be
				// left over from an earlier EXPAND.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(absolutePathname, null);
					return;
				}

				if (playlist != null) {

					// Notify Activity that a Playlist has been loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", absolutePathname);
						broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				
				// Tell the app that the Playlist was not loaded
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Reports why the load failed, for example STALE, NOT_FOUND or ERROR_LOADING,
					// taken from the status set in loadPlaylist.
					broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", absolutePathname);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			// Expand the current Playlist with resources named in the intent
			} else if ("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.EXPAND".equals(action)) {
				boolean saveAfterExpanding;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Work on a snapshot of the static reference
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				String id = unexpandedPlaylist.id;
				// Read resource IDs from the intent
				int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String absolutePathname = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
				// An empty path turns off saving; a null path does not, and it then fails inside
				// savePlaylist with ERROR_SAVING.
				if ("".equals(absolutePathname)) saveAfterExpanding = false;
				else saveAfterExpanding = intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					
					Resources resources = getResources();
					if (resources != null) {

						// Expand the Playlist from the string-array resources
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null) {

							// Get Strings
							String[] filesString = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Initialize the Playlist being expanded with attributes from the unexpanded Playlist
							expander.key = unexpandedPlaylist.folder;
							expander.description = unexpandedPlaylist.description;
							expander.author = unexpandedPlaylist.author;
							expander.category = unexpandedPlaylist.category;
							expander.version = unexpandedPlaylist.version;

							playlist = expander.expand(filesString, titles, descriptions, trackTypes).build();
						}
					}
				} 

				// Checked after expand(), because onStartCommand can cancel the expander from
				// another thread while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify the Service
					AudioService.onPlaylistExpanded(playlist);
					
					// Notify Activity that a Playlist has been expanded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast and
						// before any save.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save only if the intent asked for it
					if (saveAfterExpanding) savePlaylist(playlist, absolutePathname);

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				
			} else if ("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String absolutePathname = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, absolutePathname);

			} else if ("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * CANCEL is handled here rather than in onHandleIntent, because IntentService queues intents
	 * and a cancel must take effect while the current one is still being worked on.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stops the service, which then runs onDestroy; the CANCEL intent is still passed to
			// super and queued, where onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
