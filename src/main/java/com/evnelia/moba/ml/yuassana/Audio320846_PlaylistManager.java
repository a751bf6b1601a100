/*
 * Runs playlist work in a background IntentService: loading a playlist file, expanding the current
 * playlist from four string-array resources, and saving it back to a file, one queued intent at a
 * time on the worker thread. Each step records a PlaylistStatus name in private SharedPreferences,
 * so the static queries can read progress from any ContextWrapper, and reports the outcome through
 * LocalBroadcastManager. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expansion uses as its template and saving writes out, so those actions need a prior load
 * or setCurrentPlaylist. Cancel intents are intercepted in onStartCommand on the main thread and
 * flip flags that the worker checks after loading or expanding.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320846_PlaylistManager extends IntentService
{
	/**
	 * Assigned in onCreate and used by every broadcast path, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the loader
	 * cancelled while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status passed to setStatus; failure broadcasts read EXTRA_STATUS
	 * from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared prefix for both the action strings and the broadcast strings.
	 */
	private static final String ACTION_PREFIX = "com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.";

	private static final String SHARED_PREFERENCES_NAME = "com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager";

	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_CREATE_FROM_RESOURCES = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_LOAD_SUCCESS = ACTION_PREFIX
	+ "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_LOAD_FAIL = ACTION_PREFIX
	+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_EXPAND_SUCCESS = ACTION_PREFIX
	+ "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_SAVE_SUCCESS = ACTION_PREFIX
	+ "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX
	+ "broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Audio320846 segment, unlike the actions and broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Milliseconds; a value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Read only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio320846_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio320846_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Puts a max age of 0, so a load started from this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx,
				Audio320846_PlaylistManager.class);
		intent.putExtra(Audio320846_PlaylistManager.EXTRA_FILENAME, filename);
		// max-age is always 0
		long maxAgeMillis = 0;
		intent.putExtra(Audio320846_PlaylistManager.EXTRA_MAX_AGE, maxAgeMillis);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns null after cancellation, loader failure, staleness, a missing file or an
	 * IOException, with status set accordingly. A cancelled load leaves status unchanged.
	 * Staleness example: start 10000, loader timestamp 4000 gives age 6000, which is STALE for
	 * maxAgeMillis 5000. A timestamp later than start gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}

		try
		{
			long start = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed())
			{
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = start - loader.timestamp;
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before onHandleIntent sends the success broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fileNotFound)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Null or empty inputs and write errors both end as ERROR_SAVING plus a BROADCAST_ERROR
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the shared loader with one wrapping the playlist, so a cancel arriving during
		// the save targets this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_SAVE_SUCCESS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cx.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the static queries see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}

	static boolean isLoadingOrExpanding(ContextWrapper cx)
	{
		PlaylistStatus status = getStatus(cx);
		return (status == PlaylistStatus.LOADING)
		|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cx)
	{
		PlaylistStatus status = getStatus(cx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cx)
	{
		PlaylistStatus status = getStatus(cx);
		return (status == PlaylistStatus.SAVING)
		|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled only when status is not SAVING; a pending or running expander
	 * is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// don't cancel the thread if saving
		if ((status != PlaylistStatus.SAVING) && (loader != null)
		&& (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (86,400,000 ms) applies only when the extra is absent.
			long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMs);
			// cancelled through ACTION_CANCEL
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// if PlaylistManager was stopped while loading
			if (((loader != null) && loader.isCancelled())
			|| ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The success path is the only place a load replaces currentPlaylist.
			if (playlist != null)
			{
				Intent broadcastIntent = new Intent();
				if (playlist != null)
				{
					broadcastIntent.setAction(BROADCAST_LOAD_SUCCESS);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			// EXTRA_STATUS here carries the reason set by loadPlaylist, such as STALE or
			// NOT_FOUND, so receivers can tell failures apart.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_LOAD_FAIL);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		if (ACTION_CREATE_FROM_RESOURCES.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The template is whatever was last loaded, expanded or set; with none, expansion
			// fails at once.
			Playlist templatePlaylist = currentPlaylist;
			if (templatePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String resultPlaylistId = templatePlaylist.id;
			// All four resource-id extras must be supplied, because an absent extra yields 0 and
			// getStringArray throws Resources.NotFoundException for an unknown id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A missing filename extra is null, which is not equal to "", so the flag is still
			// read; a later save then ends in ERROR_SAVING.
			if (!"".equals(filename))
			{
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist playlist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylist.id);
				return;
			}
			else if (templatePlaylist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					this.expander = new Playlist.PlaylistExpander(templatePlaylist.id,
							templatePlaylist.name);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Metadata is copied from the template, with the template's folder
						// becoming the expander's key.
						expander.key = templatePlaylist.folder;
						expander.description = templatePlaylist.description;
						expander.author = templatePlaylist.author;
						expander.category = templatePlaylist.category;
						expander.version = templatePlaylist.version;
						playlist = expander.expand(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			// The expander can be cancelled from onStartCommand or onDestroy while build
			// runs, so a playlist built after cancellation is dropped.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, resultPlaylistId);
				return;
			}
			if (playlist != null)
			{
				// Status is EXPANDED before AudioService is told and before currentPlaylist is
				// replaced, so a following save writes the expanded playlist.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_EXPAND_SUCCESS);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
				{
					// Saving runs synchronously within this same intent, moving status through
					// SAVING to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, resultPlaylistId);
			}
			return;
		}
		if (Audio320846_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Writes whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, filename);
			return;
		}
		if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
	 * worker is busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null) return super.onStartCommand(intent, flags, startId);

		String cancelString = intent.getAction();

		if (ACTION_CANCEL.equals(cancelString))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf ends the service, which leads to onDestroy running as well.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Filename and id extras are added only when non-null, so receivers must handle either being
	 * absent.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
		return;
	}
}
