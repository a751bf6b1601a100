/*
 * Drives an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, plus a per-row context menu for track info, ringtones and sharing.
 * The playlist comes from Audio325121_PlaylistManager, a service started with LOAD, EXPAND and
 * SAVE intents whose local broadcasts PlaylistManagerReceiver handles; when the track resources
 * need no expanding, it is built directly in onCreate. Playback runs in AudioService, bound in
 * onStart and unbound in onStop, and its broadcasts update the seek bar, times and title through
 * AudioServiceReceiver. The playlist field, the bound services and the track info fields are
 * shared by receivers, dialogs and callbacks, while shuffle and repeat modes persist in
 * SharedPreferences. Track info is fetched by a background task while dialog 3 shows progress,
 * then displayed in dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so taps and long presses on rows arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio325121 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both replace the playlist
	 * field with the manager's current playlist, re-apply the stored shuffle and repeat modes and
	 * redraw the list; LOADED also saves the playlist and refreshes the playback controls.
	 * NOT_LOADED falls back to expanding the playlist from the resource arrays, and an ERROR whose
	 * status is ERROR_EXPANDING hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because afterwards isSameAs
				// would compare against the new object. It is true when the service holds no
				// playlist or holds one that isSameAs this screen's, and it decides below whether
				// the service is pointed at the loaded playlist.
				boolean playlistWasPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );

				// remember any current settings for the current playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read through getRepeatMode and getShuffleMode, which prefer the
				// stored preferences, so the user's choice is carried over even though the loaded
				// playlist object arrives with its own values.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get the newly-loaded playlist
				Playlist loadedPlaylist = Audio325121_PlaylistManager.getCurrentPlaylist();

				// A null result leaves the old playlist, the list and the controls untouched.
				if (loadedPlaylist != null)
				{
					// use the newly-loaded playlist
					playlist = loadedPlaylist;

					// restore the current settings for it
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Runs before the list is redrawn so that, when the service already plays an
					// equivalent list, the loaded playlist takes over the service's current index
					// and playback state before its rows are bound.
					syncServicePlaylist(playlist);

					// refresh the track list
					refreshTrackList();
					
					// set the shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// save the loaded playlist
					savePlaylist();

					// Only a service that had no playlist or the same one is moved onto the loaded
					// object; a service playing some other list is left alone.
					if (playlistWasPlaying)
					{
						// set the audio service to use the newly-loaded playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// update the play/pause buttons
					updatePlaybackUi();
				
					// blink the current time while paused
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						// While the service is paused on this playlist, the current-time label is
						// set blinking again, as onServiceConnected does after binding.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else
			if ("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so one is built from the track resource
				// arrays instead. expandPlaylist also shows the refresh spinner, which the
				// EXPANDED broadcast or an ERROR_EXPANDING status hides again.
				expandPlaylist();
			}
			else
			if ("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same check as for PLAYLIST_LOADED, again taken before the playlist field
				// changes.
				boolean playlistWasPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );

				// remember any current settings for the current playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get the newly-expanded playlist
				Playlist loadedPlaylist = Audio325121_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// use the newly-expanded playlist
					playlist = loadedPlaylist;

					// restore the current settings for it
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					// refresh the track list
					refreshTrackList();
					
					// set the shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistWasPlaying)
					{
						// set the audio service to use the newly-expanded playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not a playlist came back, so the spinner started by
				// expandPlaylist is cleared on every EXPANDED broadcast.
				hideRefreshProgress();
			}
			else
			if ("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else
			if ("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra carries a PlaylistStatus constant's name;
				// PlaylistStatus.valueOf throws IllegalArgumentException for a string that names
				// no constant. Only ERROR_EXPANDING changes the UI, by hiding the refresh spinner,
				// while load and save errors are matched and leave everything as it is.
				String statusString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
					}
				}
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////
	// SetRingtoneReceiver subclass
	///////////////////////////////////////////////////////////////
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	
	///////////////////////////////////////////////////////////////
	// AudioServiceReceiver subclass
	///////////////////////////////////////////////////////////////
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		/**
		 * Updates the controls from AudioService broadcasts. STATE_CHANGED switches buttons, seek
		 * bar, time and blinking for the new playback state and redraws the rows. POSITION_CHANGED
		 * moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecyclerView.Adapter adapter;
			
			String action = intent.getAction();
			
			// Every broadcast is dropped while the service is unbound, there is no playlist, or
			// the service's playlist is not the same as this screen's, so playback of another list
			// never moves these controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			
			// The STATE extra has to name a PlaybackState constant: Enum.valueOf throws
			// NullPointerException when the extra is missing and IllegalArgumentException when it
			// names no constant. The PLAYER_TYPE extra defaults to 0 when absent.
			if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
			{
				// get the new audio state
				String stateString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				int playerType = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

				// take action based on the state
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing shows the service's now-playing text and the pause button, stops
					// any blink, and puts the bar and current time back to zero for the track
					// being prepared.
					case Preparing:
						// show the currently-playing track
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						// zero the progress bar
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						
						// show the "0:00" current time
						setCurrentTimeText("0:00");
						break;
					
					case Playing:
						// updatePlaybackUi resets the bar's maximum to the new duration and, since
						// the service is playing, starts the one-second progress updater.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts the current time flashing through
					// blinkTimer.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					// onStop sets progressBar to null, so a Stopped broadcast arriving after a
					// restart looks the seek bar up again before zeroing it.
					case Stopped:
						// zero the progress bar
						if (progressBar == null)
						{
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						
						// show the "0:00" current time
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// clear the track title
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						{
							// The title is blanked only when it isn't already the no_track
							// placeholder, which is left showing.
							setTrackTitle("");
						}
						break;
					
					default:
				}

				// trackList is used without a null check, so onCreate must have found the recycler
				// before any broadcast arrives; the redraw lets the rows show the new playback
				// state.
				adapter = trackList.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// set the seekbar position and the current time text
					int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
					
					// A missing SEEK_POSITION extra reads as 0 and moves the bar back to the
					// start.
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else
			if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");

				// A missing or empty text becomes the no_track placeholder. A real text that
				// arrives while the service is stopped becomes an empty string if the title
				// currently shows anything other than no_track; if it shows no_track, the new text
				// is used.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				
				setTrackTitle(nowPlayingText);
			}
			else
			if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
			{
				// A null ERROR_MESSAGE extra leaves the title as it is; otherwise the error text
				// takes the title's place until the next title change.
				String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	
	///////////////////////////////////////////////////////////////
	// CacheSyncTask subclass
	///////////////////////////////////////////////////////////////
	final class CacheSyncTask
	extends AsyncTask
	{
		/**
		 * doInBackground dereferences owner at once, so it has to be assigned before execute() is
		 * called.
		 */
		Audio325121 owner;
		 
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Boolean result;
			
			result = new Boolean(false);
			
			if (owner.playlist != null && owner.cacheService != null)
			{
				// A cached file counts as usable only when NetworkUtils.isCacheAllowed() returns
				// true and the file exists. With caching disallowed, pinned tracks lose their flag
				// and downloaded ones drop back to NONE below.
				boolean wifiOnly = NetworkUtils.isCacheAllowed();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				
				if (owner.audioService != null)
				{
					boolean isCurrentList = owner.playlist.isSameAs( owner.audioService.getPlaylist() );
					// For a different list the empty item becomes currentItem, and the
					// current-track checks below also require isCurrentList, so that pairing stays
					// false.
					AudioItem currentItem = isCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackNum;
					int limit = owner.playlist.size();
					
					result = new Boolean(false);
					
					// isCancelled() is checked before each track so the cancel(true) from onStop
					// ends the walk early.
					for (trackNum = 0; trackNum < limit && !isCancelled(); trackNum++)
					{
						AudioItem item = owner.playlist.getItem(trackNum);
						
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							
							// if url is cached...
							if (owner.cacheService.isItemReady(url))
							{
								// get the item object from the cache service
								CacheItem cacheItem = owner.cacheService.getItem(url);
								
								// if a track is pinned, clear its flag if its file can't be used
								if (cacheItem.cached)
								{
									// Example: a pinned entry whose file was deleted fails
									// trackOk, so its flag is cleared and result becomes true.
									boolean trackOk = wifiOnly && owner.cacheFileExists(cacheItem.fileName);
									
									if (!trackOk)
									{
										owner.cacheService.setItemFlag(url, false);
										result = new Boolean(true);
									}
								}
								else
								// if a track that isn't pinned is downloaded, check that the file exists
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned DOWNLOADED entry is pinned when its file is
									// usable and reset to NONE when it is not; either way result
									// becomes true.
									boolean trackOk = wifiOnly && owner.cacheFileExists(cacheItem.fileName);
									
									if (trackOk)
									{
										owner.cacheService.setItemFlag(url, true);
									}
									else
									{
										// if cached file couldn't be found, reset the cached state to none
										owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									
									result = new Boolean(true);
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// if auto-download is on and a track is queued for download, start downloading it
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// ignore any live audio streams since we can't download them
									if (item.isDownloadable() && !item.source.isLive())
									{
										owner.cacheService.downloadFile(item.uri);
									}
								}
								else
								// if a track is playing or streaming, but isn't the current track, mark it stopped
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Example: track 3 still marked PLAYING while the service
									// plays track 5 of this list is set to STOPPED. When the
									// service holds another list, each PLAYING or STREAMING entry
									// here is stopped.
									if ( !isCurrentList || !isCurrentTrack )
									{
										owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										result = new Boolean(true);
									}
								}
							}
	
							// This sits outside the isItemReady check, so the current track's
							// state is set to STREAMING, PLAYING or PAUSED even without a ready
							// cache entry; a player that is neither playing nor paused leaves it
							// unchanged.
							if (isCurrentList && isCurrentTrack)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
										result = new Boolean(true);
									}
									else
									{
										owner.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
										result = new Boolean(true);
									}
								}
								else
								if (owner.audioService.isPaused())
								{
									owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									result = new Boolean(true);
								}
							}
						}
					}
				}
				else
				{
					int trackNum;
					int limit = owner.playlist.size();
					
					result = new Boolean(false);
					
					for (trackNum = 0; trackNum < limit && !isCancelled(); trackNum++)
					{
						AudioItem item = owner.playlist.getItem(trackNum);
						
						if (item != null)
						{
							String url = item.uri;
							
							// if url is cached...
							if (owner.cacheService.isItemReady(url))
							{
								boolean trackOk;
								
								// get the item object from the cache service
								CacheItem cacheItem = owner.cacheService.getItem(url);
								
								// if a track is pinned, clear its flag if its file can't be used
								if (cacheItem.cached)
								{
									trackOk = wifiOnly && owner.cacheFileExists(cacheItem.fileName);
									
									if (!trackOk)
									{
										owner.cacheService.setItemFlag(url, false);
										result = new Boolean(true);
									}

									// Skips the DOWNLOADED check for pinned entries, giving the
									// same either-or as the else-if in the bound branch.
									continue;
								}
					
								// if a track that isn't pinned is downloaded, check that the file exists
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									trackOk = wifiOnly && owner.cacheFileExists(cacheItem.fileName);
									
									if (trackOk)
									{
										owner.cacheService.setItemFlag(url, true);
									}
									else
									{
										// if cached file couldn't be found, reset the cached state to none
										owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									
									result = new Boolean(true);
								}
							}
						}
					}
				}
			}
			
			return result;
		}
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is unboxed before the cancel check; a cancelled task leaves the list as
			// it was drawn.
			Boolean modified = ((Boolean)result).booleanValue();
			
			if (isCancelled())
			{
				return;
			}
			
			if (modified)
			{
				// refresh the track list
				if (owner.trackList != null)
				{
					RecyclerView.Adapter adapter = owner.trackList.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////
	// AudioCacheServiceReceiver subclass
	///////////////////////////////////////////////////////////////
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private static boolean enabled = true;

	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * -1 marks the accent colour as not yet resolved, and onCreate then reads it from AppInfo. It
	 * is also passed to AppInfo.getAppName when building share text.
	 */
	int accentColor = -1;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onCreate loads through the manager, whether onRestart reloads and whether onStop saves, and
	 * is kept across recreation as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	private boolean resumeAutoPlay;
	/**
	 * Whether the track info dialog should fill its views. It is set before showDialog(2), cleared
	 * by the dialog's OK button or by cancelling, and kept across recreation as ShowingTrackInfo.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown by the track info dialog, filled by storeTrackInfo or the info callbacks and
	 * read by showTrackInfo(). A null or empty field hides its section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The track whose info is being fetched while dialog 3 is up. It is saved as GettingTrackInfo,
	 * and when it is restored onCreate passes a max age of 0 to the playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; onCreateOptionsMenu removes it when this is
	 * false.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean configRetained;
	/**
	 * Pending ringtone type (1 ringtone, 2 notification, 3 alarm, as in the context menu groups)
	 * and its row. They are kept across a permission request or the write settings screen, and -1
	 * in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * True from a bindService call until onStop. Together with serviceBound it keeps onStart from
	 * binding twice, and it lets onStop unbind a connection that has not reported yet.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareOnActionBar = true;
	private boolean shareEnabled = true;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing; several checks
	 * compare it with the no_track string.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity, so it posts to the thread that constructed it;
	 * showTrackInfo and onPrepareDialog post dialog work through it.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row to play once both a playlist and the service are ready, read from the AutoPlayTrack
	 * extra on a fresh start. -1 means none, and refreshTrackList or onServiceConnected resets it
	 * after use.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean serviceBound = false;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved on recreation and restored by showTrackInfo();
	 * fresh info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Declared volatile, so a write on one thread is seen by later reads on another. It is
	 * compared with a live item's uri in isDifferentHtml and saved across recreation as
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	private Playlist playlist;
	
	private CacheSession infoHolder;
	
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private static String getEventName()
	{
		// Returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio325121_activity_title));
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio"); 
	}
	
	
	// store the track info shown by the track info dialog
	private void storeTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		
		// The null and identity test against TrackMetadata.empty() chooses the stream view over
		// the plain one, which keeps only the item's title. With metadata, a non-empty stream
		// title follows the item title after a blank line, so "Radio" and "Song" give "Radio", an
		// empty line, then "Song". The shoutcast text lists online status, current and unique
		// listeners, peak and maximum listeners and bitrate, one per line.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String newLine = System.getProperty("line.separator");
			
			trackTitle = metadata.getStreamTitle().length() > 0 ? item.title + newLine + newLine + metadata.getStreamTitle() : item.title;
			
			shoutcast =
				getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
				getString(
					R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners),
					Integer.valueOf(metadata.uniqueListeners)
				) + newLine +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine +
				getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine +
				getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))
			;
		}
		else
		{
			trackTitle = item.title;
			shoutcast = "";
		}
		
		// Artist, album and year are cleared in both branches, so the dialog shows only the title,
		// the stream details and the item's description.
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	
	
	/**
	 * Clears the pending fields at once, so cancelling dialog 3 from here on finds no task to
	 * cancel. It then posts the dialog work to uiHandler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info)
	{
		// invalidate ASAP
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Order matters here. Dialog 3 is removed first, then the texts, a zero
						// scroll offset and showingTrackInfo are stored before showDialog(2),
						// because onPrepareDialog fills the views only while showingTrackInfo is
						// true.
						removeDialog(3);
						storeTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isDifferentHtml(item.uri);
					}
				}
			);
		}
	}
	
	
	/**
	 * Builds share text from the title, then the non-empty album, artist and year in parentheses,
	 * then the uri for remote items, all inside the listening_to string. Example: title "Song", no
	 * album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title only the uri is
	 * used, and a null item gives listening_to around an empty string.
	 */
	private String describeTrack(AudioItem item)
	{
		String yearString;
		String albumString;
		String artistString;
		String titleString;
		String trackDescription;
		
		trackDescription = "";
		
		if (item != null)
		{
			titleString = item.title;
			
			if (titleString != null && titleString.length() > 0)
			{
				albumString = item.album;
				artistString = item.artist;
				yearString = item.year;
			
				boolean hasAlbum = (albumString != null && albumString.length() > 0);
				boolean hasArtist = (artistString != null && artistString.length() > 0);
				boolean hasYear = (yearString != null && yearString.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear)
				{
					titleString += " (";
					
					if (hasAlbum)
					{
						titleString += albumString;
						if (hasArtist) titleString += ", " + artistString;
						if (hasYear) titleString += ", " + yearString;
					}
					else
					if (hasArtist)
					{
						titleString += artistString;
						if (hasYear) titleString += ", " + yearString;
					}
					else
					if (hasYear)
						titleString += yearString;
					
					titleString +=  ")";
				}
				
				if (item.isRemote())
				{
					if (titleString.length() > 0)
						titleString += " ";
					
					titleString += item.uri;
				}

				trackDescription = titleString;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					trackDescription = item.uri;
				}
			}
		}
		
		return (getString(R.string.listening_to, trackDescription));
	}
	
	
	/**
	 * True only for a non-null string that differs from lastBadHtml. onPrepareDialog uses a false
	 * result for a live item's uri to skip the metadata download and show empty metadata.
	 */
	private boolean isDifferentHtml(String html)
	{
		boolean different;
		
		different = (html != null);
		
		if (different)
		{
			different = !html.equals(lastBadHtml);
		}
		
		return (different);
	}
	
	
	/**
	 * Asks the playlist manager service to load Audio325121_playlist.json and passes it the
	 * maximum age. The manager's LOADED and NOT_LOADED broadcasts are handled by
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent loadIntent;

		loadIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.action.LOAD", null, this, Audio325121_PlaylistManager.class);

		loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325121_playlist.json");
		loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(loadIntent);
	}
	
	
	/**
	 * Hands the manager a fresh playlist built from key, modes and class name before starting the
	 * service. The intent passes the four track resource arrays and asks for a save after
	 * expanding. The spinner shown here is hidden by the EXPANDED broadcast, an ERROR_EXPANDING
	 * status, or onStop.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent;
		Playlist.PlaylistExpander expander;
		
		expandIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio325121_PlaylistManager.class);

		expander = new Playlist.PlaylistExpander(this);
		
		expander.key = "Audio325121/playlist_771580_688754_325121";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio325121_PlaylistManager.setCurrentPlaylist( expander.build() );

		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325121_track_files);
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325121_track_titles);
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325121_track_descriptions);
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325121_track_types);
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325121_playlist.json");
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshProgress();
	}
	
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, the package name plus
	 * ".AudioActivity". The scroll position and player state go to getPreferences, which is
	 * private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences(getClass().getPackage().getName() + ".AudioActivity", Context.MODE_PRIVATE));
	}
	
	
	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
	 * stores the mode under PLAYLIST_MODE and shows the toast if one is given. The service's
	 * playlist is shuffled only when its order differs from this playlist's, so a service holding
	 * the same list keeps the order just produced here instead of getting a second shuffle.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastmsg)
	{
		if (playlist != null)
		{
			// set the current shuffle mode for our playlist
			playlist.shuffleMode = shuffleMode;
			
			// if the current shuffle mode is shuffle...
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// shuffle our playlist
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		servicePlaylist = null;
		
		if (audioService != null)
		{
			// reflect the new mode in any playlist that's currently loaded
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		
		if (toastmsg != null && toastmsg.length() > 0)
		{
			showToast(toastmsg);
		}
	}

	
	/**
	 * The stored name wins, with PLAYLIST_MODE defaulting to SEQUENTIAL, and valueOf throws
	 * IllegalArgumentException if the stored text names no constant. Since valueOf does not return
	 * null, the playlist and service fallbacks below run only when getPrefs() returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) );
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	
	/**
	 * The service is updated first, then this playlist, the icon and the REPEAT_MODE preference
	 * that getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastmsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastmsg != null && toastmsg.length() > 0)
		{
			showToast(toastmsg);
		}
	}

	
	/**
	 * Same lookup as getShuffleMode: REPEAT_MODE from preferences, OFF by default, and the
	 * playlist and service fallbacks are reached only when getPrefs() returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) );
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return (mode);
	}
	
	
	/**
	 * False while the service is unbound or there is no playlist; many control updates and the
	 * whole AudioServiceReceiver depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	
	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone menu entry and makes setRingtone refuse the ringtone type.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone;
		TelephonyManager tm;
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		hasPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return (hasPhone);
	}

	
	/**
	 * refreshItem is null until onCreateOptionsMenu has run, so the flag defers the spinner until
	 * then.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	
	/**
	 * Clears the deferred request too, so a spinner hidden before the menu exists doesn't appear
	 * later.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	
	/**
	 * Creates the PlaylistAdapter on the first call and afterwards swaps the playlist into it,
	 * then scrolls to the listIndex saved by savePlaybackState. Auto-play is handled once a
	 * playlist and the service are both present. An autoPlayTrack row plays when the service is
	 * stopped, or paused on a different list, and the request is reset to -1 either way. Example:
	 * autoPlayTrack 2 while the service is paused on this same list plays nothing and clears the
	 * request.
	 */
	private void refreshTrackList()
	{
		RecyclerView.Adapter adapter;
		
		if (trackList == null)
		{
			return;
		}
		
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio325121
				)
			);
		}
		else
		{
			adapter = trackList.getAdapter();
			
			if (adapter != null)
			{
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) listLayoutManager.scrollToPosition(pos);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSameAsPlaying = playlist.isSameAs( audioService.getPlaylist() );

				if (audioService.isStopped() || ( audioService.isPaused() && !isSameAsPlaying ))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!resumeAutoPlay)
				{
					// Without a resume request there is nothing more to do, and resumeAutoPlay is
					// already false here.
					return;
				}

				boolean isSameAsPlaying = playlist.isSameAs( audioService.getPlaylist() );
			
				if (audioService.isStopped() || ( audioService.isPaused() && !isSameAsPlaying ))
				{
					playTrack(0);
				}
			}

			resumeAutoPlay = false;
		}
	}
	
	
	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current index;
	 * nothing is saved while listLayoutManager is null.
	 */
	private void savePlaybackState()
	{
		if (listLayoutManager != null)
		{
			int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the top row is stored instead.
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				
				if (edit != null)
				{
					edit.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playbackState.name());
						// playerState and currentTrack go into the same per-activity preferences
						// as listIndex.
						edit.putInt("currentTrack", playlist.getCurrentIndex());					
					}

					edit.commit();
				}
			}
		}
	}

	
	/**
	 * Refreshes the seek bar and current time, then reposts itself on progressBar every 1000 ms
	 * while the service reports playing. The chain ends on the first run that finds the service
	 * not playing, or either field null.
	 */
	private Runnable progressUpdater =
		new Runnable()
		{
			@Override
			public void run()
			{
				int position;
				
				if (audioService != null)
				{
					if (progressBar != null)
					{
						position = audioService.getPosition();
						
						// A position of -1 is passed to setProgress unchanged while the label
						// shows 0:00.
						if (position != -1)
						{
							progressBar.setProgress(position);
							setCurrentTimeText(
								TimeFormatter.format(position)
							);
						}
						else
						{
							progressBar.setProgress(position);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							progressBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		}
	;
	
	
	/**
	 * statusText is updated before the view lookup, so comparisons against no_track see the newest
	 * text even when no title view is found. titleView is looked up lazily and reset to null in
	 * playTrack and onStop.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	
	/**
	 * Also caches currentTimeView, which stopBlinking and the blink runnable rely on; before the
	 * first call here those two do nothing.
	 */
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	
	
	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}
	
	
	/**
	 * Makes the label visible after stopping so it isn't left hidden in the off half of a blink.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Each tick shows or hides the current time label and flips blinkVisible; the tick timing
	 * belongs to BlinkTimer.
	 */
	private BlinkTimer blinkTimer =
		new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
		)
	;
	
	
	/**
	 * Marks the row current. When the adapter has an item at that index and the service is bound,
	 * it gives the service this playlist with auto-play off and starts its play action with
	 * TRACK_INDEX. trackList must already exist. A service not yet bound is bound here, and a
	 * bound one gets an immediate controls refresh.
	 */
	private void playTrack(int index)
	{
		Intent playIntent;
		RecyclerView.Adapter adapter;
		
		if (playlist != null)
		{
			// The index is recorded even when nothing ends up playing, so the row stays marked as
			// current.
			playlist.setCurrentIndex(index);
		}

		adapter = trackList.getAdapter();
		
		AudioItem item;
		item = null;
		
		if (adapter != null)
		{
			item = (AudioItem)((PlaylistAdapter)adapter).getItem(index);
		}
		
		if (item != null)
		{
			// set the playlist into the service and set the start index
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				// start the audio service playing
				playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
				startService(playIntent);
	
				// reset the cached title view
				titleView = null;
				
				// if the audio service isn't bound...
				if (!serviceBound)
				{
					// bind to the audio service so that we can call methods on it
					serviceBinding = true;
					// Binding with the play intent lets onServiceConnected finish setting up the
					// controls once the connection arrives.
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// the service is already bound, so just update the playback UI
					updatePlaybackUi();
				}
			}
		}
	}
	
	
	/**
	 * The type doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and
	 * 3 back to ringtone, notification and alarm. Type and row are stored first because the
	 * request and the rationale dialog finish later. Both are reset to -1 on decline, on cancel,
	 * or after a direct set.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		permissionRequestCode = type;
		pendingTrackIndex = index;
		
		// if required permission hasn't been granted...
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// if the user has previously denied the permission...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// ...show a message with a button to try again
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// try requesting the permission again
									ActivityCompat.requestPermissions(
										Audio325121.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode
									);
									break;
								
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// The negative button, or any other button value, drops the
									// pending request.
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
							}
						
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// necessary permission hasn't yet been requested, so ask for it
				ActivityCompat.requestPermissions(
					this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type
				);
			}
		}
		else
		{
			// we've got the necessary permission, so go ahead and create the ringtone
			switch (type)
			{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
			}
			
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	
	/**
	 * Shows a rationale dialog whose OK opens the system screen that lets this package write
	 * settings, with request code 50. onActivityResult then checks canWriteSettings and resumes
	 * with the stored type and row.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		permissionRequestCode = type;
		pendingTrackIndex = index;
		
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// open the system screen for granting the write settings permission
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
							startActivityForResult(intent, 50);
							break;
						}
						
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	
	/**
	 * Before Android M (API 23) writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (Settings.System.canWrite(this));
		}
		
		return (true);
	}

	
	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
		dialogBuilder.setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}
	
	
	/**
	 * Maps a RingtoneManager type to its display string. Callers here pass TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return ( getString(typeId) );
	}
	
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid row with an item, a non-live
	 * item, and a phone service for the ringtone type. It shows a long toast and stops at the
	 * first failure. The work itself is handed to SetRingtoneService with the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		// make sure sd card is mounted
		String sdState = Environment.getExternalStorageState();
		AudioItem selectedItem;
		
		if ( !Environment.MEDIA_MOUNTED.equals(sdState) )
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG
			).show();
			
			return;
		}
		
		if (playlist != null)
		{
			selectedItem = null;
			
			// get the selected item
			if ( playlist.isValidIndex(trackIndex) )
			{
				selectedItem = playlist.getItem(trackIndex);
			}
			
			if (selectedItem == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (selectedItem.source.isLive())
			{
				Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG
				).show();
				
				return;
			}
			
			// Type 1 (ringtone) is refused when hasPhoneService() is false.
			if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			
			// make intent for service, stuff selected item into it, and start the service
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", selectedItem);
			intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Reuses one Toast, created on first use, and changes its text, so repeated mode toggles
	 * update a single toast; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	
	/**
	 * Shuffle on only tints the current drawable with activeColor. Shuffle off also resets the
	 * drawable to ic_shuffle_black_24dp and tints it with inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (imageView != null)
		{
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				imageView.setColorFilter(
					activeColor,
		            PorterDuff.Mode.SRC_IN
				);
			}
			else
			{
				imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
				imageView.setColorFilter(
					inactiveColor,
		            PorterDuff.Mode.SRC_IN
				);
			}
		}
	}
	
	
	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
	 * tinted activeColor; OFF and anything else show the plain drawable tinted inactiveColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		int drawableId;
		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					drawableId = R.drawable.ic_repeat_one_black_24dp;
					imageView.setImageDrawable( getResources().getDrawable(drawableId) );
					imageView.setColorFilter(
						activeColor,
		                PorterDuff.Mode.SRC_IN
					);
					break;
					
				case ALL_TRACKS:
					drawableId = R.drawable.ic_repeat_black_24dp;
					imageView.setImageDrawable( getResources().getDrawable(drawableId) );
					imageView.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
					imageView.setColorFilter(
						activeColor,
		                PorterDuff.Mode.SRC_IN
					);
					break;
					
				case OFF:
				default:
					drawableId = R.drawable.ic_repeat_black_24dp;
					imageView.setImageDrawable( getResources().getDrawable(drawableId) );
					imageView.setColorFilter(
						inactiveColor,
		                PorterDuff.Mode.SRC_IN
					);
			}
		}
	}
	
	
	/**
	 * A toolbarColor of -1 means the active colour is taken from the toolbar theme's text colour;
	 * if that theme attribute can't be resolved, activeColor keeps its previous value.
	 * inactiveColor is the theme's secondary colour for activeColor, or activeColor itself without
	 * a theme. Play, pause, previous, next and the time and title texts get the active colour. The
	 * shuffle and repeat indicators get the inactive one until updateShuffleIcon and
	 * updateRepeatIcon retint them.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		int theme;
		int style;
		ImageView imageView;
		TextView textView;
		
		if (toolbarColor == -1)
		{
     		theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
     		
     		if (theme != 0)
     		{
			   style = ThemeUtils.resolveTheme(this, theme);
			   toolbarColor = ThemeUtils.getTextColor(style);
			   activeColor = toolbarColor;
     		}
		}
		else
		{
			activeColor = toolbarColor;
		}
		
		inactiveColor = activeColor;

		theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
		   style = ThemeUtils.resolveTheme(this, theme);
		   inactiveColor = ThemeUtils.getSecondaryColor(style, activeColor);
		}
		
		imageView = (ImageView)findViewById(R.id.play);
		
		if (imageView != null)
		{
			imageView.setColorFilter(
				activeColor,
	            PorterDuff.Mode.SRC_IN
			);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		
		if (imageView != null)
		{
			imageView.setColorFilter(
				activeColor,
	            PorterDuff.Mode.SRC_IN
			);
		}
		
		textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		
		if (imageView != null)
		{
			imageView.setColorFilter(
				activeColor,
	            PorterDuff.Mode.SRC_IN
			);
		}

		imageView = (ImageView)findViewById(R.id.next);
		
		if (imageView != null)
		{
			imageView.setColorFilter(
				activeColor,
	            PorterDuff.Mode.SRC_IN
			);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (imageView != null)
		{
			imageView.setColorFilter(
				inactiveColor,
	            PorterDuff.Mode.SRC_IN
			);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imageView != null)
		{
			imageView.setColorFilter(
				inactiveColor,
	            PorterDuff.Mode.SRC_IN
			);
		}
		
		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}
	
	
	/**
	 * The pause button shows and play hides only when usePlayerState is true and the service holds
	 * this screen's playlist; false shows the play button whatever the service does. Both buttons
	 * are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean usePlayerState)
	{
		boolean isPlaying;
		
		isPlaying = usePlayerState && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Looks the seek bar up again on each call, since onStop clears it. When the service holds
	 * this screen's playlist, the bar is enabled, and with a track loaded it takes the duration as
	 * maximum and the current position. The times are then shown, and the progress updater starts
	 * while playing. Otherwise the controls reset to 0:00 and the no_track title, and the rows
	 * redraw to drop any highlight.
	 */
	private void updatePlaybackUi()
	{
		int currentTime;
		String currentText;
		int duration;
		
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (progressBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				progressBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					progressBar.setMax(audioService.getDuration());
					
					// The title is taken from the service only while none is set or it reads
					// no_track, so other text given to setTrackTitle stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					currentTime = audioService.getPosition();
					
					if (currentTime != -1)
					{
						progressBar.setProgress(currentTime);
						currentText = TimeFormatter.format(currentTime);
					}
					else
					{
						progressBar.setProgress(0);
						currentText = "0:00";
					}
					
					setCurrentTimeText(currentText);

					currentText = "0:00";

					duration = audioService.getDuration();
					// A duration of -1 leaves the total time at 0:00.
					if (duration != -1)
					{
						currentText = TimeFormatter.format(duration);
					}

					setTotalTimeText(currentText);
					
					// if the player is currently playing, start the progress timer
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}

				// set the seek listener
				progressBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) { }

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) { }

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// fromUser screens out the setProgress calls made by the updater and
							// the receiver, so only drags seek. The time label follows a drag even
							// when the service holds another playlist.
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}
										
									setCurrentTimeText(
										TimeFormatter.format(progress)
									);
								}
							}
						}
					}
			 	);
				
				// Together with updatePlayPauseButtons' own check, the pause button shows only
				// while the service is playing and holds this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				// make sure any highlighted row disappears by notifying adapter
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged(); 
			}
		}
	}
	
	
	/**
	 * On connect, it takes the service from the binder, refreshes the controls and restarts
	 * blinking if paused on this playlist. It then reconciles playlists: an empty service gets
	 * this playlist, and a service holding an equivalent one lends that object back so both share
	 * it. A service holding another list is left alone. Pending auto-play runs last, and the
	 * shuffle and repeat icons are redrawn.
	 */
	private ServiceConnection playerConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				Playlist servicePlaylist;

				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;

				updatePlaybackUi();
				
				if (audioService != null && isPlayingCurrentPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
				
				if (playlist != null && audioService != null)
				{
					servicePlaylist = audioService.getPlaylist();
					
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// set the current playlist into the audio service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						// use the service's playlist if it's the same as ours
						if (playlist.isSameAs(servicePlaylist))
						{
							// Adopting the service's object keeps the adapter, the service and
							// later mode changes working on one playlist instance.
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
							if (adapter != null) adapter.setPlaylist(servicePlaylist);
						}
					}
					
					// Auto-play runs after the playlists are reconciled, so playTrack hands the
					// service whichever playlist this screen ends up holding.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						resumeAutoPlay = false;
					}
					else if (resumeAutoPlay)
					{
						playTrack(0);
						resumeAutoPlay = false;
					}
				}

				updateShuffleIcon( getShuffleMode() );
				updateRepeatIcon( getRepeatMode() );
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the bound flag drops here; audioService keeps its last value until
				// onDestroy or the next connection.
				serviceBound = false;
			}
		}
	;

	
	/**
	 * On connect, it stores the cache service, has it switch to audio_cache.dat and then load
	 * Audio325121_cache.dat. Disconnecting clears the bound flag and infoHolder.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				
				cacheBound = true;
				cacheService.switchFile("audio_cache.dat");
				cacheService.loadCache("Audio325121_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				infoHolder = null;
			}
		}
	;
	
	
	// match the current index of a loaded playlist to the service's playlist and hand it to the service
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		AudioItem currentItem;
		
		// With no service playlist, the loaded one is simply handed over. If
		// servicePlaylist.matches(playlist), only the playback state is copied. If the service
		// list is not isSameAs the loaded one, the method returns without touching the service.
		// Otherwise the loaded list's current index follows the service's current track: the
		// service index if the same item sits there, else indexOf the item, then indexOfUri.
		// Example: service at index 4, loaded item 4 differs, current item found at 6, so the
		// loaded index becomes 6.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
								
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}
					
					// try to set the current index in the playlist to match the current index in the service
					int newIndex = servicePlaylist.getCurrentIndex();

					// check that the new index has the same track as the currently-playing one
					if (newIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							newIndex = loadedPlaylist.indexOf(currentItem);

							// if not found, try indexOfUrl
							if (newIndex == -1)
							{
								newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}

					// if found, set the current index of the new playlist to match the index of the one in the service
					if (loadedPlaylist.isValidIndex(newIndex))
					{
						loadedPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Copied whenever the service holds a playlist and the method did not return
				// early, so savePlaybackState later records the service's actual state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// set the new playlist (and its player state) into the service
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	
	/**
	 * False without a cache service or with a null or empty name; otherwise the file is checked on
	 * disk at the path the cache service gives for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return (cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists());
	}
	
	
	/**
	 * Static wrappers for showTrackInfo and for resetting the pending and scroll fields; the reset
	 * helpers return the value they just stored, 0 or null.
	 */
	static void showTrackInfo(Audio325121 audio, AudioItem item, TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	static int resetTrackInfoScrollY(Audio325121 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio325121 audio)
	{
		audio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearPendingTask(Audio325121 audio)
	{
		audio.pendingTask = null;
		return null;
	}
	
	
	/**
	 * Negative rows, such as RecyclerView.NO_POSITION (-1), are ignored; otherwise a tap plays
	 * that row.
	 */
	@Override
	public void onItemClick(int rowIndex)
	{
		if (rowIndex < 0)
		{
			return;
		}
		
		playTrack(rowIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	
	/**
	 * The group id names the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
	 * share) and the item id carries the row index, both read back by onContextItemSelected. Track
	 * info needs a non-null item, and the ringtone entry also needs a phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int rowIndex)
	{
		AudioItem item;
		
		if ( playlist != null && playlist.isValidIndex(rowIndex) )
		{
			item = playlist.getItem(rowIndex);
			
	        if (item != null)
	        {
	        	contextMenu.setHeaderTitle( item.title );
	        	contextMenu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
			}
	        else
	        {
	        	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

	        if (ringtoneEnabled && hasPhoneService())
			    contextMenu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);

	        if (notificationEnabled)
			    contextMenu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
	        
	        if (alarmEnabled)
			    contextMenu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
	        
	        if (shareEnabled)
			    contextMenu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
		}
	}

	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}
	
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
	
	@Override
	protected boolean isParentReachable()
	{
		return ( activityHelper.isReachable(this, "material") );
	}
	
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	
	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Sets up the controls and the list, restores saved state, then obtains a playlist. If the
	 * manager isn't already loading, an expandable playlist is loaded from the saved file and any
	 * other one is built directly from the resource arrays. While the manager is busy, only the
	 * flags are set and the spinner is shown if it is expanding, leaving the result to
	 * PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    Display display;
	    Intent intent;
		ViewStub stub;
		boolean restorePlaylist;
		
		super.onCreate(savedInstanceState);
		
		// create the broadcast receiver manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Audio325121_activity_title);

        // inflate our music controls
  		stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated layout's own root id in place instead of giving it a
			// new one.
			stub.setInflatedId(View.NO_ID);
			
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

        // get references to the control views
        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);
        
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);
        
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);
        
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);
		
		// trackList is dereferenced without null checks in several methods, so audio_main must
		// provide the recycler view.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		restorePlaylist = true;
		
		// if we've got a non-null bundle...
		if (savedInstanceState != null)
		{
			// restore track info UI state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem forces a max age of 0 on the playlist load below.
			restorePlaylist = (pendingItem != null) ? false : restorePlaylist;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The controls stub was inflated above, so the saved title text can be put back into
			// its view now.
			if (statusText != null) setTrackTitle(statusText);
			
			// get saved indeterminate progress state and saved refresh indicator state
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();

		// The AutoPlayTrack extra is honoured only on a fresh start, not after recreation.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumeAutoPlay = false;

		// While the manager is busy, this instance waits for its broadcasts instead of starting
		// another request.
		if (!Audio325121_PlaylistManager.isLoading(this))
		{
   		   // Decides from the track types and files arrays whether the playlist has to go through
   		   // the manager.
   		   playlistExpandable = Playlist.isExpandable(this, R.array.Audio325121_track_types, R.array.Audio325121_track_files);

	       if (playlistExpandable)
	       {
	           needRefreshAction = true;
			   // The max age is 86400000 ms, one day, for a normal start and 0 when track info is
			   // showing or was being fetched.
			   startPlaylistLoad(!showingTrackInfo ? (restorePlaylist ? 86400000L : 0L) : 0L);
	       }
	       else
	       {
	           Playlist.PlaylistExpander playlistExpander;
			
	           playlistExpander = new Playlist.PlaylistExpander(this);
	           playlistExpander.key = "Audio325121/playlist_771580_688754_325121";
			   playlistExpander = playlistExpander.withResources(
			       this, 
			       R.array.Audio325121_track_files,
			       R.array.Audio325121_track_titles,
			       R.array.Audio325121_track_descriptions,
			       R.array.Audio325121_track_types			
			   );							
			   playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
			   playlistExpander.shuffleMode = getShuffleMode();
			   playlistExpander.repeatMode = getRepeatMode();
			   playlistExpander.id = getClass().getName();
			   // Built directly from the four resource arrays, without involving the manager.
			   playlist = playlistExpander.build();

	           refreshTrackList();
	       }
		}
		else
		{
			if (savedInstanceState == null)
			{
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio325121_track_types, R.array.Audio325121_track_files);
			
			    needRefreshAction = playlistExpandable;
			}

			if (Audio325121_PlaylistManager.isExpanding(this))
			{
			    showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
		// applies them again with the swatch's colorPrimary.
		applyThemeColors(-1);
	}
	
	
	/**
	 * Play gives the service this playlist and starts it at the current index, or 0 with no
	 * playlist. Previous and next go through the service when it holds this playlist. Shuffle
	 * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		RecyclerView.Adapter adapter;
			if (v != null)
		{
			int id = v.getId();
			Intent controlAudioIntent;
			
			// see if it's the play button
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service first, replacing the list it held,
					// so the play action indexes into this list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					controlAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					controlAudioIntent.putExtra(
						"com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0
					);
					controlAudioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
					startService(controlAudioIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			// see if it's the pause button
			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					controlAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(controlAudioIntent);
				}
			}
			else
			// see if it's the stop button
			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					controlAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(controlAudioIntent);
				}
			}
			else
			// see if it's the previous button
			if (id == R.id.prev)
			{
				if ( isPlayingCurrentPlaylist() )
				{
					controlAudioIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(controlAudioIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Without the service holding this list, previous and next only move the
						// local current row and redraw; nothing plays.
						playlist.previous();
						adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			// see if it's the next button
			if (id == R.id.next)
			{
				if ( isPlayingCurrentPlaylist() )
				{
					controlAudioIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(controlAudioIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			// see if it's the shuffle indicator
			if (id == R.id.indicator_shuffle)
			{
				// if we're currently in sequential mode...
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			// see if it's the repeat mode indicator
			if (id == R.id.indicator_repeat)
			{
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
				}
			}
		}
	}
	
	
	/**
	 * A primaryDarkColor of -1 leaves the controls panel's background as it is; the colours are
	 * applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int colorPrimary)
	{
		LinearLayout musicControls;

		if (primaryDarkColor != -1)
		{
			// use primary dark color for the music controls panel
			toolbarColor = primaryDarkColor;
			
			musicControls = (LinearLayout)findViewById(R.id.music_controls);

			// if we have a music controls panel...
			if (musicControls != null)
			{
				// set panel's bg color to toolbar color
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(colorPrimary);
	}
	
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	
	/**
	 * The share item is pinned to the action bar with its icon when shareOnActionBar holds, and
	 * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
	 * deferred spinner request starts now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;
		
		// inflate the action bar menu
		inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	if (shareOnActionBar)
    	{
    		MenuItem item = menu.findItem(R.id.share);
    		
    		if (item != null)
    		{
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		}

    		if (item != null)
    		{
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			item.setIcon(R.drawable.ic_share_black_24dp);
    		}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}

    	if (needRefreshAction)
    	{
	        refreshItem = menu.findItem(R.id.refresh);
	        
	        if (startProgressWhenReady)
	        {
	        	showRefreshProgress();
	        }
    	}
    	else
    	{
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}	
	
	
	/**
	 * Handled items return true. The rest, including the two shuffle entries after their mode
	 * change, go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved before re-expanding so refreshTrackList can return
				// to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
				
			case R.id.share:
			{
				String text = "";
				
				// Share text comes from the service's now-playing text and remote uri when it has
				// a track. Failing that it uses describeTrack of this playlist's current item, and
				// failing that the app name inside listening_to.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeTrack(playlist.getCurrentItem());
				}
				
				String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					// Stop sends the service's stop action when bound and counts as handled either
					// way.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
				
			default:
				handled = false;
				break;
		}
		
		if (!handled)
		{
			return (super.onOptionsItemSelected(item));
		}
		
		return (true);
	}

	
	/**
	 * Saving here lets refreshTrackList restore the scroll position the next time the list is
	 * rebuilt.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaybackState();
		configRetained = false;
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}
	
	
	/**
	 * Request codes 1, 2 and 3 are the ringtone types set by setRingtoneWithPermission. Whatever
	 * the outcome, the pending type and row are cleared afterwards, so a later result can't reuse
	 * them.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	

	/**
	 * Ticks the shuffle and repeat submenu entries that match the stored modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		Menu subMenu;
		int itemId;
		
		menuItem = menu.findItem(R.id.shuffle_mode);
		
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			
			if (subMenu != null)
			{
				menuItem =
					subMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
					);
				
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			
			if (subMenu != null)
			{
				switch ( getRepeatMode() )
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
						
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
				}
				
				menuItem = subMenu.findItem(itemId);
				
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}
	
	
	/**
	 * The item id is the row index and the group id the action. Groups: 11 queues a download that
	 * then plays, 12 downloads only, 13 cancels a download, 19 deletes the cached file, 14 and 15
	 * play, 16 pauses, 17 stops, 18 restarts from zero and resets saved progress. 6 is track info,
	 * 1 to 3 are ringtones and 4 shares. Pause, stop and restart act only when the row is the
	 * current row of the list the service holds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		String description;
		Intent intent;
		Intent controlAudioIntent;
		RecyclerView.Adapter adapter;
		
		// Get information about context menu item
		int rowId;
		rowId = item.getItemId();
		
		// if it wasn't derived from a row, hand it back to the superclass
		if (rowId == -1)
		{
			// Item id -1 marks an entry not tied to a row, which the superclass handles.
			return ( super.onContextItemSelected(item) );
		}

		AudioItem selectedItem;
		
		switch ( item.getGroupId() )
		{
			case 11:
				if (playlist != null)
				{
					// get the selected item
					selectedItem = playlist.getItem(rowId);
					
					// if selected item is enqueueable...
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
					{
						// queue item to be downloaded and played
						int enqueueId;
						Playlist servicePlaylist;

						// enqueueId gives the wrapper PendingIntent its own request code; with
						// flags 0 an existing PendingIntent matching the same intent and code
						// would be returned with its old extras.
						enqueueId = IdGenerator.next();
						servicePlaylist = playlist;
						description = selectedItem.title;
						
						intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);

						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", rowId);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
						
						if (servicePlaylist != null)
						{
							intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", servicePlaylist.id);
						}
						
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio325121_PlaylistManager.getActionPrefix());

						if (description != null && !description.isEmpty())
						{
							intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", description);
						}
						
						// on error, AudioService needs to start this intent to reload the playlist
						Intent reloadPlaylistIntent = Audio325121_PlaylistManager.createLoadIntent(this, "Audio325121_playlist.json");
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadPlaylistIntent, 0));
						
						// create wrapper pending intent
						PendingIntent pendingIntent = PendingIntent.getService(this, enqueueId, intent, 0);
					
						if (pendingIntent != null)
						{
							// When the cache service isn't bound, the same request goes out as a
							// DOWNLOAD intent with AUTOPLAY true and the wrapper as
							// AUTOPLAY_INTENT.
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri, false, true, pendingIntent);
							}
							else
							{
								controlAudioIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								controlAudioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
								controlAudioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
								controlAudioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(controlAudioIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					// get the selected item
					selectedItem = playlist.getItem(rowId);

					// if selected item is downloadable...
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
					{
						// if audio cache service is bound...
						if (cacheService != null)
						{
							cacheService.downloadFile(selectedItem.uri);
						}
						else
						{
							controlAudioIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							controlAudioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
							controlAudioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
							startService(controlAudioIntent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null)
				{
					// get the selected item
					selectedItem = playlist.getItem(rowId);

					if (selectedItem != null)
					{
						// Cancelling needs a bound cache service; unlike download and delete there
						// is no intent fallback.
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
				
			case 19:
				if (playlist != null)
				{
					// get the selected item
					selectedItem = playlist.getItem(rowId);

					if (selectedItem != null)
					{
						// if audio cache service is bound...
						if (cacheService != null)
						{
							cacheService.deleteItem(selectedItem.uri);
						}
						else
						{
							controlAudioIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							controlAudioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
							startService(controlAudioIntent);
						}
					}
				}
				break;
				
			case 14:
			case 15:
				playTrack(rowId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (audioService != null && playlist != null)
				{
					// if it's the current track...
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(rowId) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						controlAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(controlAudioIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null)
				{
					// if it's the current track...
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(rowId) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						controlAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(controlAudioIntent);
					}
				}
				break;

			case 18:
			{
				boolean resetProgress;
				
				if (audioService != null && playlist != null)
				{
					resetProgress = false;
					
					// if it's the current track...
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(rowId) )
					{
						// seek back to the start
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// The current track seeks to 0 and its cached progress is reset; for other
						// rows only the cached progress is reset, which needs the cache service.
						audioService.seekTo(0);
						
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(rowId), 0);
						}
						
						resetProgress = true;
					}
					else
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(rowId), 0);
						resetProgress = true;
					}
					
					if (resetProgress)
					{
						adapter = trackList.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			}

			case 6:
				if (playlist != null)
				{
					// get the selected item
					selectedItem = playlist.getItem(rowId);
					
					if (selectedItem != null)
					{
						// get metadata for item and display it
						boolean isLiveStream = selectedItem.source.isLive();
						pendingItem = selectedItem;
						// Dialog 3 shows progress while onPrepareDialog starts the fetch for
						// pendingItem.
						showDialog(3);
					}
				}
				break;

			case 1:
				// Write-settings permission is checked first; without it the system settings
				// screen is opened and the request resumes in onActivityResult.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, rowId);
					}
					else
					{
						requestWriteSettingsPermission(1, rowId);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, rowId);
					}
					else
					{
						requestWriteSettingsPermission(2, rowId);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, rowId);
					}
					else
					{
						requestWriteSettingsPermission(3, rowId);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					intent = null;

					if (playlist != null)
					{
						// fetch the desired item.
						selectedItem = playlist.getItem(rowId);
						
						if (selectedItem != null)
						{
							description = describeTrack(selectedItem);
							
							if (description.length() == 0)
								description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) 
					{
						startActivity(intent);
					}
				}
				break;
				
			default:
				// Unknown groups go to the superclass; handled groups fall through to return true.
				return super.onContextItemSelected(item);
	    }
		
		return true;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// returning from the write settings screen
		if (requestCode == 50)
		{
			// Code 50 is the write settings screen opened by requestWriteSettingsPermission. The
			// stored ringtone request resumes only if permission was granted and both type and row
			// are still set.
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	
	/**
	 * Fills the track info dialog's views from the stored fields, with the title falling back to
	 * track_has_no_title. The artist, album, year, shoutcast and description sections each have a
	 * heading, divider and text, and are hidden when their text is null or empty. Nothing happens
	 * unless showingTrackInfo is set and the dialog view exists.
	 */
	private void showTrackInfo()
	{
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (titleText != null)
				{
					titleText.setText(((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title)));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistText != null)
					{
						artistText.setText((trackArtist));
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (albumText != null)
					{
						albumText.setText((trackAlbum));
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (yearText != null)
					{
						yearText.setText((trackYear));
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastText != null)
					{
						shoutcastText.setText((trackShoutcast));
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (descriptionText != null)
					{
						descriptionText.setText((trackDescription));
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scroll;
						
						scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						// restore scroll position
						if (scroll != null)
						{
							// Posted rather than run at once, so the scroll happens after the text
							// just set has been laid out; the offset is restored only when a
							// description is shown.
							scroll.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	
	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	
	/**
	 * Dialog 2 inflates a fresh track info view, kept in trackInfoView for showTrackInfo and
	 * onSaveInstanceState, and its OK or cancel clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running task, clears the pending fields
	 * and removes the dialog so a new one is built next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progressDialog;
		dialog = null;
	  	        	
		switch(id) {
		   case 2: // track info dialog

                // inflate the track info layout
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		
		    	// build alert dialog
		    	android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
		    	b.setView(trackInfoView);
		        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
		    	b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
		    	dialog = b.create();
		    	
		        break;
		        
		   case 3: // progress dialog while getting track info
	    	progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(
	  			new DialogInterface.OnCancelListener()
	  	        {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// With no task running, the pending item is kept and the dialog is not
						// removed here.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
						  	pendingItem = null;
						  	removeDialog(3);
						}
					}
	      		}
	  		);
	        dialog = progressDialog;
		    break;
		   
		    default:
			dialog = super.onCreateDialog(id);
		}
	          	          	    
		return dialog;
	}
	
	
	/**
	 * Runs on each showDialog call. For dialog 3 it picks the fetch for pendingItem. Live streams
	 * use a MetadataTask unless their uri equals lastBadHtml, in which case empty metadata is
	 * shown at once. Assets use an AssetMetadataTask and anything else a FileInfoTask. With no
	 * pending item, the unable-to-get-info runnable is posted instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		AudioItem item;

		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				showTrackInfo();
			}
		}
		else
		if (id == 3)
		{
			item = pendingItem;
			
			if (item != null)
			{
				if ( item.source.isLive() )
				{
					if ( isDifferentHtml(item.uri) )
					{
						pendingItem = item;

						Audio325121MetadataDownloadCallback callback = new Audio325121MetadataDownloadCallback(this, item);
						MetadataTask metadataTask = new MetadataTask(callback);
						
						pendingTask = metadataTask;
						metadataTask.execute( new String[] {item.uri} );
						return;
					}
					
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				
				pendingItem = item;
				
				Audio325121TrackInfoLoadedCallback callback = new Audio325121TrackInfoLoadedCallback(this, item);
				
				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					
					pendingTask = assetTask;
					
					try
					{
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A playlist folder is prefixed to the asset name, so folder "music" and
						// uri "a.mp3" open "music/a.mp3".
						if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
						assetTask.execute( new AssetFileDescriptor[] {getAssets().openFd(filename)} );
					}
					catch (IOException e)
					{
						// If the asset can't be opened, the pending fields are cleared and
						// Audio325121ShowTrackInfoRunnable is posted to uiHandler instead.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						
						if (uiHandler != null)
						{
							uiHandler.post(new Audio325121ShowTrackInfoRunnable(this, item));
						}
					}
					
					return;
				}
				
				FileInfoTask fileTask = new FileInfoTask(callback);
				
				pendingTask = fileTask;
				fileTask.execute( new String[] {item.uri} );
			}
			else
			{
				if (uiHandler != null)
				{
					uiHandler.post(new Audio325121UnableToGetTrackInfoRunnable(this));
				}
			}
		}
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	
 	/**
 	 * Binds to AudioService with a START intent unless a binding already exists or is pending. It
 	 * registers the three local receivers, which onStop sets to null so each start registers them
 	 * again, and then refreshes the controls.
 	 */
 	@Override
	protected void onStart() {
 		Intent controlAudioIntent;
 		
 		super.onStart();
 		
 		playerType = PodcastPreferences.getPlayerType(this);

		// if audio service is not already bound...
		if (!serviceBound && !serviceBinding)
		{
			// bind to the service
	 		serviceBinding = true;
			controlAudioIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
			controlAudioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			bindService(controlAudioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// initialize intent filter for AudioServiceReceiver
		if (audioReceiver == null)
		{
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			
			// if receiver was created...
			if (audioReceiver != null)
			{
				// register broadcast receiver
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		// initialize intent filter for SetRingtoneReceiver
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			// if receiver was created...
			if (ringtoneReceiver != null)
			{
				// register broadcast receiver
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		// initialize intent filter for PlaylistManagerReceiver
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			// if receiver was created...
			if (playlistReceiver != null)
			{
				// register broadcast receiver
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

 		updatePlaybackUi();
	}
	
 	
 	/**
 	 * For an expandable playlist, the manager's saved status picks the follow-up: EXPANDED
 	 * re-expands from resources, SAVED reloads the file with a one-day max age, and other statuses
 	 * do nothing.
 	 */
 	@Override
	protected void onRestart()
 	{
 		super.onRestart();
        
		if (playlistExpandable)
		{
			PlaylistStatus status;
			
			AdHelper.refresh();
			
			status = Audio325121_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}


	/**
	 * The live scroll offset of the info text is read before saving, and only while the dialog is
	 * showing; the other track info fields are saved regardless.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		View scrollview;
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			scrollview = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// save indeterminate progress state and saved refresh indicator state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task
	 * and unbinds from AudioService even if binding had not completed. It then unregisters the
	 * receivers and drops the cached seek bar and title views so they are looked up again after a
	 * restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// if the playlist is expandable and it isn't being saved or expanded...
		if (playlistExpandable && !Audio325121_PlaylistManager.isBusySaving(this))
		{
			// save the playlist
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		stopBlinking();
		titleView = null;
		progressBar = null;

		hideRefreshProgress();
	}
	
	
	@Override
	protected void onDestroy()
	{
		// A still-running info task is cancelled and the service reference dropped before the
		// framework teardown.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	
	/**
	 * The playlist reaches the manager through setCurrentPlaylist before the SAVE intent starts,
	 * since the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent;
		
		saveIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio325121.PlaylistManager.action.SAVE", null, this, Audio325121_PlaylistManager.class);
	
		saveIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325121_playlist.json");

		Audio325121_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}
}
