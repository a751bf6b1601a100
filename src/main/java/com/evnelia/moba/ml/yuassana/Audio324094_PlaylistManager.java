/*
 * Loads, expands and saves a Playlist as an IntentService, doing the work on its worker thread and
 * reporting results as LocalBroadcastManager broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, which the static helpers read back for other
 * components. A load reads a file through a Playlist.PlaylistLoader, rejects data older than a
 * maximum age, and publishes the result in the static loadedPlaylist. Expand and save both work
 * from loadedPlaylist, so they need a prior load, expand or setLoadedPlaylist call. Cancel is
 * handled in onStartCommand on the main thread, which flags the current loader and expander
 * directly.
 */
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

public class Audio324094_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio324094.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PREFERENCES_NAME = "com.evnelia.moba.ml.yuassana.Audio324094.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	/**
	 * Static, so the static accessors can use it and it outlives one service instance within the
	 * process; it is replaced by a successful load, a successful expand or setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it for their
	 * EXTRA_STATUS value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reused for both loading and saving; volatile because onStartCommand and onDestroy touch it
	 * on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	public Audio324094_PlaylistManager()
	{
		super("Audio324094_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age limit is above zero, so the file is accepted however old it is.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio324094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return (intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancels an active loader only while the status is not SAVING, so a save in progress is
		// left to run; an expander is cancelled if it is pending or running.
		if(status != PlaylistStatus.SAVING && fileTask != null
				&& (fileTask.isLoading() == true || fileTask.isSaving() == true))
		{
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isPending() == true || expander.isRunning() == true))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IO error; each case except
	 * cancel also sets a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		long current;
		long age;
		Playlist loaded = null;
		// A new loader replaces fileTask each time, so a later cancel reaches the current load.
		fileTask = new Playlist.PlaylistLoader();

		if(fileTask != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from when the load began.
				current = System.currentTimeMillis();
				fileTask.load(this,filename);

				if(fileTask.isCancelled() == true)
				{
					return (loaded);
				}

				if(fileTask.isFailed() == true)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return (loaded);
				}

				// Example: timestamp 1000, current 5000 gives age 4000; with a max age of 3600
				// this is STALE. A negative age, meaning the timestamp is later than current, is
				// also STALE.
				age = current - fileTask.timestamp;

				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return (loaded);
				}

				loaded = fileTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent checks for
				// cancellation and sends its broadcast.
				AudioService.onPlaylistLoaded(loaded);
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (loaded);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD_PLAYLIST.equals(action) == true)
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty name ends the load with ERROR_LOADING; a null name is left
				// out of the error broadcast.
				if(filename == null || "".equals(filename) == true)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation takes priority over a non-null result, so loadedPlaylist is not
				// replaced and no LOADED broadcast is sent.
				if(cancelled == true || (fileTask != null && fileTask.isCancelled() == true)
						|| (expander != null && expander.isCancelled() == true))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(loaded != null)
				{
					Intent broadcastIntent;
					if(loaded != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist see
						// the new playlist.
						loadedPlaylist = loaded;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The status attached here is the one loadPlaylist set: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action) == true)
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last load, expand or
				// setLoadedPlaylist left in the static field.
				final Playlist loaded = loadedPlaylist;

				if(loaded != null)
				{
					final String playlistId = loaded.id;
					int trackTypesResId, descriptionsResId, titlesResId, filesResId;
					// Each resource id defaults to 0, so callers must supply all four for the
					// getStringArray calls below to find arrays.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					Playlist expandedPlaylist = null;
					// An empty filename turns saving off; a null filename lets the flag through,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					else if(loaded != null)
					{
						Resources res = getResources();

						if(res != null)
						{
							expander = new Playlist.PlaylistExpander(loaded
									.id, loaded.name);

							if(expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The new playlist takes the loaded playlist's metadata, with its
								// folder used as the key.
								expander.key = loaded.folder;
								expander.description = loaded.description;
								expander.author = loaded.author;
								expander.category = loaded.category;
								expander.version = loaded.version;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards its
					// result.
					if(expander != null && expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces loadedPlaylist before the broadcast
							// and before the optional save, which writes this expanded playlist.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if(saveAfterExpanding == true)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action) == true)
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the current shared playlist, not one carried in the intent.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action) == true)
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Reports ERROR_SAVING through an error broadcast when there is no playlist or no usable
		// filename.
		if(playlist == null || filename == null || "".equals(filename) == true)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		Intent broadcastIntent;
		// Held in fileTask so a cancel can reach it; onDestroy leaves it alone while the status is
		// SAVING.
		fileTask = new Playlist.PlaylistLoader(playlist);

		if(fileTask == null)
		{
			return;
		}

		try
		{
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel acts
			// at once instead of waiting behind queued work; the intent still goes to super and
			// reaches onHandleIntent, where it does nothing.
			if(ACTION_CANCEL.equals(action) == true)
			{
				cancelled = true;

				if(fileTask != null)
				{
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Set the current status of this object.
	 *
	 * @param newStatus
	 *            The new status for this object.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first so a following broadcastError reports this status; commit writes
		// synchronously, so getStatus called from elsewhere sees the value at once.
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context
				.MODE_PRIVATE);

		if(pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();

			if(editor != null)
			{
				editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status last set, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus rStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if(pref != null && pref.contains(PREFERENCES_KEY_STATUS) == true)
		{
			rStatus = PlaylistStatus.valueOf(pref.getString
					(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return (rStatus);
	}

	public static String getActionPrefix()
	{
		return (ACTION_PREFIX);
	}

	static Playlist getLoadedPlaylist()
	{
		return (loadedPlaylist);
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Counts EXPANDING as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus
				.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
}
