/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers start it with an action intent:
 * onStartCommand catches cancel requests on the main thread and flags the running loader or
 * expander, while onHandleIntent handles the other actions. Every status change is written both to
 * a volatile field and to private shared preferences, so the static status helpers can read
 * progress from any context. A static last-playlist slot links the steps: a successful load fills
 * it, expand reads it and replaces it with the expanded result, and save writes whatever it holds.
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

/**
 * This {@link android.app.Service} is intended for saving,
 * loading, or expanding a Playlist.
 */
public class Audio325136_PlaylistManager extends IntentService
{
	/**
	 * Assigned in onCreate; every result and error broadcast goes through it, so only receivers
	 * registered with LocalBroadcastManager in this process see them.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Mirror of the persisted status; broadcastError and the not-loaded broadcast read it to
	 * report why a request ended. Volatile because the main thread reads it in onDestroy while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so later load and expand requests in the same
	 * service instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the most recent loader, whether it was created for a load or a save, so the main
	 * thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives one service instance; save and expand both operate on it.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Created only by expand and kept so a cancel request or onDestroy can stop an expansion in
	 * progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	

	private static final String ACTION_LOAD          = "com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE          = "com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND        = "com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL        = "com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions are this prefix plus "broadcast." plus a name, so receivers can match them
	 * using getActionPrefix.
	 */
	private static final String ACTION_PREFIX        = "com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.";

	/**
	 * The preferences file holds a single key, "STATUS", storing the enum name of the latest
	 * status.
	 */
	private static final String PREFS_NAME           = "com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager";

