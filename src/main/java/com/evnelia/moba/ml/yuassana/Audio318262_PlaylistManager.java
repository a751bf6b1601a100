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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio318262_PlaylistManager extends IntentService {

	/**
	 * Broadcast and action names share the prefix from getActionPrefix(), so receivers must build
	 * their filters from these constants rather than from literal strings.
	 */
	private static final String BROADCAST_PREFIX =
		     getActionPrefix() + "broadcast.";

    private static final String ACTION_PREFIX=
	  getActionPrefix() + "action.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * 86,400,000 ms (1000*60*60*24), which fits in an int, so the int product cannot overflow
     * before widening to long.
     */
    public static final long ONE_DAY_IN_MILLI_SECS = 1000*60*60*24;
  	private static final String EXTRA_PREFIX = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.";

  	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  	// Extras used to expand a playlist:
  	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // Resource ID of string array
  	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // Resource ID of string array
  	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // Resource ID of string array
  	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // Resource ID of string array

  	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // boolean flag

  	/**
  	 * Replaced on every load and save; onStartCommand and onDestroy read it from other threads to
  	 * cancel, hence volatile.
  	 */
  	private volatile Playlist.PlaylistLoader store;
  	// The current status of the playlist.
  	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  	/**
  	 * Status is mirrored into these preferences so other components can query it through
  	 * readStatus without binding to the service.
  	 */
  	public static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.Audio318262.PlaylistManager";
  	public static final String PREFS_STATUS = "STATUS";
  	// Local broadcaster used to report results.
  	private LocalBroadcastManager broadcaster;
  	/**
  	 * Set only by a CANCEL request and never reset, so once set it affects every later intent
  	 * handled by this instance.
  	 */
  	private volatile boolean cancelled;
  	// The most recently loaded or expanded playlist, kept here so that it
  	// does not have to be passed inside intents.
  	private static Playlist currentPlaylist;

  	static void setCurrentPlaylist(Playlist playlist) {
  		currentPlaylist = playlist;
  	}

  	static Playlist getCurrentPlaylist() {
  		return currentPlaylist;
  	}

  	public static String getActionPrefix() {
  		return "com.evnelia.moba.ml.yuassana.Audio318262.PlaylistManager.";
  	}


	private volatile Playlist.PlaylistExpander expander;

	/**
     * An IntentService has to pass a name for its worker thread to the super
     * constructor.
     */
    public Audio318262_PlaylistManager() {
        super(Audio318262_PlaylistManager.class.getSimpleName());
    }

	/**
	 * Passes a max age of 0, which disables the staleness check, so the file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio318262_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}


	/**
	 * Returns null on cancel, failure, staleness or a missing file; the status is set in every
	 * case except cancel reported by the loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
    	store = new Playlist.PlaylistLoader();
        if (store != null) {
        	PlaylistStatus theStatus;
        	try {
    			long then = System.currentTimeMillis();
            	store.load(this, filename);
            	if (store.isCancelled() || store.isFailed()) {
            		// A failure is recorded; a cancel leaves the status untouched.
            		if (store.isFailed()) {
            			setStatus(PlaylistStatus.ERROR_LOADING);
            		}
            		return playlist;
            	}
            	// Age is measured from the time before loading. A negative diff means the file's
            	// timestamp is in the future, and it is treated as stale too.
            	long diff = then - store.timestamp;
            	// With a max age of 0 or less the age is not checked at all. Example: with a max
            	// age of 86,400,000 and a diff of 90,000,000, the status is STALE.
            	if ((maxAgeMillis > 0)
            		&& ((diff < 0) || (diff > maxAgeMillis))) {
            		// The playlist file is too old.
            		setStatus(PlaylistStatus.STALE);
                    return null;
            	}
	            playlist = store.getPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(playlist);
	            return playlist;
            }
			catch (FileNotFoundException e) {
				theStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				theStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
	        setStatus(theStatus);
        }
        return playlist;
    }

    /**
     * A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException; a missing key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
    		theStatus = PlaylistStatus.valueOf(
    				prefs.getString(
    						PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return theStatus;
    }

    /**
     * These checks read the persisted status, so they reflect the last status written even if the
     * service has since died.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	boolean isLoadingOrExpanding = false;
    	PlaylistStatus theStatus = readStatus(ctx);
    	if (theStatus != null) {
    		isLoadingOrExpanding =
    			((PlaylistStatus.LOADING == theStatus)
    				|| (PlaylistStatus.EXPANDING == theStatus));
    	}
    	return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	boolean isSavingOrExpanding = false;
    	PlaylistStatus theStatus = readStatus(ctx);
    	if (theStatus != null) {
    		isSavingOrExpanding =
    			((PlaylistStatus.SAVING == theStatus)
    				|| (PlaylistStatus.EXPANDING == theStatus));
    	}
    	return isSavingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	PlaylistStatus theStatus = readStatus(ctx);
    	return (theStatus != null)
    			&& (PlaylistStatus.EXPANDING == theStatus);
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// An empty or null filename or playlist is reported as ERROR_SAVING before anything is
    	// written.
    	if ((playlist == null)
    		|| (filename == null) || "".equals(filename)) {
			// Nothing to save or nowhere to save it.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);
    	store = new Playlist.PlaylistLoader(playlist);
    	if (store == null) {
    		return;
    	}
    	try {
    		store.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		Intent completeIntent = new Intent();
    		completeIntent.setAction(ACTION_PLAYLIST_SAVED);
    		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carry the file used to persist the data.
    		completeIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcaster.sendBroadcast(completeIntent);
    	}
    	catch (IOException e) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		e.printStackTrace();
    		broadcastError(filename, null);
    	}
    }

    /**
     * Writes synchronously with commit(), so the new status is on disk before the caller
     * broadcasts a result.
     */
    private void setStatus(PlaylistStatus theStatus) {
    	status = theStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor;
    	if (prefs != null) {
    		editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREFS_STATUS, theStatus.name());
    			editor.commit();
	    	}
    	}
    }

    /**
     * status must already hold the failure state, because its name is sent as EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcaster.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches a worker that
		// is busy with an earlier intent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancelling is best-effort only: the flag and the workers are
			// signalled, nothing waits for them to stop.
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, which does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stop a running load, but never interrupt a save.
		if ((status != PlaylistStatus.SAVING)
				&& (store != null) && (store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// An intent without this extra gets a one-day limit, whereas createLoadIntent
		    	// sends 0, which disables the check.
		    	final long maxAgeMillis =
		    			intent.getLongExtra(
		    					EXTRA_MAX_AGE_MILLISECS,
		    					ONE_DAY_IN_MILLI_SECS);
		    	if ((filename != null) && !"".equals(filename)) {
		    		handleActionLoad(filename, maxAgeMillis);
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    }
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String basePlaylistId = basePlaylist.id;
		        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        final int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        final int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null filename passes this check; savePlaylist then rejects it and reports
		        // ERROR_SAVING.
		        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;
				// Because the cancel flag is never cleared, every later expand on this instance
				// ends as CANCELLED_EXPANDING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					playlist = null;
					return;
				}
				else {
					playlist = loadPlaylistTracks(basePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				boolean cancelledExpanding = false;
				if (null != expander) {
					cancelledExpanding = expander.isCancelled();
				}
				if (cancelledExpanding) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener receives the expanded playlist, and currentPlaylist becomes the
					// expanded one.
					AudioService.onPlaylistExpanded(playlist);
		    		Intent completeIntent = new Intent();
		    		completeIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		    		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		if (playlist != null) {
						currentPlaylist = playlist;
			    		completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		}
		        	broadcaster.sendBroadcast(completeIntent);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
		    }
		    else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Saves whatever the last load or expand left in the static field; if that is
		        // null, the save reports an error.
		        final Playlist playlist = currentPlaylist;
		        savePlaylist(playlist, filename);
		    }
		    else if (ACTION_CANCEL.equals(action)) {
		        // Cancelling is handled in onStartCommand.
		    }
		}
	}

	private Playlist loadPlaylistTracks(Playlist basePlaylist,
			final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist playlist = null;
    	Resources r = getResources();
        if (r != null) {
		    expander = new Playlist.PlaylistExpander(
		    		basePlaylist.id,
		    		basePlaylist.name);
		    if (expander != null) {
		        // getStringArray throws Resources.NotFoundException for a missing ID, including
		        // the default of 0.
		        String [] files = r.getStringArray(filesResId);
		        String [] titles = r.getStringArray(titlesResId);
		        String [] descriptions = r.getStringArray(descriptionsResId);
		        String [] trackTypes = r.getStringArray(trackTypesResId);
		        // Copy the base playlist's details into the expander.
				expander.key = basePlaylist.folder;
				expander.description = basePlaylist.description;
				expander.author = basePlaylist.author;
				expander.category = basePlaylist.category;
				expander.version = basePlaylist.version;
				playlist = expander.expand(files, titles, descriptions, trackTypes)
							.build();
		    }
        }
        return playlist;
	}

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(final String filename, final long maxAgeMillis) {

    	// The cancel check comes after loading, so a load that finishes successfully is still
    	// reported as cancelled if a cancel arrived meanwhile.
    	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel request that arrived meanwhile wins over the result.
        if (cancelled ||
        	(store != null) && store.isCancelled() ||
        	(expander != null) && expander.isCancelled()) {
    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(filename, null);
        }
        else if (playlist != null) {
			if (playlist != null) {
				Intent completeIntent = new Intent();
	    		completeIntent.setAction(ACTION_PLAYLIST_LOADED);
	    		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		currentPlaylist = playlist;
	    		completeIntent.putExtra(EXTRA_FILENAME, filename);
				completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	broadcaster.sendBroadcast(completeIntent);
			}
        }
        else {
    		// Covers stale, missing and failed files; receivers tell them apart by EXTRA_STATUS.
    		Intent errorIntent = new Intent();
    		errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		errorIntent.putExtra(EXTRA_STATUS, status.name());
			// Carry the intended filename regardless of why loading failed.
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcaster.sendBroadcast(errorIntent);
        }
    }

}
