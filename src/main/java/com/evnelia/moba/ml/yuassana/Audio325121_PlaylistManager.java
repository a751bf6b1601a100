/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records each
 * step's status in private SharedPreferences and reports outcomes through app-local broadcasts.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader and applies
 * an age check, EXPAND builds a fuller playlist from string-array resources through a
 * PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist links these
 * actions: LOAD and EXPAND set it, while EXPAND and SAVE read it. CANCEL is acted on in
 * onStartCommand, which runs before the intent is queued, so it can interrupt work already under
 * way.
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

public class Audio325121_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The max age of 0 disables the staleness check in loadPlaylist. An intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFile) {
		Intent loadPlaylistIntent = new Intent(
			"com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.action.LOAD",
			null,
			ctx,
			Audio325121_PlaylistManager.class);
		
		loadPlaylistIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
		loadPlaylistIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadPlaylistIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, throws or is stale, and leaves the reason in
	 * status. Only a fresh playlist is handed to AudioService. The clock is read before loading,
	 * so time spent loading does not count toward the age. For example, with a max age of 86400000
	 * and a timestamp 7200000 ms old, the playlist is FRESH. A timestamp in the future gives a
	 * negative age, which counts as stale whenever the max age is positive.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		PlaylistStatus errorStatus = null;
		Playlist loadedPlaylist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long millisNow = System.currentTimeMillis();
				
				this.loader.load(this, playlistFile);
				
				// A cancel without a failure leaves the status at LOADING. onHandleIntent then
				// sees the cancelled loader and reports CANCELLED_LOADING.
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					if (this.loader.isFailed())
						updateStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// A playlist older than maxAgeMillis (when positive) counts as stale
				long lastModifiedMillisAgo = millisNow - this.loader.timestamp;
				if (maxAgeMillis <= 0 || (lastModifiedMillisAgo >= 0 && lastModifiedMillisAgo <= maxAgeMillis)) {
					loadedPlaylist = this.loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException nfex) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (errorStatus != null) {
				updateStatus(errorStatus);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Static so other components can poll progress without binding. It returns UNKNOWN until a
	 * status has been written, and it relies on the stored name being one that updateStatus wrote
	 * from the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio325121_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise a new loader wraps the playlist and replaces this.loader, so cancel
	 * handling targets the save.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		
		try {
			this.loader.save(this, playlistFile);
			updateStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
			this.localBroadcastManager.sendBroadcast(playlistSavedIntent);
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another component right after this
	 * returns sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name as the error reason, so callers must call updateStatus
	 * first.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent playlistManagerErrorIntent = new Intent();
		playlistManagerErrorIntent.setAction("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.ERROR");
		playlistManagerErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerErrorIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", this.status.name());
		if (playlistFile != null)
			playlistManagerErrorIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
		if (playlistId != null)
			playlistManagerErrorIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.localBroadcastManager.sendBroadcast(playlistManagerErrorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Status starts as UNKNOWN in memory only. The stored preference is left as it was until the
	 * first update.
	 */
	public Audio325121_PlaylistManager() {
		super("Audio325121_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading because an expansion works on the playlist currently being
	 * loaded.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy saving because an expansion may be followed by a save.
	 */
	static boolean isBusySaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, so only receivers inside
		// the app get them.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load or save still marked active under another
		// status is flagged cancelled, and a pending or running expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		Playlist playlist = null;
		String playlistFile = null;
		
		if ("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.action.LOAD".equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			playlistFile = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
			// When the extra is absent, the default limit is one day.
			long maxAgeMillis = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",
				86400000L);
			
			if (playlistFile == null || "".equals(playlistFile)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			
			playlist = loadPlaylist(playlistFile, maxAgeMillis);
			// Cancellation is checked after loading, because onStartCommand may have flagged the
			// loader or set cancelled while the load ran.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			
			// The status set by loadPlaylist (NOT_FOUND, ERROR_LOADING or STALE) is forwarded so
			// that receivers can tell the reasons apart.
			if (playlist == null) {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", this.status.name());
				playlistNotLoadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
				this.localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
				return;
			}
			
			if (playlist != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_LOADED");
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is set before the broadcast, so receivers calling
				// getCurrentPlaylist get the new one.
				Audio325121_PlaylistManager.currentPlaylist = playlist;
				playlistLoadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", playlistFile);
				playlistLoadedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				this.localBroadcastManager.sendBroadcast(playlistLoadedIntent);
			}
			return;
		}
		
		if ("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.action.EXPAND".equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already set by a prior LOAD, EXPAND or setCurrentPlaylist.
			Playlist origPlaylist = Audio325121_PlaylistManager.currentPlaylist;
			if (origPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = origPlaylist.id;
			int tracksResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
			int tracksTitlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
			int tracksDescriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			playlistFile = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
			// "".equals(null) is false, so a null file name passes this test. savePlaylist later
			// rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(playlistFile)) &&
				intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// This catches a CANCEL that arrived before the expansion started.
			if (this.cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				Resources res = null;
				if (origPlaylist != null && (res = getResources()) != null) {
					this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
					if (this.expander != null) {
						String[] files = res.getStringArray(tracksResId);
						String[] titles = res.getStringArray(tracksTitlesResId);
						String[] descriptions = res.getStringArray(tracksDescriptionsResId);
						String[] trackTypeNames = res.getStringArray(trackTypesResId);
						
						// The original's metadata is copied so the expanded playlist keeps the
						// same folder key, description, author, category and version.
						this.expander.key = origPlaylist.folder;
						this.expander.description = origPlaylist.description;
						this.expander.author = origPlaylist.author;
						this.expander.category = origPlaylist.category;
						this.expander.version = origPlaylist.version;
						playlist = this.expander.expand(files, titles, descriptions, trackTypeNames).build();
					}
				}
			}
			// This catches a cancel issued by onStartCommand while expand was running.
			if (this.expander != null && this.expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				
				// The service is given the expanded playlist, the same one published just below.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so a later SAVE writes
					// the expanded version.
					Audio325121_PlaylistManager.currentPlaylist = playlist;
					playlistExpandedIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.localBroadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				// The save runs only after the expansion is published, so the status goes
				// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, playlistFile);
				}
			}
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		
		if ("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.action.SAVE".equals(action)) {
			// The status is SAVING from here on, so onDestroy lets the save finish instead of
			// cancelling it.
			updateStatus(PlaylistStatus.SAVING);
			playlist = Audio325121_PlaylistManager.currentPlaylist;
			playlistFile = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, playlistFile);
			return;
		}
		
		// By the time a queued CANCEL reaches here, onStartCommand has already acted on it, so
		// nothing is left to do.
		if ("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.action.CANCEL".equals(action)) {
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can interrupt the intent
		// currently being handled. The cancelled flag stays set for the rest of this instance's
		// life.
		if (intent != null && "com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
