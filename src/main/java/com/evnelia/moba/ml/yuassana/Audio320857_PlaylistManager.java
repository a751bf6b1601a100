/*
 * Runs playlist work as queued intents on one background worker thread. A load reads a cached
 * playlist file and checks its age, an expand builds a fuller playlist from the current one plus
 * four string-array resources, and a save writes the current playlist to a file. Each step records
 * a PlaylistStatus both in a field and in shared preferences, so static checks such as isExpanding
 * can read it from any Context, and each step reports its result as a local broadcast. The static
 * current playlist links the actions, so a load or setCurrentPlaylist must come before an expand
 * or save. A cancel intent is acted on at once in onStartCommand, outside the queue.
 */
package com.evnelia.moba.ml.yuassana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evnelia.moba.ml.yuassana.Playlist.PlaylistExpander;
import com.evnelia.moba.ml.yuassana.Playlist.PlaylistLoader;
import com.evnelia.moba.ml.yuassana.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

// ============================================================================================
//
// Loads, expands and saves playlists in the background and broadcasts the results.
//
public class Audio320857_PlaylistManager extends IntentService {

	// ============================================================================================

	private static final long DEFAULT_MAX_CACHE_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * The status is kept in this preferences file under the STATUS key as an enum name, and
	 * readStatus turns it back with valueOf.
	 */
	private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Intent actions that onHandleIntent works on, except CANCEL, which only onStartCommand acts
	 * on.
	 */
	private static final String ACTION_LOAD = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through the local broadcast manager, so only receivers in this
	 * process get them; each is sent with the default category.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions, without Audio320857.
	 */
	private static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// ============================================================================================

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError reads this field, so a status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the loader and expander of the latest job, replaced at each load, save or expand, so
	 * that a cancel or onDestroy can stop the one running.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service within the
	 * process; loads and expands replace it, and saves read it.
	 */
	private static Playlist currentPlaylist;

	// ============================================================================================

	public Audio320857_PlaylistManager() {
		// The name given to the superclass becomes the name of its worker thread.
		super( "Audio320857_PlaylistManager" );
	}

	// ============================================================================================

	static Intent createLoadIntent( Context context, String filename ) {

		Intent intent = new Intent( ACTION_LOAD, null, context, Audio320857_PlaylistManager.class );

		intent.putExtra( EXTRA_FILENAME, filename );	
		// A max age of 0 turns off the age test in loadPlaylist, so this intent loads the file
		// however old it is.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;
	}

	/**
	 * Loads a playlist
	 * 
	 * @param filename
	 *            - A cache filename
	 * @param maxAgeMillisecs
	 *            - A maximum age for the cache in milliseconds. A value of 0 will ignore the age of the cache.
	 * @return - The loaded playlist, or null
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can cancel this read.
		store = new PlaylistLoader();
		if ( store == null ) return playlist;

		// ----- Load playlist -----
		try {
			long currentTime = System.currentTimeMillis();
			store.load( this, filename );
			// No status is set for a cancelled read; the caller checks for cancellation afterwards and reports it.
			if ( store.isCancelled() ) return playlist;
			if ( store.isFailed() ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				return playlist;
			}

			// Example: with the 24-hour default of 86,400,000 ms and a cache written 90,000,000 ms
			// before currentTime, the age is over the limit and the result is STALE. A timestamp
			// later than currentTime gives a negative age and is also STALE.
			long cacheAgeMillisecs = currentTime - store.timestamp;
			if ( maxAgeMillisecs > 0 && ( cacheAgeMillisecs < 0 || cacheAgeMillisecs > maxAgeMillisecs ) ) {

				setStatus( PlaylistStatus.STALE );
				return playlist;
			}
			playlist = store.getPlaylist( this );
			setStatus( PlaylistStatus.FRESH );
			AudioService.onPlaylistLoaded( playlist );
		}
		catch ( FileNotFoundException e ) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}

	// ============================================================================================

	static PlaylistStatus readStatus( ContextWrapper context ) {

		// A missing key gives UNKNOWN. A stored value must be an exact enum name, or valueOf
		// throws IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( PREFS_STATUS ) ) {
			status = PlaylistStatus.valueOf(
					prefs.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() )
			);
		}
		return status;
	}

	/**
	 * This is the common start of every ACTION_ string, so callers can match the actions and
	 * broadcasts by prefix; the EXTRA_ keys do not share it.
	 */
	public static String getActionPrefix() {

		return "com.evnelia.moba.ml.yuassana.Audio320857.PlaylistManager.";
	}