	private static final String EXTRA_FILENAME       = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID    = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS         = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Resource IDs of the string arrays that expand reads.
	 */
	private static final String EXTRA_FILES_RES_ID          = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED   = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED    = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR              = ACTION_BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Creates an Intent that starts this service to load a {@link Playlist}.
	 *
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component routes the intent to this service, and the action selects the
		// load branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio325136_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so loads started this way
		// accept a saved file of any age instead of using the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other classes supply the playlist that later save and expand requests work on.
	 */
	static void setLastPlaylist(Playlist playlist) 	{
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	public Audio325136_PlaylistManager()
	{
		// The string names the IntentService worker thread.
		super("Audio325136_PlaylistManager");
	}

	/**
	 * Loads a Playlist from local storage.
	 * @param filename The name of the file to load.
	 * @param maxAgeMillis The age, in milliseconds, after which the saved Playlist file
	 *     is considered stale. If maxAgeMillis is 0 or negative, then the Playlist file
	 *     will never be deemed stale.
	 * @return The loaded Playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		// A new loader replaces the field, so a cancel arriving now flags this load and not an
		// earlier one.
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Taken before reading, so the age is measured from the moment the load began.
				long startTime = System.currentTimeMillis();

				loader.load(this, filename);

                // A failed read sets ERROR_LOADING here; a cancelled one is reported by the caller.
                if(loader.isCancelled() || loader.isFailed())
                {
                    //Cancelled or failed: nothing to return
                    if(loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Example: saved at 1,000 and loaded at 5,000 gives an age of 4,000 ms, which
                    // is stale for a max age of 3,000 but accepted for 0. A negative age, meaning
                    // the timestamp is later than the start time, is rejected unless maxAgeMillis
                    // is 0 or less.
                    long ageMillis = startTime - loader.timestamp;
                    if(maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis))
                    {

                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service receives the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);

                    }
                    else
                    {
                        //Too much time has elapsed since the Playlist was saved
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
			}
			catch(FileNotFoundException e)
			{
				//Playlist does not exist...
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String localFilename)
	{
		if(playlist != null && localFilename != null && !("".equals(localFilename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field lets a cancel request flag this save; onDestroy, however,
			// skips cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, localFilename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, localFilename);
				
				broadcaster.sendBroadcast(intent);

				// Returning here skips the error path below, which runs only for invalid arguments
				// or an exception.
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(localFilename, null);
	}

	/**
	 * Reads the persisted status, so callers without a reference to the running service can query
	 * it; returns UNKNOWN when nothing has been stored. Enum.valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			
			if(ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must run before any request is handled, because every broadcast path uses broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks a running load or save as cancelled when the service is destroyed, except while
		// the status is SAVING, so a save in progress is left to finish.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			//Cancel loading
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			// Cancellation is handled here, before the intent is queued for onHandleIntent
			if(ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while onHandleIntent may be busy on the worker, so
				// these flags are how a running load or expand learns to stop.
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				// When the service is destroyed, onDestroy repeats the cancellation checks.
				stopSelf();
			}
		}
			
		// Every intent, a cancel included, is still passed on to IntentService, which queues it
		// for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param intent
	 *
	 * @see IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				// Persisted before validation, so isLoadingOrExpanding reports true as soon as the
				// worker takes the request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day (86,400,000 ms) counts as
				// stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24L * 60L * 60L * 1000L);
				
				Playlist playlist = null;

				if(filename != null && !("".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}

				// Cancellation is checked first, so a load that did return a playlist is still
				// reported as cancelled. The expander check also matches a cancel left over from
				// an earlier expand in this instance.
				if(cancelled
						|| (loader != null
								&& loader.isCancelled())
						|| (expander != null 
								&& expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null)
				{
					if(playlist != null)//Succeeded
					{
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers reacting to PLAYLIST_LOADED can
						// fetch it through getLastPlaylist.
						lastPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(i);
					}
				}
				else//Not loaded
				{
					Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
					// or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(i);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Expansion starts from whatever lastPlaylist holds, so a load or setLastPlaylist
				// call must come first; otherwise an error is broadcast with neither a filename
				// nor an ID.
				setStatus(PlaylistStatus.EXPANDING);
	      
		    	Playlist playlist = lastPlaylist;

		    	if(playlist == null)
		    	{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

		    	// Kept so the error broadcasts below can name the playlist being expanded.
		    	String parentID = playlist.id;

				// Absent IDs default to 0, which matches no resource, so getStringArray below
				// throws Resources.NotFoundException for them.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String localFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Saving requires the flag extra to be true and the filename not to be the empty
				// string; a null filename passes this test and is then rejected by savePlaylist
				// with ERROR_SAVING.
				boolean saveAfterExpanding = (! ("".equals(localFilename)))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    	String[] files, titles, descriptions, trackTypes;

				Playlist expandedPlaylist = null;

		    	if(cancelled)
		    	{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
		    	else if(playlist != null)
		    	{
		    		Resources res = getResources();

		    		if(res != null)
		    		{
						// Takes the source playlist's ID and name, and the fields copied below
						// give the expanded playlist the same metadata, with the folder used as
						// the key.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            files = res.getStringArray(filesResID);
                            titles = res.getStringArray(titlesResID);
                            descriptions = res.getStringArray(descriptionsResID);
                            trackTypes = res.getStringArray(trackTypesResID);

                            expander.key = playlist.folder;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.version = playlist.version;

                            expandedPlaylist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
		    	}


		    	// A cancel that reached the expander outranks any playlist that was built.
		    	if(expander != null && expander.isCancelled())
		    	{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentID);
					return;
				}
		    	else if(expandedPlaylist != null)//Succeeded
		    	{
					setStatus(PlaylistStatus.EXPANDED);

					// Passes the expanded playlist, not the one from before expansion.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source, so a later save or expand works
					// on it.
					lastPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcaster.sendBroadcast(i);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentID);
					return;
				}

				if(saveAfterExpanding)
				{
					// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_SAVED or an
					// error as a second broadcast.
					savePlaylist(expandedPlaylist, localFilename);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever lastPlaylist holds; if nothing was loaded, expanded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//Nothing to do here: cancellation is handled in onStartCommand(),
				//and detected through the cancelled flags of the loader and expander.
			}
		}
	}

	/**
	 * Receivers tell failure kinds apart by the status name in EXTRA_STATUS; the filename and
	 * playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String parentID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if(parentID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, parentID);
		
		broadcaster.sendBroadcast(intent);
	}
}
