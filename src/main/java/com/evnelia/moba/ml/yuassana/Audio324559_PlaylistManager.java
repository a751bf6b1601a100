/*
 * Runs playlist load, expand and save jobs on a background IntentService worker thread and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist or to the inline expand branch, and the expand branch may end in savePlaylist.
 * Every step records its PlaylistStatus in SharedPreferences through setStatus, so the static
 * getStatus, isSaving, isExpanding and isLoading helpers can report progress without binding to
 * the service. The static lastPlaylist carries a loaded or expanded playlist over to later EXPAND
 * and SAVE requests.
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

public class Audio324559_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built by appending a suffix to this prefix; the EXTRA_ keys
	 * below use fixed strings instead.
	 */
	public static String getPrefix() {
		return "com.evnelia.moba.ml.yuassana." + "Audio324559" + ".PlaylistManager.";
	};

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent reads and writes the same objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance: a later EXPAND or SAVE intent works on
	 * whatever the last successful load or expand stored here.
	 */
	private static Playlist lastPlaylist;
	
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio324559_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status that setStatus persisted and falls back to UNKNOWN when nothing has been
	 * written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio324559.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) //$NON-NLS-1$
			retVal = PlaylistStatus.valueOf(sp.getString("STATUS", retVal.name())); //$NON-NLS-1$

		return retVal;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist plist) {
		lastPlaylist = plist;
	}

	/**
	 * Returns true for EXPANDING as well as SAVING, because an expand request can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean retVal = false;
		
		PlaylistStatus status = getStatus(context);
		retVal = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like isSaving, counts EXPANDING as busy, so callers get true from both isSaving and
	 * isLoading while an expand runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean retVal = false;
		PlaylistStatus status = getStatus(context);
		retVal = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return retVal;
	}

	public Audio324559_PlaylistManager() {
        super("Audio324559_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is still loading or saving is marked cancelled unless the service status is
	 * SAVING, so a save already in progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Cancel is handled here rather than in onHandleIntent because IntentService runs queued
	 * intents one at a time, so a CANCEL intent would otherwise wait behind the job it is meant to
	 * stop. Setting the flags here lets the running worker see them at once. Once set, cancelled
	 * stays true for this instance, so later LOAD and EXPAND requests it handles also end as
	 * cancelled.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
    	if (intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default max age is 86400000 ms (24 hours), so an older
				// file is reported as STALE.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					// Filename is required
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after loading, so a cancel that arrives during the load
				// throws away even a playlist that loaded successfully.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or expand; if lastPlaylist is
				// null, outPlaylist stays null and the request ends as ERROR_EXPANDING.
				final Playlist inPlaylist = lastPlaylist;

				String playlistId = null;
				boolean save = false;
				Playlist outPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				
				if (inPlaylist != null) {
					playlistId = inPlaylist.id;

					// Each resource id defaults to 0 when its extra is missing, and every id is
					// passed to getStringArray, so the caller must supply all four.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename still passes this test when the save flag is set, and
					// savePlaylist then reports it as ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					}
					else if (inPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Metadata is copied from the input playlist so the expanded
								// playlist keeps its folder, description, author, category and
								// version.
								expander.key = inPlaylist.folder;
								expander.description = inPlaylist.description;
								expander.author = inPlaylist.author;
								expander.category = inPlaylist.category;
								expander.version = inPlaylist.version;
								outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					}
				}
				
				if (outPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The callback is handed the expanded playlist, not the input one.
					AudioService.onPlaylistExpanded(outPlaylist);
					
					if (outPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces lastPlaylist, so a following ACTION_SAVE
						// writes the expanded version.
						lastPlaylist = outPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so listeners hear about the
					// expansion before the SAVING and SAVED status changes.
					if (save) {
						savePlaylist(outPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				return;
			}
			
			return;
		}
	}

	/**
	 * Returns null for every outcome except a fresh, successful load, and sets the status that
	 * explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist retVal = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return retVal;
		}
		
		try {
			// The current time is taken before load runs, so the time the load itself takes does
			// not count toward the file's age.
			final long lastWriteMillis = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return retVal;
			}
			
			final long fileAgeMillis = (lastWriteMillis - playlistFile.timestamp);
			// Example with a max age of 86400000: a timestamp 90000000 ms before now gives an age
			// of 90000000, which is over the limit, so the result is STALE. A timestamp later than
			// now gives a negative age, which is also STALE.
			if (maxAgeMilliSecs > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return retVal;
			}
			
			retVal = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the load here, before onHandleIntent runs its cancellation
			// check.
			AudioService.onPlaylistLoaded(retVal);
			
			return retVal;
		}
		catch (FileNotFoundException e) {
			retVal = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			retVal = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return retVal;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing playlist or filename fails right away with ERROR_SAVING and does not
		// create a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing playlistFile means onDestroy and ACTION_CANCEL now act on the saving loader
		// rather than an earlier one.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			final Intent toBroadcast = new Intent();
			toBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			toBroadcast.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(toBroadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field first and then the persisted copy. commit writes synchronously,
	 * so getStatus in other components sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences("com.evnelia.moba.ml.yuassana.Audio324559.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is read from the current status field, so callers must call setStatus before
	 * this method, as every call site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent toBroadcast = new Intent();
		toBroadcast.setAction(BROADCAST_ERROR);
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		toBroadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			toBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(toBroadcast);
	}
}
