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
 * This performs playlist operations in background as a worker thread. Status of
 * ongoing operations is maintained in a SharedPreference
 * "com.evnelia.moba.ml.yuassana.Audio324544.PlaylistManager". Send intents with the load,
 * expand or save action to start background work. Send intents with the cancel action
 * to cancel ongoing operations.
 * <p>
 * Broadcasts #BROADCAST_PLAYLIST_LOADED, #BROADCAST_PLAYLIST_NOT_LOADED,
 * #BROADCAST_PLAYLIST_EXPANDED or #BROADCAST_PLAYLIST_SAVED when requested work
 * completes. If work does NOT complete, broadcasts #BROADCAST_ERROR.
 */
public class Audio324544_PlaylistManager extends IntentService
{

	/*
	 * actions
	 */

	public static String getActionPrefix()
	{
		// Every action and broadcast name starts with this prefix, so changing it renames all of
		// them and breaks any sender or receiver holding the old strings.
		return "com.evnelia.moba.ml.yuassana.Audio324544.PlaylistManager.";
	}

	private static final String ACTION_LOAD = Audio324544_PlaylistManager.getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = Audio324544_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audio324544_PlaylistManager.getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = Audio324544_PlaylistManager.getActionPrefix() + "action.CANCEL";

	/*
	 * broadcasts
	 */

	private final static String BROADCAST_PLAYLIST_LOADED = Audio324544_PlaylistManager.getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = Audio324544_PlaylistManager.getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = Audio324544_PlaylistManager.getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = Audio324544_PlaylistManager.getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = Audio324544_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/*
	 * Extras
	 */

	private final static String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_MAX_AGE_MS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/*
	 * Object private class constants
	 */

	private static final String NAME = "com.evnelia.moba.ml.yuassana.Audio324544.PlaylistManager";
	/** Preference key under which the status is saved. */
	private static final String NAME_STATUS = "STATUS";
	/** Milliseconds in a day. Used as a default for max cache age. */
	private static final long _1DAY = 86400000L;

	/*
	 * Members
	 */

	/** Currently loaded playlist. */
	private static Playlist currentPlaylist = null;
	/** Flag set to stop operations that are in-progress. */
	private volatile boolean cancelled;
	/** Broadcast manager. Will be instantiated in @link #onCreate(). */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Current loader. Saved in an instance variable so it can stopped by
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Current expander. Saved in an instance variable so it can stopped by
	 * another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/** Last status for the current operation. Also persisted in preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Public object methods
	 */

	public Audio324544_PlaylistManager()
	{
		super("Audio324544_PlaylistManager");
	}

	/**
	 * Create an intent that will load the playlist with the given filename.
	 * @param context Activity context.
	 * @param filename Filename to load (internal storage name).
	 * @return Intent that can be sent to the playlist manager.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		// create intent with specified filename
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio324544_PlaylistManager.class);

		// purge expired versions right away
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is loaded; leaving this extra out would fall back to the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

		return intent;
	}

	/*
	 * Private object methods
	 */

	/**
	 * Load a playlist by filename from internal storage.
	 * @param filename Filename of playlist to load.
	 * @param maxAgeMilliseconds Maximum age in milliseconds of playlist file to
	 *            be loaded. If actual age of saved file is not known or if it
	 *            is older than this age this method will return null.
	 * @return Playlist loaded from the given file.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliseconds)
	{
		// Stays null when the file is missing, unreadable, stale or the read is cancelled; the
		// caller treats null as "not loaded".
		Playlist playlist = null;

		// create a loader that will be used
		this.loader = new Playlist.PlaylistLoader();

		// load the playlist
		if (this.loader != null)
		{
			// Only FileNotFoundException and IOException are caught here; other exceptions from
			// the loader reach onHandleIntent without a status being set.
			try
			{
				// load playlist information
				final long startTimeRead = System.currentTimeMillis();
				this.loader.load(this,
						filename);

				// create playlist object if not cancelled or destroyed yet
				if (!this.loader.isCancelled() &&
						!this.loader.isFailed())
				{
					// check age of serialized file
					final long savedAge = startTimeRead - this.loader.timestamp;

					// if too old, report as stale
					if (maxAgeMilliseconds > 0 &&
							(savedAge < 0 || savedAge > maxAgeMilliseconds))
					{
						// The age counts from the moment reading started. A negative age means the
						// file is dated in the future, which is treated as stale too. Example:
						// with a 1 day limit (86400000 ms), a file saved 90000000 ms earlier is
						// stale.
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is built only after the age check passes, so a stale file
						// never reaches the audio service.
						playlist = this.loader.getPlaylist(this);

						this.setStatus(PlaylistStatus.FRESH);

						// pass loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// a failed load is an error; a cancelled one is reported by the caller
				else if (this.loader.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Checked before IOException because FileNotFoundException is a subclass of it;
				// swapping the order would report a missing file as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Get last status of playlist manager.
	 * @param context Context.
	 * @return Last known status of playlist manager in background.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Returned when no status has been stored yet, for example before the first operation.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(NAME,
				MODE_PRIVATE);

		if (settings != null &&
				settings.contains(NAME_STATUS))
		{
			String statusName = settings.getString(NAME_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Set the current playlist (e.g. if loaded outside this object).
	 * @param playlist Playlist to set as current.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist using the given filename.
	 * @param playlist The playlist to save.
	 * @param filename Filename to use when saving playlist.
	 */
	private void savePlaylist(Playlist playlist,
			String filename)
	{
		// abort immediately if given bad data
		if (playlist == null ||
				filename == null ||
				"".equals(filename))
		{
			// A null or empty filename or a null playlist is rejected before the status becomes
			// SAVING, so nothing is written.
			this.setStatus(PlaylistStatus.ERROR_SAVING);

			// broadcast error
			this.broadcastError(filename,
					null);
			return;
		}

		// Set before writing so onDestroy sees SAVING and does not cancel the loader partway
		// through a write.
		this.setStatus(PlaylistStatus.SAVING);

		// create a loader for the playlist
		this.loader = new Playlist.PlaylistLoader(playlist);

		// save playlist
		if (this.loader != null)
		{
			try
			{
				this.loader.save(this,
						filename);
				// SAVED is set and broadcast only after write returns without an exception.
				this.setStatus(PlaylistStatus.SAVED);

				// broadcast status
				final Intent completedIntent = new Intent();
				completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completedIntent.putExtra(EXTRA_FILENAME,
						filename);
				this.broadcastManager.sendBroadcast(completedIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);

				// broadcast error
				this.broadcastError(filename,
						null);
			}
		}
	}

