/*
 * Runs playlist requests one at a time on the worker thread of an IntentService: it loads a
 * playlist from a file, expands the current playlist from four string-array resources, and saves
 * it. Each outcome is kept in the volatile status field and also as the STATUS entry of a private
 * SharedPreferences file, so other components can poll it through the static readers. Each outcome
 * is also sent as a LocalBroadcastManager broadcast carrying the file name, playlist id or status
 * name. The static currentPlaylist links the steps: a successful load or expand stores it, and
 * expand and save read it, so they need an earlier load or a setCurrentPlaylist call. Cancel
 * requests are handled on the main thread in onStartCommand, which flips flags that onHandleIntent
 * checks once the work returns.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.evnelia.moba.ml.yuassana.Playlist.PlaylistExpander;
import com.evnelia.moba.ml.yuassana.Playlist.PlaylistLoader;
import com.evnelia.moba.ml.yuassana.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320868_PlaylistManager extends IntentService {

	/**
	 * Returns the prefix shared by the action and broadcast names below; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() { return "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager."; }

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so once set, later load and expand requests in this instance also take
	 * their cancelled paths.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The expander and loader are kept in fields so that onStartCommand and onDestroy can cancel
	 * the work the worker thread is running. Each new request replaces them.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager; 
	
	////////////////////////////////////////////////////////////////////////////
	// IntentService methods
	////////////////////////////////////////////////////////////////////////////

	public Audio320868_PlaylistManager() {
		super("Audio320868_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers inside this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if  (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				
					// Cancelling only flips flags, so it is checked after the load returns, and it
					// wins over any playlist the load did produce.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

					} else if (playlist != null) {
						
						if (playlist != null) {
							
							final Intent loadedIntent = new Intent();

							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so that receivers can fetch it at once
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
							broadcastManager.sendBroadcast(loadedIntent);
						}
							
					} else {
						
						// Reached without cancellation when loadPlaylist returned null, so the
						// status it left (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why.
						final Intent notLoadedIntent = new Intent();

						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
			
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last load or expand; if there is
				// none, ERROR_EXPANDING is broadcast with no id.
				final Playlist unexpandedPlaylist = currentPlaylist;
			
				if (unexpandedPlaylist != null) {
					final String playlist_id = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;

					// All four ids must name string-array resources; 0 is the default when an
					// extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME); 
					// A null file name passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
						
					} else if (unexpandedPlaylist != null) {
					
						final Resources resources = getResources();
					
						if (resources != null) {
							
							// The expander gets the unexpanded playlist's id and name, and the
							// lines below copy its other metadata; folder becomes the expander's
							// key.
							expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name); 
						
							if (expander != null) {
								
								final String[] files = resources.getStringArray(filesResId); 
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId); 
								final String[] trackTypes = resources.getStringArray(trackTypesResId); 
								
								expander.key = unexpandedPlaylist.folder;
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.category = unexpandedPlaylist.category;
								expander.version = unexpandedPlaylist.version;
								
								// The four arrays are passed in one call as files, titles,
								// descriptions and track types.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during expand() is detected here, even if a playlist
					// was built.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						
					} else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// Called with the newly expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						if (expandedPlaylist != null) {
			
							final Intent expandedIntent = new Intent();

							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later save writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							
							savePlaylist(expandedPlaylist, fileName);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current; a null playlist or file name ends in ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
			}
		}		
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel acts at once instead of
		// waiting behind the running request. The CANCEL intent is still queued, where it reaches
		// an empty branch.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
								
				if (loader != null)
					loader.state = LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();
				
				// stopSelf without a start id ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when it is loading or saving and the status is not
		// SAVING.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isLoading() || loader.isSaving())) {
				
			loader.state = LoaderState.CANCELLED;
		}
		
		if (expander != null) {
			// Only a pending or running expansion is cancelled.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////
	// Intent creators
	////////////////////////////////////////////////////////////////////////////
	
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent for this service. A max age of 0 makes loadPlaylist skip the age
		// check and read the file whatever its timestamp.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio320868_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Load
	////////////////////////////////////////////////////////////////////////////

	private static final String ACTION_LOAD             = "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IO error. In each case
	 * except cancel it leaves a different status for the caller to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		loader = new PlaylistLoader();
		
		if (loader != null) {
		
			try {
				// Taken before the load, so age is measured from when the request started.
				final long aboutNow = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// open may have been cancelled from another thread or failed without throwing;
				// either way null is returned, and a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// For example, with the default maxAge of 86,400,000 ms and a timestamp 90,000,000
				// ms old, the age exceeds the maximum and STALE is returned. A timestamp in the
				// future gives a negative age and is also stale.
				final long ageMilliseconds = aboutNow - loader.timestamp;
			
				if (maxAgeMillisecs <= 0) { 

					// max age is 0 or less...just load from file

				} else if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillisecs) {
		
					setStatus(PlaylistStatus.STALE);	
					
					return playlist;
					
				}
				// FRESH is also set when the age check was skipped.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {			
				// Caught before IOException because FileNotFoundException is a subclass; it leaves
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replacing the shared playlist changes what the next expand or save request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Expand
	////////////////////////////////////////////////////////////////////////////
	
	private static final String ACTION_EXPAND			= "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	////////////////////////////////////////////////////////////////////////////
	// Save
	////////////////////////////////////////////////////////////////////////////
	
	private static final String ACTION_SAVE 	= "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED 	= "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		
		if (playlistToSave == null || fileName  == null || "".equals(fileName)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist and replaces the field, so the cancel paths in
			// onStartCommand and onDestroy reach it.
			loader = new PlaylistLoader(playlistToSave);
			
			if (loader == null)
				return;
			
			try {
				loader.save(this, fileName);

				// SAVED is set only after save returns without throwing; the broadcast then
				// carries the file name.
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
			
				broadcastManager.sendBroadcast(intent);				
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}

	}

	/**
	 * These readers use the stored preference, not the field, so they work from any component,
	 * even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {		
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {		
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		final SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			// The stored name is turned back into the enum; without an entry the result is
			// UNKNOWN.
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the not-loaded broadcast read it right
		// after this call.
		status = newStatus;

		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
		
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Error
	////////////////////////////////////////////////////////////////////////////

	private static final String BROADCAST_ERROR = "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Sends the current status field, so callers run setStatus before this. The file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		
		final Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
	
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Extras
	////////////////////////////////////////////////////////////////////////////
	
	private static final String EXTRA_FILES_RES_ID	= "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID	= "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME		= "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID	= "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS		= "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";

	////////////////////////////////////////////////////////////////////////////
	// Keys to store preferences
	////////////////////////////////////////////////////////////////////////////	

	private static final String PREFERENCES_FILE_NAME	= "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager";
	/**
	 * Preference key holding the name of the latest PlaylistStatus.
	 */
	private static final String KEY_STATUS			= "STATUS";
	
	////////////////////////////////////////////////////////////////////////////
	// Cancel
	////////////////////////////////////////////////////////////////////////////

	private static final String ACTION_CANCEL			= "com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.action.CANCEL";
}