	/**
	 * Lets a caller set the playlist that expand and save will use without running a load.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {

		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist
	 *            - The playlist to save. If null, an error is broadcast.
	 * @param filename
	 *            - The name of the file to save the playlist in. If null or empty, an error is broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {

		// A null filename and an empty one are rejected the same way, but for null the error
		// broadcast carries no filename extra.
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );
		store = new PlaylistLoader( playlist );
		if ( store == null ) return;

		try {
			store.save( this, filename );

			// SAVED is written before the broadcast, so a receiver that calls readStatus sees the
			// finished state.
			setStatus( PlaylistStatus.SAVED );
			Intent broadcast = new Intent();
			broadcast.setAction( ACTION_PLAYLIST_SAVED );
			broadcast.addCategory( Intent.CATEGORY_DEFAULT );
			broadcast.putExtra( EXTRA_FILENAME, filename );
			broadcastManager.sendBroadcast( broadcast );
		}
		catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Sets the current status.
	 * 
	 * @param status
	 *            - The status.
	 */
	private void setStatus( PlaylistStatus status ) {

		// The field is set first. The preferences copy uses commit, which writes synchronously on
		// the calling thread, so the static checks see the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( PREFS_STATUS, status.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId ) {

		Intent broadcast = new Intent();
		broadcast.setAction( ACTION_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) broadcast.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null ) broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( broadcast );
	}

	// ============================================================================================

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not a live instance, so they work while the service
	 * is not running. The value is only the last one written; for example, LOADING remains if the
	 * process ends mid-load.
	 */
	static boolean isExpanding( ContextWrapper context ) {

		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {

		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {

		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ============================================================================================

	@Override
	public void onCreate() {

		super.onCreate();
		// Every broadcast needs this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled here, so its file write can finish; a loader still
		// reading is stopped by setting its state.
		if ( status != PlaylistStatus.SAVING && store != null ) {
			if ( store.isLoading() || store.isSaving() ) {
				store.state = LoaderState.CANCELLED;
			}
		}
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {

		if ( intent == null ) return;
		String action = intent.getAction();

		// ------------------------------------------------------------------------------------
		// Load a playlist
		// ------------------------------------------------------------------------------------
		if ( ACTION_LOAD.equals( action ) ) {

			// ----- Initialize -----
			setStatus( PlaylistStatus.LOADING );

			// ----- Read parameters -----
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Without the extra, the age limit defaults to 24*60*60*1000 = 86,400,000 ms.
			// createLoadIntent always sends 0, which disables the check.
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_CACHE_AGE_MILLISECS
			);

			// ----- Check for valid parameters -----
			if ( filename == null || "".equals( filename ) ) {
				// This overwrites the LOADING status written above, before the error broadcast
				// reads it.
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

			// ----- Load playlist -----
			Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

			// Handle cancellation
			if ( cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled() ) {
				// Any of the three signals counts, including an expander left from an earlier
				// expand in this instance.
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}

			// ----- Broadcast status -----
			if ( playlist == null ) {
				// The status extra tells receivers why nothing was loaded, as set by loadPlaylist,
				// for example STALE or NOT_FOUND.
				Intent broadcast = new Intent();
				broadcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( EXTRA_STATUS, status.name() );
				broadcast.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( broadcast );
			}
			else if ( playlist != null ) {
				Intent broadcast = new Intent();
				broadcast.setAction( ACTION_PLAYLIST_LOADED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				// The static is replaced before the broadcast, so a receiver that calls
				// getCurrentPlaylist gets this playlist.
				currentPlaylist = playlist;
				broadcast.putExtra( EXTRA_FILENAME, filename );
				broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
				broadcastManager.sendBroadcast( broadcast );
			}
		}

		// ------------------------------------------------------------------------------------
		else if ( ACTION_EXPAND.equals( action ) ) {

			// ----- Initialize -----
			setStatus( PlaylistStatus.EXPANDING );

			// ----- Read parameters -----
			Playlist playlist = currentPlaylist;
			// Expand works only on the static current playlist, so a load or setCurrentPlaylist
			// must come first.
			if ( playlist == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			String id = playlist.id;

			// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
			// id it cannot find, so callers must send all four.
			int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			String filename = intent.getStringExtra( EXTRA_FILENAME );

			boolean saveAfterExpanding = false;
			// A null filename passes this test, since "".equals(null) is false; savePlaylist then
			// reports ERROR_SAVING for it.
			if ( !"".equals( filename )
					&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ) {
				saveAfterExpanding = true;
			}

			// ----- Expand playlist -----
			String[] files, titles, descriptions, types;
			Playlist expandedPlaylist = null;

			// Checked only once before starting; a cancel that arrives during the expand shows up
			// through expander.isCancelled below.
			if ( cancelled ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
				return;
			}
			else if ( playlist != null ) {
				
				Resources resources = getResources();
				if ( resources != null ) {
					
					// Stored in the field before expanding, so onStartCommand can cancel it
					// mid-run.
					expander = new PlaylistExpander( playlist.id, playlist.name );
					if ( expander != null ) {
						
						files = resources.getStringArray( filesResId );
						titles = resources.getStringArray( titlesResId );
						descriptions = resources.getStringArray( descriptionsResId );
						types = resources.getStringArray( typesResId );
						
						expander.key = playlist.folder;
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.version = playlist.version;
						
						expandedPlaylist = expander.expand( files, titles, descriptions, types ).build();
					}
				}
			}

			// Cancellation is checked before the result, so an expand that was cancelled is never
			// broadcast as expanded.
			if ( expander != null && expander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, id );
				return;
			}
			else if ( expandedPlaylist != null ) {
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService is told about the expanded playlist, the same one that becomes
				// current.
				AudioService.onPlaylistExpanded( expandedPlaylist );
				if ( expandedPlaylist != null ) {
					Intent broadcast = new Intent();
					broadcast.setAction( ACTION_PLAYLIST_EXPANDED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					// As with a load, the static is replaced before receivers are told.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
					broadcastManager.sendBroadcast( broadcast );
				}
				// The save comes after the expanded broadcast and moves the status from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if ( saveAfterExpanding ) {
					savePlaylist( expandedPlaylist, filename );
				}
			}
			else {
				// Reached when nothing was built, for example when getResources returned null.
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, id );
			}
		}

		// ------------------------------------------------------------------------------------
		else if ( ACTION_SAVE.equals( action ) ) {

			// savePlaylist writes SAVING again for valid input, or ERROR_SAVING when the playlist
			// or filename is missing.
			setStatus( PlaylistStatus.SAVING );
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( playlist, filename );
		}

		// ------------------------------------------------------------------------------------
		else if ( ACTION_CANCEL.equals( action ) ) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * job that onHandleIntent is running on the worker thread.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( store != null ) {
					store.state = LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// stopSelf ends the service, so onDestroy also runs; the cancel intent is still
				// passed to super, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
