package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on a worker thread,
 * stores its status in shared preferences and reports results by local broadcast.
 */
public class Audio324091_PlaylistManager extends IntentService {
	// Prefix for setting all intent actions.
	private static final String ACTION_BASE = "com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.";
	
	// Constants for built-in playlist management actions.
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD"; // Load a playlist.
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND"; // Expand a base playlist and create an extended playlist.
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE"; // Save the current playlist.
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL"; // Cancel loading or expanding.

	// Constants for intent extras.
	private static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"; // The filename of the playlist to load or save.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Maximum age (in milliseconds) of a playlist.
	private static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID"; // The resource ID of an array of playlist filenames.
	private static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID"; // The resource ID of an array of playlist track titles.
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // The resource ID of an array of playlist track descriptions.
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // The resource ID of an array of playlist track types.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Set to 'true' if you want to automatically save the extended playlist immediately after expanding a loaded playlist.

	// Constants for LocalBroadcast messages.
	// Message sent when a playlist has been loaded.
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	// Message sent when a playlist cannot be loaded.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	// Message sent when a playlist has been expanded.
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	// Message sent when the actions being handled by the manager raise errors.
	public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	// Message sent when the playlist has been saved to internal storage.
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

	// Constants for LocalBroadcast Intent extras.
	private static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";

	// SharedPreference file for storing values between Service requests.
	private static final String SHARED_PREF_BASE = "com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager"; 
	
	// SharedPreferences Key for the current status of this Service.
	private static final String SHARED_PREF_STATUS = "STATUS";

	// Current status of this Service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Currently active playlist.
	private static Playlist currentPlaylist = null;

	// Manages loading and saving for a playlist.
	private volatile Playlist.PlaylistLoader loader = null;

	// Performs playlist expansion.
	private volatile Playlist.PlaylistExpander expander = null;

	// Used to send LocalBroadcast messages.
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	
	// Set to 'true' once a cancel action has been received -- prevents
	// processing of the next action in case the current one can't be
	// cancelled immediately.
	private volatile boolean cancelled = false;

	public Audio324091_PlaylistManager() {
		super("Audio324091_PlaylistManager");
	}

	
		
	// ============= Section for static methods ============= //
	/*
	 * Creates an intent which causes this service to load the specified playlist.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		final Intent intent = new Intent(ACTION_LOAD,
										null, // Data URI (none)
										packageContext, // Application context
										Audio324091_PlaylistManager.class); // Component class name

		// Filename of playlist to load.
		intent.putExtra(EXTRA_FILENAME, filename);
		// Don't specify a max age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/*
	 * Loads a base playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist basePlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Check whether the load was cancelled or stopped.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return basePlaylist;
				}
				
				// Check if base playlist meets the max age requirement.
				long age = now - loader.timestamp;
				// A max age of zero or less disables the check; a negative age means the file's
				// timestamp is in the future and is treated as stale too.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return basePlaylist;
				} else {
					basePlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(basePlaylist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return basePlaylist;
	}

	/*
	 * Retrieves the status of the Playlist Manager (and/or last completed job)
	 * based on the contents of the shared preferences file.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_BASE, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant, for
			// example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	// Prefix shared by the intent actions and broadcasts of this service.
	public static String getActionBase() {
		return ACTION_BASE;
	}

	/*
	 * Sets the cached current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	// ============= Section for private instance methods ============= //
	/*
	 * Saves the playlist to the specified filename in internal storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename is rejected before any write; the error broadcast then has no
		// filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    intent.putExtra(EXTRA_FILENAME, filename);
			    broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/*
	 * Sets the status and saves it to the shared preferences, so that an
	 * activity can retrieve it at a later time.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_BASE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				// commit writes synchronously so that a caller of getStatus on another thread sees
				// the new status at once.
				editor.commit();
			}
		}
	}

	/*
	 * Broadcasts an error for either the specified playlist filename or for
	 * the specified playlist ID. Null values can be passed for either parameter.
	 */
	private void broadcastError(String filename, String playlistUuid) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistUuid != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistUuid);
	    }
	    broadcastManager.sendBroadcast(intent);
	}
	
	// Returns the cached current playlist; may be null.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * Checks if the stored status says a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Checks if the stored status says a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Checks if the stored status says a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	// ============= Section for Service override methods ============= //
	/*
	 * Creates the LocalBroadcastManager instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Cancels any running load (unless saving) and any running expansion.
	 */
	@Override
	public void onDestroy() {
		// A running save is not cancelled, so the file being written is not left half-finished.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * This method is invoked on the worker thread with a work Intent passed in.
	 * Takes care of loading, expanding and saving.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String actualAction = intent.getAction();
			if (ACTION_LOAD.equals(actualAction)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without this extra gets a one-day limit, while createLoadIntent
				// always passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		 
				if (filename != null && !"".equals(filename)) {
					Playlist basePlaylist = loadPlaylist(filename, maxAge);

					
					// Check if this loading thread has been cancelled.
					if (cancelled || ((loader != null && loader.isCancelled())
							||
							(expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (basePlaylist == null)
					{
						final Intent intentUpdate = new Intent();
						intentUpdate.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
					    intentUpdate.putExtra(EXTRA_STATUS, status.name());
					    intentUpdate.putExtra(EXTRA_FILENAME, filename);
					    broadcastManager.sendBroadcast(intentUpdate);
					} else {
						if (basePlaylist != null) {
							final Intent intentUpdate = new Intent();
							intentUpdate.setAction(BROADCAST_PLAYLIST_LOADED);
						    intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = basePlaylist;
						    intentUpdate.putExtra(EXTRA_FILENAME, filename);
						    intentUpdate.putExtra(EXTRA_PLAYLIST_ID, basePlaylist.id);
						    broadcastManager.sendBroadcast(intentUpdate);
						}
					}
				} else {
					// Didn't receive a filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(actualAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// Reads the static field into a local so that a concurrent setCurrentPlaylist
				// cannot change the playlist partway through the expansion.
				Playlist currentPlaylist = Audio324091_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					// No base playlist has been loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistUuid = currentPlaylist.id;
				// Zero is not a valid resource ID, so getStringArray throws if any of these extras
				// is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			 
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,  currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
				
							// The expander takes the base playlist's folder and metadata, and the
							// resource arrays become its tracks through expand.
							expander.key = currentPlaylist.folder;
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expander.version = currentPlaylist.version;
							expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}

				// Check if this expanding thread has been cancelled.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,  playlistUuid);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist is passed here, not the base one, and the static field
					// is only replaced below.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent intentUpdate = new Intent();
						intentUpdate.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
					    // Replaces the cached playlist before broadcasting, so receivers that call
					    // getCurrentPlaylist see the expanded one.
					    Audio324091_PlaylistManager.currentPlaylist = expandedPlaylist;
					    intentUpdate.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    broadcastManager.sendBroadcast(intentUpdate);
					}
					
					if (savePlaylistAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Expansion failed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  playlistUuid);
				}
			} else if (ACTION_SAVE.equals(actualAction)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is cached when the request runs; if it is null,
				// ERROR_SAVING is broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(actualAction)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/*
	 * Called on the main thread for each Intent passed to Context.startService();
	 * handles cancel requests right away instead of queuing them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here on the main thread because queued intents run one after
		// another and a cancel would otherwise wait behind the running job.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onHandleIntent() may not return promptly, so cancel the running
			// loader and expander and stop the Service here.
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service once the current job returns; the cancel intent is still
			// queued by the super call and does nothing when handled.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
