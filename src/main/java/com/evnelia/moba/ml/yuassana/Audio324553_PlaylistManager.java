/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome through LocalBroadcastManager, with the filename, playlist id or status name as
 * extras. Loading reads a file, rejects it when it is older than a maximum age, and makes it the
 * static current playlist. Expanding builds a new playlist from four string-array resources plus
 * the current playlist's details, may save it, and replaces the current playlist. Each status
 * change goes through setStatus, which also stores the status name in private shared preferences
 * so static helpers such as isLoading can query it. Cancel intents are acted on in onStartCommand,
 * which runs on the main thread rather than the worker queue.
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

// Background service that loads, expands and saves playlists,
// reporting the results through local broadcasts.
public class Audio324553_PlaylistManager extends IntentService {

	/**
	 * Read and written by both the worker thread and the main-thread callbacks onDestroy and
	 * onStartCommand; volatile makes each new reference visible across those threads.
	 */
	private volatile Playlist.PlaylistLoader loader; // The playlist currently being loaded or saved.
	private volatile Playlist.PlaylistExpander expander; // The playlist currently being expanded.

	/**
	 * Kept equal to the value persisted by setStatus; broadcastError copies it into EXTRA_STATUS,
	 * so setStatus must run before each broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // The last action performed.
	/**
	 * Set by a cancel intent on the main thread and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance and is shared by the load, expand and save
	 * actions and by the static accessors below.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;

	private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager";


	/**
	 * Returns null when the file is stale, missing or unreadable, or when loading was cancelled;
	 * on cancellation no status is set here, and onHandleIntent detects the cancel itself. The
	 * time is taken before loading, so a slow read does not add to the age.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if ( loader != null ) {
			try {
				long now = System.currentTimeMillis();
				loader.load( this, filename );

				// The loader may have been cancelled, e.g. when the service is ended abruptly.
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					// Check that the playlist is fresh enough to use.
					long ageMillisecs = now - loader.timestamp;
					// A maximum age of zero or less turns the check off, and a negative age
					// (timestamp in the future) counts as stale; e.g. max 86,400,000 ms with a
					// file stamped 90,000,000 ms before now gives STALE and a null result.
					if ( maxAgeMillisecs > 0 && ( ( ageMillisecs < 0 ) || ( ageMillisecs > maxAgeMillisecs ) ) ) {
						setStatus( PlaylistStatus.STALE );
						return playlist;
					}

					playlist = loader.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					// AudioService receives the playlist here, before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded( playlist );
				} else if ( loader.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException e ) {
				// Must come before the IOException handler because FileNotFoundException is a
				// subclass of it.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}


	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING with no write;
	 * otherwise the result is either a PLAYLIST_SAVED broadcast with the filename or an error
	 * broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( ( playlist == null ) || ( filename == null ) || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		} else {
			setStatus( PlaylistStatus.SAVING );
			// Replacing the shared loader lets a cancel intent reach this save, while onDestroy
			// leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null ) {
				return;
			}

			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_SAVED ); // PlaylistManager.broadcast.PLAYLIST_SAVED
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );
				broadcaster.sendBroadcast( broadcastIntent );

			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}


	public Audio324553_PlaylistManager() {
		super( "Audio324553_PlaylistManager" );
	}

	/**
	 * A max age of 0 turns off the freshness check, so any file age is accepted; an intent without
	 * this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD_PLAYLIST, null, context, Audio324553_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, ( long ) 0L );
		return intent;
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus from another component sees
	 * the new value.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		SharedPreferences settings = this.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = null;
		if ( settings != null ) {
			editor = settings.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", newStatus.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( ( settings != null ) && settings.contains( "STATUS" ) ) {
			playlistStatus = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}

		return playlistStatus;
	}


	/**
	 * Null filename or playlist id extras are left out rather than sent as null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_BROADCAST_ERROR ); // PlaylistManager.broadcast.ERROR
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcaster.sendBroadcast( broadcastIntent );
	}

	////////////

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING also counts as loading here, and isSavingOrExpanding counts it as well.
	 */
	static boolean isLoading( ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = readStatus( contextWrapper );
		return ( playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = readStatus( contextWrapper );
		return ( playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING );
	}

	static boolean isExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = readStatus( contextWrapper );
		return ( playlistStatus == PlaylistStatus.EXPANDING );
	}

	public static final String ACTION_LOAD_PLAYLIST = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND_PLAYLIST = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.action.CANCEL";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // Missing or error
	public static final String ACTION_BROADCAST_ERROR = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource-id extras name string-array resources; each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Matches the prefix of the action and broadcast strings, not the EXTRA strings, which lack
	 * the Audio324553 segment.
	 */
	public static String getPrefix() {
		return "com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.";
	}

