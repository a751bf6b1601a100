/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A LOAD reads a saved playlist, accepts it only if it is
 * young enough, and stores it as the static current playlist. An EXPAND rebuilds that current
 * playlist from four string-array resources and can then save it, while a SAVE writes it to a
 * file. Each step records a PlaylistStatus both in memory and in private SharedPreferences, so the
 * static status helpers can answer from any component. A CANCEL is caught on the main thread
 * before queueing and flags the running loader or expander.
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

public class Audio320051_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread but read or cancelled from main-thread callbacks, hence
	 * volatile; each LOAD or SAVE replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL in onStartCommand on the main thread and checked by the worker between
	 * steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so that later LOAD and EXPAND requests and the static accessors share one playlist;
	 * EXPAND needs it set first.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus, used to fill the STATUS extra of
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
	/**
	 * Builds a LOAD request with a max age of 0, so loadPlaylist accepts the saved playlist
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent result = new Intent("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.action.LOAD", null, context, Audio320051_PlaylistManager.class);
		result.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}	

	// startTime is the maximum accepted age of the saved playlist; zero or less accepts any age
	private Playlist loadPlaylist(final String filename, final long startTime) {
		Playlist result = null;	
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {			
			try {
				// The age is measured from before the load starts. Example: a limit of 86400000
				// and a timestamp 3600000 ms before now give age 3600000, within range, so the
				// playlist is FRESH. A timestamp later than now gives a negative age and STALE,
				// unless the limit is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);			
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (startTime <= 0L || (age >= 0L && age <= startTime)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The listener hears of the loaded playlist here, before onHandleIntent
						// checks for cancellation and before the playlist becomes current.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					// Only failure sets a status here; a cancelled load leaves LOADING and returns
					// null, and onHandleIntent reports the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for a missing file to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so it works without a running service. With no STATUS key yet it
	 * returns UNKNOWN, and a stored name matching no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}	
	
	/**
	 * Same string as the SharedPreferences file name used for the status, followed by a dot.
	 */
	public static String getPlaylistPrefix() {
		return "com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.";		
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
	 * loader wrapping the playlist writes it, and PLAYLIST_SAVED carries the filename; an
	 * IOException becomes ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);				
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();						
					intent.setAction("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_SAVED");						
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);	
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);					
					broadcastError(filename, null);
				}	
			}
		}
	}
	
	/**
	 * commit finishes writing before it returns, so the stored status and the status field stay in
	 * step for the static readers.
	 */
	private void setStatus(final PlaylistStatus p) {
		status = p;
		final SharedPreferences sp = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", p.name());
				spe.commit();
			}
		}
	}
	
	public Audio320051_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio320051_PlaylistManager");		
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();			
		intent.setAction("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.ERROR");			
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());	
		if (filename != null) {
			intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Audio320051_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus p = getStatus(contextWrapper);
		return p == PlaylistStatus.LOADING || p == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus p = getStatus(contextWrapper);
		return p == PlaylistStatus.SAVING || p == PlaylistStatus.EXPANDING;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the service has no usable Context before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks an unfinished load or save as cancelled when the service is torn down, but leaves
		// the loader alone while status is SAVING; a pending or running expansion is cancelled
		// too.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
			
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();		
			if ("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.action.LOAD".equals(action)) {		
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");				
				// Without this extra the limit is 86400000 ms, one day; intents from
				// createLoadIntent pass 0 instead.
				final long startTime = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, startTime);
					// Checked after loading returns, because a CANCEL handled on the main thread
					// may have flagged the service or loader meanwhile. A cancelled request sends
					// an error broadcast even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							final Intent playlistIntent = new Intent();						
							playlistIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");						
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							playlistIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
							playlistIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);														
							broadcastManager.sendBroadcast(playlistIntent);
						} else if (playlist != null) {
							final Intent playlistIntent = new Intent();						
							playlistIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_LOADED");						
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so a receiver reading
							// getCurrentPlaylist finds this playlist.
							Audio320051_PlaylistManager.setCurrentPlaylist(playlist);
							playlistIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", filename);								
							playlistIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	
							broadcastManager.sendBroadcast(playlistIntent);
						}
					}
				}
			} else if ("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.action.EXPAND".equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist;
				// with none it fails as ERROR_EXPANDING.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four array resource ids have to be supplied, because the 0 default names no
				// resource for getStringArray.
				final int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
				// Only an empty filename disables saving here; a null filename with the flag set
				// still reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;				
				Playlist result = null;
				if (cancelled) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {					
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and name and is given
						// its folder, description, author, category and version before it expands
						// the four arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expander.key = playlist.folder;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.version = playlist.version;
							result = expander.expand(files, titles, descriptions, trackTypes).build();		
						}
					}
				}
				// A cancellation during expansion takes priority over a built result, so nothing
				// is stored or saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (result != null) {				
					setStatus(PlaylistStatus.EXPANDED);
					// The listener is given the expanded playlist; the expanded
					// result goes into currentPlaylist below.
					AudioService.onPlaylistExpanded(result);					
					if (result != null) {
						final Intent playlistIntent = new Intent();						
						playlistIntent.setAction("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");						
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio320051_PlaylistManager.setCurrentPlaylist(result);
						playlistIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", result.id);	
						broadcastManager.sendBroadcast(playlistIntent);
					} 
					// Saving runs only after the expanded result has become the current playlist
					// and PLAYLIST_EXPANDED has been sent.
					if (saveAfterExpand) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			} else if ("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and checks the current playlist and the filename
				// itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"));
			} else if ("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before IntentService queues the intent, so
			// CANCEL takes effect while an earlier request is still running on the worker. The
			// intent is still passed to super, and it later reaches onHandleIntent, where it does
			// nothing.
			if ("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.action.CANCEL".equals(action)) {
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
