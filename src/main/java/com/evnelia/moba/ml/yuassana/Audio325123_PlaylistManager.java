/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading and saving go through a Playlist.PlaylistLoader, and expanding builds a
 * Playlist.PlaylistExpander from four string-array resources. The latest loaded or expanded
 * playlist is kept in the static currentPlaylist, so a save or expand request only works after a
 * successful load, an expansion or a setCurrentPlaylist call. Each status change goes through
 * setStatus, which also commits it to shared preferences so that readStatus and the is... helpers
 * can query progress from any context. Cancel requests are handled in onStartCommand on the main
 * thread and set the volatile flags that the worker checks between steps.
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

public class Audio325123_PlaylistManager extends IntentService
{
	
	/**
	 * Must stay declared above the constants that use it; otherwise they would be built while it
	 * is still null, giving "nullaction.CANCEL".
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Extra keys are complete literals and do not use ACTION_PREFIX.
	 */
	public static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * setStatus writes the "STATUS" key to this preferences file, and readStatus reads it back.
	 */
	public static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.evnelia.moba.ml.yuassana.Audio325123.PlaylistManager";
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set it is never cleared, so every later request handled by this instance sees a
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio325123_PlaylistManager()
	{
		super("Audio325123_PlaylistManager");
	}



	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class uses this manager, and it is ready before onHandleIntent
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs right away on the main thread, so a cancel can reach a load or
		// expansion that is already running instead of waiting in the queue behind it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())) )
		{
			cancelled = true;
			
			if( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if( expander != null )
			{
				expander.cancel();
			}
			
			// Cancel this service too
			stopSelf();
		}
		
		// The cancel intent is still queued here and later reaches the empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
		

	@Override
	public void onDestroy()
	{
		// A loader is left alone while status is SAVING; otherwise a loader that is still loading
		// or saving is marked CANCELLED.
		if( (status != PlaylistStatus.SAVING) && (loader != null) )
		{
			if( loader.isLoading() || loader.isSaving() )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if( expander != null )
		{
			if( expander.isPending() || expander.isRunning() )
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent == null )
		{
			return;
		}
		
		Playlist playlist = null;
		final String action = intent.getAction();
		
		if ( ACTION_LOAD.equals(action) )
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24*3600*1000 = 86,400,000 ms; a value of 0, as
			// createLoadIntent sends, turns the age check in loadPlaylist off.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000L);	// Default to 24 hours
			
			if( (filename == null) || ("".equals(filename)) )
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// An expander left cancelled by an earlier expand in this instance also makes this
			// load count as cancelled.
			if( (cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if( playlist != null )
			{
				if( playlist != null )
				{	
					final Intent replyIntent = new Intent();
					replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					replyIntent.putExtra(EXTRA_FILENAME, filename);
					replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
					broadcastManager.sendBroadcast(replyIntent);
				}
			}
			else
			{
				// Loading failed or the playlist is stale
				final Intent replyIntent = new Intent();
				replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
				replyIntent.putExtra(EXTRA_STATUS, status.name());
				replyIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(replyIntent);
			}
		}
		else if ( ACTION_EXPAND.equals(action) )
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so a later setCurrentPlaylist call cannot change the
			// playlist partway through the expansion.
			final Playlist origPlaylist = currentPlaylist;
			if( origPlaylist == null )
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = origPlaylist.id;
			// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
			// id that does not name a string array.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the extra set to true and a filename other than ""; a missing (null)
			// filename still gives true here, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (("".equals(filename)) || (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) ? false : true; 
			Resources resources;
			if( cancelled )
			{
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			}
			else if( (origPlaylist != null) && ((resources = getResources()) != null) )
			{
				// Kept in a field so that onStartCommand and onDestroy can cancel it.
				expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
				
				if( expander != null )
				{
				// Expand the playlist from the track arrays given as resource ids
				String[] trackFiles = resources.getStringArray(filesResId);
				String[] trackTitles = resources.getStringArray(titlesResId);
				String[] trackDescriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				// The folder of the source playlist becomes the expander key.
				expander.key = origPlaylist.folder;
				expander.description = origPlaylist.description;
				expander.author = origPlaylist.author;
				expander.category = origPlaylist.category;
				expander.version = origPlaylist.version;
					
				playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
				}
			}
			
			// The expander may be cancelled from the main thread while expand runs.
			if( (expander != null) && (expander.isCancelled()) )
			{
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if( playlist != null )
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast goes out and before any save.
				AudioService.onPlaylistExpanded(playlist);
				
				if( playlist != null )
				{	
					final Intent replyIntent = new Intent();
					replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(replyIntent);
				}

				// Save it
				if( saveAfterExpanding )
				{
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		else if ( ACTION_SAVE.equals(action) )
		{
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded or expanded, savePlaylist gets null and reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if ( ACTION_CANCEL.equals(action) )
		{
			// Cancellation is handled in onStartCommand
		}
	}



	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences.Editor editor;
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if( (sharedPreferences != null) && ((editor = sharedPreferences.edit()) != null) )
		{
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
	
	
	
	/**
	 * The broadcast carries the current status, so each caller sets the status first.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_ERROR);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null )
		{
			replyIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null )
		{
			replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(replyIntent);
	}



	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty or null filename is rejected before any loader is created.
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so onDestroy sees this saving loader rather than an earlier one.
		loader = new Playlist.PlaylistLoader(playlist);
		if( loader == null )
		{
			return;
		}
		try
		{
			loader.save(Audio325123_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent replyIntent = new Intent();
			replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			replyIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(replyIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	



	/**
	 * Returns null when the load fails, is cancelled, is stale or the file is missing, and sets a
	 * status for every case except a cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if( loader != null )
		{
			try
			{
				// Taken before the load, so the time spent reading the file is not counted in the
				// age.
				final long currentTime = System.currentTimeMillis();
				loader.load(Audio325123_PlaylistManager.this, filename);
				
				if( loader.isCancelled() || loader.isFailed() )
				{
					// A cancelled load leaves the status at LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					if( loader.isFailed() )
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: with a limit of 86,400,000 ms, a timestamp 90,000,000 ms in the past
				// gives an age above the limit, so the result is STALE; a timestamp in the future
				// gives a negative age and is also STALE.
				final long loadAgeMilliSecs = currentTime - loader.timestamp;
				if( (maxAgeMilliSecs > 0L) && ((loadAgeMilliSecs < 0L) || (loadAgeMilliSecs > maxAgeMilliSecs)) )
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(Audio325123_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
				
			}
			catch (FileNotFoundException e)
			{
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	

	public static String getActionPrefix()
	{
		return "com.evnelia.moba.ml.yuassana.Audio325123.PlaylistManager.";
	}


	/**
	 * The max age of 0 turns staleness checking off, so any playlist that loads is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio325123_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		final PlaylistStatus defaultPlaylistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		return ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultPlaylistStatus;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// Both checks read the persisted status, so they work from contexts outside this service.
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

}