	/** @param status The new status of the service. */
	private void setStatus(PlaylistStatus status)
	{
		// set in object
		this.status = status;

		// get "shared preferences" object used to save status
		SharedPreferences settings = this.getSharedPreferences(NAME,
				MODE_PRIVATE);

		if (settings != null)
		{
			// commit() writes synchronously, so other components reading getStatus see the new
			// value as soon as setStatus returns.
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				// set status in preferences
				editor.putString(NAME_STATUS,
						status.name());

				// write changes to permanent storage
				editor.commit();
			}
		}
	}

	/** Helper method to broadcast an error with the current status. */
	private void broadcastError(String filename,
			String playlistId)
	{
		// send broadcast
		final Intent completedIntent = new Intent();
		completedIntent.setAction(BROADCAST_ERROR);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completedIntent.putExtra(EXTRA_STATUS,
				this.status.name());
		// Filename and playlist id are attached only when known; receivers must allow either extra
		// to be absent.
		if (filename != null)
		{
			completedIntent.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null)
		{
			completedIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		this.broadcastManager.sendBroadcast(completedIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Indicate if the service is currently expanding.
	 * @param context Application context.
	 * @return True if last/current playlist operation is expanding, false if
	 *         otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so it reflects the last operation even after the service
		// instance is gone.
		return Audio324544_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}

	/**
	 * Indicate if the service is currently loading or expanding.
	 * @param context Application context.
	 * @return True if last/current playlist operation is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = Audio324544_PlaylistManager.getStatus(context);
		// EXPANDING counts as both loading and saving because an expand may end with a save.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Indicate if the service is currently saving or expanding.
	 * @param context Application context.
	 * @return True if last/current playlist operation is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		// get status of last requested operation
		final PlaylistStatus status = Audio324544_PlaylistManager.getStatus(context);

		// if saving or expanding...
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Overridden IntentService methods
	 */

	/**
	 * Create the broadcast manager.
	 */
	@Override
	public void onCreate()
	{
		// The broadcast manager has to exist before any intent is handled, because every
		// completion path sends through it.
		super.onCreate();

		// create broadcast manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stop any playlist operation that is currently in progress and release
	 * associated resources.
	 */
	@Override
	public void onDestroy()
	{
		// if loading (and therefore loader is instantiated)...
		// note: if saving, don't half-destroy in case we write out a bad file
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null &&
				(this.loader.isLoading() ||
						this.loader.isSaving()))
		{
			// stop loading
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// if expanding...
		if (this.expander != null &&
				(this.expander.isPending() ||
						this.expander.isRunning()))
		{
			// stop expanding
			this.expander.cancel();
		}

		// Cancellation above only sets flags; the worker thread notices them and finishes on its
		// own.
		super.onDestroy();
	}

	/**
	 * Handle requests to load, expand or save the current playlist or playlist
	 * file.
	 * @param intent Specifies the requested operation and any needed
	 *            parameters and resource ids.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService runs these requests one after another on a single worker thread, so
		// operations never overlap.
		if (intent != null)
		{
			// get command from intent
			final String action = intent.getAction();

			// if loading...
			if (ACTION_LOAD.equals(action))
			{
				// set status
				this.setStatus(PlaylistStatus.LOADING);

				// Without a max-age extra the default is one day (_1DAY).
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS,
						_1DAY);

				// if filename was specified...
				if (filename != null &&
						!"".equals(filename))
				{
					// The cancel check after loading covers the service flag, the loader and any
					// leftover expander from an earlier expand.
					Playlist playlist = this.loadPlaylist(filename,
							maxAge);

					// if not cancelled...
					if (!this.cancelled &&
							(this.loader == null ||
									!this.loader.isCancelled()) &&
									(this.expander == null ||
											!this.expander.isCancelled()))
					{
						// send broadcast
						// note: null can result from a missing, stale or unreadable file
						if (playlist != null)
						{
							if (playlist != null)
							{
								// save current playlist, send broadcast
								final Intent completedIntent = new Intent();
								completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is replaced only on a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								completedIntent.putExtra(EXTRA_FILENAME,
										filename);
								completedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								this.broadcastManager.sendBroadcast(completedIntent);
							}
						}
						else
						{
							// send broadcast indicating playlist can't be found/loaded
							final Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							completedIntent.putExtra(EXTRA_STATUS,
									this.status.name());
							completedIntent.putExtra(EXTRA_FILENAME,
									filename);
							this.broadcastManager.sendBroadcast(completedIntent);
						}
					}
					else
					{
						// set status and broadcast
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A cancelled load reports through BROADCAST_ERROR, not NOT_LOADED.
						this.broadcastError(filename,
								null);
					}
				}
				else
				{
					// set status
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename,
							null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// set status
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static current playlist; without an earlier load or
				// setCurrentPlaylist it ends in ERROR_EXPANDING.
				final Playlist currentPlaylist = Audio324544_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;

					// get resources that specify files that can be used for audio clips
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					// Each resource id falls back to 0 when absent; getStringArray then throws
					// Resources.NotFoundException.
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// should the playlist be saved?
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// expand
					Playlist expandedPlaylist = null;
					// A cancel that arrived earlier in this instance stops all later expands,
					// because the flag is never reset.
					if (this.cancelled)
					{
						// set status and broadcast
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,
								currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							// create an expander that will be used
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
							if (this.expander != null)
							{
								// get files from associated resource
								final String[] files = resources.getStringArray(filesId);

								// get titles and descriptions from resources
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);

								// copy loaded values to expander
								this.expander.key = currentPlaylist.folder;
								this.expander.description = currentPlaylist.description;
								this.expander.author = currentPlaylist.author;
								this.expander.category = currentPlaylist.category;
								this.expander.version = currentPlaylist.version;

								// expand initial playlist with the files from the resources
								expandedPlaylist = this.expander.expand(files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}

					// if not cancelled or destroyed...
					if (this.expander == null ||
							!this.expander.isCancelled())
					{
						// if playlist was expanded...
						if (expandedPlaylist != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);

							// pass the playlist to the audio service
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// save current playlist, send broadcast
							if (expandedPlaylist != null)
							{
								final Intent completedIntent = new Intent();
								completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only after the audio service was given the
								// expanded playlist object.
								Audio324544_PlaylistManager.currentPlaylist = expandedPlaylist;
								completedIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(completedIntent);
							}

							// if should be saved...
							if (saveAfterExpanding)
							{
								// Saving follows the EXPANDED broadcast, so receivers may see
								// EXPANDED before SAVED or an error.
								this.savePlaylist(expandedPlaylist,
										filename);
							}
						}
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);

							// send broadcast
							this.broadcastError(null,
									playlistId);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// send broadcast
						this.broadcastError(null,
								playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					// send broadcast
					this.broadcastError(null,
							null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// set status
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently held; a null one ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist,
						filename);
			}
		}
	}

	/**
	 * Respond to start requests. Processes the cancel action here.
	 * All intents are then passed on to the superclass.
	 * @param intent Intent with the requested action.
	 * @param flags Start flags.
	 * @param startId Unique integer representing this specific request to start.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId)
	{
		// if intent was specified and is the "cancel" action...
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction()))
		{
			// set the flag so this will not run if still in process
			this.cancelled = true;

			// clean up loading if active...
			if (this.loader != null)
			{
				// Runs on the main thread while onHandleIntent may still be running; the fields
				// are volatile so the worker sees the change.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// clean up expanding if active...
			if (this.expander != null)
			{
				this.expander.cancel();
			}

			// done, so stop service
			this.stopSelf();
		}

		// Cancel intents are also passed to the superclass, so they get queued and reach
		// onHandleIntent, which ignores them.
		return super.onStartCommand(intent,
				flags,
				startId);
	}
}