	///////////////


	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result and error broadcast goes
		// through it.
		broadcaster = LocalBroadcastManager.getInstance( this );
	}


	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled; otherwise a loader still
		// loading or saving is set to CANCELLED, and a pending or running expander is cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isLoading() || loader.isSaving() ) {
					( ( Playlist.PlaylistLoader ) ( loader ) ).state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
		if ( intent != null ) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if ( ACTION_LOAD_PLAYLIST.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Default maximum age: one day.
				final long maxAgeMillisecs = ( long ) intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ( ( 24 * 60 ) * 60 ) * 1000 );
				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// loader.
				if ( ( filename == null ) || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					playlist = loadPlaylist( filename, maxAgeMillisecs );

					// The expander checked here may be left over from an earlier expand intent,
					// since the field persists between intents.
					if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null ) {
						if ( playlist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_LOADED ); // PlaylistManager.broadcast.PLAYLIST_LOADED

							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist already get the loaded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}
					} else {
						// Reached when loading gave no playlist without a cancel; the status is
						// then STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcaster.sendBroadcast( broadcastIntent );
					}
				}
			} else if ( ACTION_EXPAND_PLAYLIST.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );

				// Expands the playlist currently held in memory.
				playlist = currentPlaylist;
				// Expansion needs a current playlist from an earlier load or expansion, or one set
				// through setCurrentPlaylist.
				if ( playlist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				// A missing id stays 0, and Resources.getStringArray throws NotFoundException for
				// id 0, so callers must supply all four ids.
				int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				boolean saveAfterExpanding = false;
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
				// instead of writing.
				if ( !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ) {
					saveAfterExpanding = true;
				}

				// Checked before any resource work, so a cancel that arrives first skips the
				// expansion entirely.
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				} else if ( playlist != null ) {
					Resources resources = this.getResources();
					if ( resources != null ) {
						// The track list is built from parallel string-array resources
						// for filenames, titles, descriptions and track types.
						expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
						if ( expander != null ) {
							String[] filenameArray = resources.getStringArray( filesResId );
							String[] titleArray = resources.getStringArray( titlesResId );
							String[] descriptionArray = resources.getStringArray( descriptionsResId );
							String[] trackTypeArray = resources.getStringArray( trackTypesResId );
							( ( Playlist.PlaylistExpander ) ( expander ) ).key = playlist.folder;
							( ( Playlist.PlaylistExpander ) ( expander ) ).description = playlist.description;
							( ( Playlist.PlaylistExpander ) ( expander ) ).author = playlist.author;
							( ( Playlist.PlaylistExpander ) ( expander ) ).category = playlist.category;
							( ( Playlist.PlaylistExpander ) ( expander ) ).version = playlist.version;
							expandedPlaylist = expander.expand( filenameArray, titleArray, descriptionArray, trackTypeArray ).build();
						}
					}
				}

				// Tested first, so a cancelled expansion is reported as CANCELLED_EXPANDING even
				// if it produced a playlist.
				if ( ( ( expander != null ) && expander.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				} else if ( expandedPlaylist != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					// Receives the expanded playlist, which also becomes currentPlaylist below.
					AudioService.onPlaylistExpanded( expandedPlaylist );

					if ( expandedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_EXPANDED ); // PlaylistManager.broadcast.PLAYLIST_EXPANDED

						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Replacing the current playlist means a later save action writes the
						// expanded version.
						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
						broadcaster.sendBroadcast( broadcastIntent );
					}

					if ( saveAfterExpanding ) {
						// Client wants to save a copy of the expanded playlist to the device.
						savePlaylist( expandedPlaylist, filename );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			} else if ( ACTION_SAVE_PLAYLIST.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever getCurrentPlaylist returns; when nothing has been loaded or
				// expanded, it is null and savePlaylist reports ERROR_SAVING.
				savePlaylist( getCurrentPlaylist(), filename );
			} else if ( ACTION_CANCEL_PLAYLIST.equals( action ) ) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}


	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Handled here on the main thread because onHandleIntent would only see the cancel after
		// the running intent finished.
		if ( ( intent != null ) && ACTION_CANCEL_PLAYLIST.equals( intent.getAction() ) ) {
			// Cancel loading, expanding or saving of the current playlist.
			cancelled = true;

			if ( loader != null ) {
				( ( Playlist.PlaylistLoader ) ( loader ) ).state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if ( expander != null ) {
				expander.cancel();
			}

			stopSelf(); // Cancelling also stops the service.
		}
		// The superclass still queues every intent, including the cancel, which onHandleIntent
		// then ignores.
		return super.onStartCommand( intent, flags, startId );
	}
}
