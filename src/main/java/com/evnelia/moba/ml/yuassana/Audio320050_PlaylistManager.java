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
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio320050_PlaylistManager extends IntentService {
	// the current playlist
	private static Playlist currentPlaylist;

	// the expander used to expand the current playlist and the loader used to load and
	// save playlist files

	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileHandler;

	// this is used to send local broadcast messages
	private LocalBroadcastManager broadcastManager;

	// operation statuses
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// whether a cancellation has been requested
	private volatile boolean cancelled;

	/**
	 * Every action and broadcast name is built from this prefix, so senders, receivers and
	 * onHandleIntent stay matched only while all of them go through this method.
	 */
	public static String getActionPrefix() {
		return "com.evnelia.moba.ml.yuassana.Audio320050.PlaylistManager.";
	}

	/**
	 * Creates an intent for asynchronously loading a playlist.
	 *
	 * @param  context - a context for the new intent
	 * @param  fileName - the name of the playlist file to be loaded
	 * @return an Intent instance
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// An explicit component intent, so only this service receives the request, whatever the
		// action string.
		Intent intent = new Intent(context, Audio320050_PlaylistManager.class);

		intent.setAction(getActionPrefix() + "action.LOAD");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent would fall back to its one-day default.
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the {@link Playlist} stored in the named playlist file. Guarantees that the file is not older
	 * than the maximum age specified.
	 *
	 * @param  fileName - the filename of the playlist file to load
	 * @param  maxAgeMillis - the maximum age of the playlist file in milliseconds, 0 if any age is okay
	 * @return the loaded Playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Stays null on every failure path, so callers can treat null as "not loaded" whatever the
		// cause.
		Playlist playlist = null;

		// Assigned to the field rather than a local so that onStartCommand and onDestroy can mark
		// this load as cancelled while it runs on the worker thread.
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Read before loading, so the time spent reading the file does not count towards
				// the file's age.
				long now = System.currentTimeMillis();

				fileHandler.load(this, fileName);

				// A cancel returns without updating the status, so the caller's own cancellation
				// check decides what is reported; a failure sets ERROR_LOADING.
				if (fileHandler.isFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
				if (fileHandler.isCancelled() || fileHandler.isFailed())
					return null;

				// For example, now = 100,000,000 and timestamp = 10,000,000 gives an age of
				// 90,000,000 ms, which is stale under the default limit of 86,400,000.
				long age = now - fileHandler.timestamp;

				// A negative age means the file's timestamp is in the future. When a limit is set,
				// that counts as stale rather than fresh.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = fileHandler.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// The audio service is told before onHandleIntent broadcasts PLAYLIST_LOADED and
				// replaces currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe){
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe){
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes a {@link Playlist} to the named file.
	 *
	 * @param playlist - the playlist to be saved
	 * @param fileName - the name of the file to which the playlist should be saved
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, null name or empty name falls through to the error path below instead
		// of throwing.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			// Set again here because onHandleIntent reaches this method from both SAVE and EXPAND.
			// While this status holds, onDestroy does not cancel the loader.
			updateStatus(PlaylistStatus.SAVING);

			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);

					// notify all listeners that the Playlist has been saved
					Intent intent = new Intent();

					intent.setAction(Audio320050_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent);

					// Returning here skips the error reporting that every other path reaches.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// Reached for invalid arguments and for IOException alike. Both are reported as
		// ERROR_SAVING.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Record the {@link PlaylistStatus} for the current PlaylistManager operation in {@link SharedPreferences}.
	 *
	 * @param  status - the PlaylistStatus of the current PlaylistManager operation
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field is kept alongside the preference because onDestroy and the broadcasts read it
		// without going to disk.
		this.status = status;
		// This preferences file name must match the one in readStatus, or the static status
		// queries will never see updates.
		SharedPreferences prefs = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320050.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously on this worker thread, so the status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the current status and an optional file name and/or playlist ID.
	 *
	 * @param  fileName - the name of the file to be loaded or saved (if the operation involved file I/O)
	 * @param  playlistId - the playlist ID
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the most recently recorded status, so updateStatus must be called before this
		// method.
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current {@link Playlist}.
	 *
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current {@link Playlist}.
	 *
	 * @param playlist - the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns {@code true} if the application is currently asynchronously expanding the currently loaded
	 * playlist. Queries the shared preferences file for the current status flag.
	 *
	 * @param  context the context to use for the query
	 * @return {@code true} if the application is currently asynchronously expanding the currently loaded
	 * 		   playlist; {@code false} otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These queries read the persisted status, not the field, so they work from any component
		// without a service instance.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns {@code true} if the application is currently asynchronously loading or expanding a playlist.
	 * Queries the shared preferences file for the current status flag.
	 *
	 * @param  context the context to use for the query
	 * @return {@code true} if the application is currently asynchronously loading or expanding a playlist;
	 * 		   {@code false} otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns {@code true} if the application is currently asynchronously saving or expanding the current
	 * playlist. Queries the shared preferences file for the current status flag.
	 *
	 * @param  context the context to use for the query
	 * @return {@code true} if the application is currently asynchronously saving or expanding a playlist;
	 * 		   {@code false} otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Query and return the {@link PlaylistStatus} of the most recent PlaylistManager operation.
	 *
	 * @param  context - the context to use for the query
	 * @return the PlaylistStatus of the most recent PlaylistManager operation
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio320050.PlaylistManager",
				Context.MODE_PRIVATE);

		// A missing key yields UNKNOWN. A stored value that is not a constant name would make
		// valueOf throw.
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public Audio320050_PlaylistManager() {
		// Used to name the worker thread, important only for debugging
		super("Audio320050_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// The broadcast manager is only available from here on, so no handler that broadcasts may
		// run before onCreate.
		super.onCreate();

		// obtain references to broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any pending asynchronous loads and expansions, unless we are in the
		// middle of saving the Playlist to a file

		if ((status != PlaylistStatus.SAVING) && (fileHandler != null) &&
			(fileHandler.isLoading() || fileHandler.isSaving()))
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Expansion is cancelled even during a save, unlike the loader above.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Performs an asynchronous operation, which must be specified in the Intent passed in as an argument and
	 * must be one of:
	 * <ul>
	 * 	  <li>a load
	 * 	  <li>a save
	 * 	  <li>an expand
	 * </ul>
	 * The Intent action ("action.LOAD", "action.SAVE" or "action.EXPAND", after the action prefix)
	 * determines what operation is being requested.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Stored before validation, so an invalid request briefly shows LOADING before
				// ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");

				// get the maximum permitted file age, measured in milliseconds
				long maxAgeMillis = intent.getLongExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 3600 * 1000);

				// verify that a file name was given
				if ((fileName == null) || "".equals(fileName)){
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// attempt to load the playlist
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				/**
				 * If the current operation should be canceled because the user requested it, bail
				 * immediately, broadcasting a status change as we go.
				 */
				if (cancelled || ((fileHandler != null) && fileHandler.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// The status sent here is the one loadPlaylist recorded (STALE, NOT_FOUND or
				// ERROR_LOADING). If the loader failed without setting one, it is still LOADING.
				if (playlist == null) {
					// loading failed; broadcast that the playlist was not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// if the playlist was loaded, broadcast the name and ID of the newly loaded Playlist
				if (playlist != null) {					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Copied into a local so that a concurrent setCurrentPlaylist cannot change the
				// playlist partway through the expansion.
				Playlist current = currentPlaylist;

				// there is no playlist to expand
				if (current == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = current.id;
				Playlist playlist = null;

				// The resource ids default to 0 when absent. getStringArray throws for an invalid
				// id.
				int filesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME");

				// A null file name passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(saveName) &&
											  intent.getBooleanExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				/**
				 * If the current operation should be canceled because the user requested it,
				 * broadcast a status change and skip the expansion.
				 */
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					// expand the Playlist
					Resources res = getResources();

					if (res != null) {
						// Stored in the field so that a cancel request can reach the expander
						// while expand runs.
						expander = new Playlist.PlaylistExpander(current.id, current.name);

						if (expander != null) {
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							Playlist.PlaylistExpander playlistExpander = expander;
							// Copies the playlist's metadata so the expanded playlist keeps it,
							// since the constructor takes only the id and name.
							playlistExpander.key = current.folder;
							playlistExpander.description = current.description;
							playlistExpander.author = current.author;
							playlistExpander.category = current.category;
							playlistExpander.version = current.version;

							playlist = playlistExpander.expand(fileNames, titles,
									              descriptions, trackTypes).build();
						}
					}
				}

				/**
				 * If the current operation should be canceled because the user requested it, bail
				 * immediately, broadcasting a status change as we go.
				 */
				if ((expander != null) && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// if the playlist is not null we succeeded
				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// The listener is given the expanded playlist. currentPlaylist is
					// replaced only below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// notify all listeners that the Playlist has been expanded
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the EXPANDED broadcast. A failed save does not undo the
					// expansion.
					if (saveAfterExpanding)
						savePlaylist(playlist, saveName);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at handling time, which may be an expanded playlist
				// from an earlier request.
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, not in onHandleIntent, because IntentService queues intents one at a time.
		// Waiting in the queue would deliver the cancel only after the running job had finished.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			// tell the loader and expander instances so
			if (fileHandler != null)
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// stops the service, which causes onDestroy() to be called
			stopSelf();
		}

		// The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
