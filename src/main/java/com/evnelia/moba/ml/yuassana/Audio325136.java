/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService. The Audio325136_PlaylistManager
 * service loads, expands and saves playlists. Requests go out as intents, the playlist itself
 * passes through that manager's static last-playlist slot, and replies come back as local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, which mergePlaylists hands to
 * the service. AudioServiceReceiver applies playback broadcasts to the seek bar, time labels and
 * title. Context menu groups trigger ringtone setting behind permission prompts, sharing,
 * downloads, and a track info dialog that is fetched while a progress dialog shows.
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
import android.view.SubMenu;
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
 * The activity implements the click, list item click and list context menu listeners itself, so
 * the buttons and PlaylistAdapter call straight back into onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio325136 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop, so it only
	 * updates the controls while the activity is started; it reads and writes the activity's
	 * seekBar, statusText and progressBlinker directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If we're not playing the picked playlist, ignore this broadcast
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
				final String stateAsString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
				// throws for a missing or unknown name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
				switch (state) {
					// A new track is starting: the title comes from the service, the pause button
					// shows, any blinking stops, and the position and label go back to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopProgressBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before resetting; the
						// title is cleared only when it isn't already the no-track text.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopProgressBlink();
						// Show an empty string if the status text is "No track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// refreshPlayerUi resets the maximum and both time labels, and restarts
						// the once-a-second progressUpdater while the service plays.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;
					case Paused:
						// The blink keeps flashing the current time until a Preparing, Stopped or
						// Playing broadcast calls stopProgressBlink.
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
							progressBlinker.start();
						break;
					default:
						break;
				}
				// Every state broadcast redraws the list so the rows can reflect the new playback
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
				// While seekBar is null the position update is dropped; otherwise the same value
				// moves the bar and is formatted for the label.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				// If the nowPlayingText is null or empty, that implies an unknown
				// track, which we indicate with the string "No track".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// If the player is stopped and we have something other than
					// "No track" as the status text, clear the status text,
					// since we're idle
					if (audioService != null) {
						// Example: the service is Stopped, statusText shows a track name, and the
						// text 'Song B' arrives; the title becomes empty instead.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here right now. The activity is updated
				// using other actions.
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Don't make this static, as it needs the activity instance
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// mergeWithAudioPlaylist is computed before the playlist field is replaced, so it
			// compares the service with the old playlist. It is true when the service has no
			// playlist or is on the same one.
			if ("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean mergeWithAudioPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap and copied onto the loaded playlist, so the
				// stored preferences win over whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio325136_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					// The field is assigned before mergePlaylists because that method compares the
					// service playlist with this field, not only with its argument.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylists(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist, now carrying the current modes, is written back through
					// the manager.
					savePlaylist();
					if (mergeWithAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// refreshPlayerUi never starts the blinker, so a paused playback of this
					// playlist restarts it here.
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (progressBlinker != null)
									progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist wasn't found. Start expanding the static playlist.
				expandPlaylist();
			} else if ("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that the playlist is not saved here, since
				// expandPlaylist asks the manager to save after expanding. The refresh spinner
				// also stops even when no playlist came back.
				boolean mergeWithAudioPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio325136_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylists(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (mergeWithAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
				// stopping the spinner that expandPlaylist started.
				String statusStr = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Synchronizes the cache state of the playlist items with the audio service.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute(); the task reads the playlist and both services through
		 * it on the background thread.
		 */
		Audio325136 activity;

		@Override
		protected Object doInBackground(Object... params) {
			// Walks every playlist item and reconciles the cache service's flags and states with
			// the files on disk and with what the service plays. It returns true when anything
			// changed, so onPostExecute redraws the list.
			boolean syncedItems = false;
			Playlist activityPlaylist = activity.playlist;
			if (activityPlaylist != null && activity.audioCacheService != null) {
				// When isCacheAllowed is false no file is checked, so every cached flag is cleared
				// and every DOWNLOADED item drops back to NONE.
				boolean networkConnected = NetworkUtils.isCacheAllowed();
				boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays another playlist, the empty item is used as the
					// current one, so no row matches it.
					boolean isPlayingCurrentPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (isPlayingCurrentPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)  {
						// Checked for each item, so cancel(true) from onStop ends the walk between
						// items.
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromURI = audioItem.uri;
						boolean isPlayingCurrentItem = audioItem.matches(currentItem);
						// Items the cache service isn't ready for skip cache reconciliation but
						// still reach the playing-state update below.
						if (activity.audioCacheService.isItemReady(fromURI)) {
							CacheItem item = activity.audioCacheService.getItem(fromURI);
							// A cached flag survives only when the cache path for its file name
							// exists.
							if (item.cached) {
								// Remove the flag if the file isn't there or we can't check
								// because the network is not connected
								boolean fileExists = false;
								if (networkConnected) {
									if (activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0) {
										File downloadedFile  =
											new File(activity.audioCacheService.getItemPath(item.fileName));
										if (downloadedFile.exists())
											fileExists = true;
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(fromURI, false);
									syncedItems = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED item whose file is present is flagged as cached;
								// without the file its state resets to NONE. Either way the list
								// needs a redraw.
								boolean isValid = false;
								if (networkConnected) {
									if (activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0) {
										File downloadedFile  =
											new File(activity.audioCacheService.getItemPath(item.fileName));
										if (downloadedFile.exists())
											isValid = true;
									}
								}
								if (isValid)
									activity.audioCacheService.setItemFlag(fromURI, true);
								else
									activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.NONE);
								syncedItems = true;
							}
							CacheItem.CacheState state = item.state;
							// Besides the download permission, the item must be downloadable and
							// not a live source.
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								// Download queued items when downloading is allowed.
								if (audioItem.isDownloadable() && !audioItem.source.isLive())
									activity.audioCacheService.downloadFile(audioItem.uri);
							} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
								// If the audio service isn't playing the current item,
								// clear the transient state.
								if (!isPlayingCurrentPlaylist || !isPlayingCurrentItem) {
									activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.STOPPED);
									syncedItems = true;
								}
							}
						}
						// If this is the current item being played...
						if (isPlayingCurrentPlaylist && isPlayingCurrentItem) {
							// Update the cache to show if we should show playing or paused states.
							if (activity.audioService.isPlaying()) {
								// The row being played mirrors the service: STREAMING or PLAYING
								// while it plays, PAUSED while paused. Any other service state
								// leaves the cache state as it is.
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.PLAYING);
								syncedItems = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.PAUSED);
								syncedItems = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file flags are reconciled; queued
					// downloads and playing states are not touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)  {
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromURI = audioItem.uri;
						if (activity.audioCacheService.isItemReady(fromURI)) {
							CacheItem item = activity.audioCacheService.getItem(fromURI);
							if (item.cached) {
								// Remove the flag if the file isn't there or we can't check
								// because the network is not connected
								boolean fileExists = false;
								if (networkConnected) {
									if (activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0) {
										File downloadedFile  =
											new File(activity.audioCacheService.getItemPath(item.fileName));
										if (downloadedFile.exists())
											fileExists = true;
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(fromURI, false);
									syncedItems = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isValid = false;
								if (networkConnected) {
									if (activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0) {
										File downloadedFile  =
											new File(activity.audioCacheService.getItemPath(item.fileName));
										if (downloadedFile.exists())
											isValid = true;
									}
								}
								if (isValid)
									activity.audioCacheService.setItemFlag(fromURI, true);
								else
									activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.NONE);
								syncedItems = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(syncedItems);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when the task wasn't cancelled, something changed and the
			// list view still exists.
			Boolean bresult = (Boolean) result;
			if (isCancelled())
				return;
			if (!bresult)
				return;
			if (activity.playlistView == null)
				return;
			RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled() {
		}
	}


	/**
	 * File name handed to the playlist manager for saving, loading and expanding, and to the load
	 * intent used after a download.
	 */
	private static final String PLAYLIST_FILENAME = "Audio325136_playlist.json";
	/**
	 * Key set on every PlaylistExpander built in this class.
	 */
	private static final String LAST_PLAYLIST_ID  = "Audio325136/playlist_771580_688754_325136";

	/**
	 * Ids for the managed dialogs. Showing the progress dialog starts the metadata fetch in
	 * onPrepareDialog, and showTrackInfo later opens the track info dialog.
	 */
	private final static class AudioDialog {
		public final static int DIALOG_TRACK_INFO = 2;
		public final static int DIALOG_PROGRESS = 3;
	}

	/**
	 * The shuffle and repeat keys live in the getActivityPreferences file; the list index, current
	 * track and player state go to the activity's own getPreferences file.
	 */
	private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_LIST_INDEX = "listIndex";
	private final static String PREF_CURRENT_TRACK = "currentTrack";
	private final static String PREF_PLAYER_STATE = "playerState";

	/**
	 * Used as the analytics activity type and, in lower case, as the prefix of the analytics event
	 * name.
	 */
	private final static String ACTIVITY_TYPE = "Audio";

	/**
	 * -1 until onCreate replaces it with the app's accent color.
	 */
	int defaultThemeColor = -1;
	private static boolean enabled = true;
	/**
	 * Shared by all instances; used only to decide whether the parent is reachable.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	// All the fields correspond to track info dialog fields
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Set when the track info dialog is shown and cleared by its OK button or by cancelling. It is
	 * saved across recreation and checked before the dialog's fields are filled.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description. It is captured in onSaveInstanceState and reapplied after
	 * the dialog lays out; showing new info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. Several places
	 * compare it with the no-track string before they overwrite the title.
	 */
	private String statusText;
	/**
	 * Initial tints; applyToolbarTheme replaces them when a toolbar color is given or the toolbar
	 * theme resolves.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;
	/**
	 * Background of the music controls, set from the toolbar swatch.
	 */
	private int toolbarColor;

	/**
	 * Item whose info is being fetched. It is non-null while a fetch is pending and is saved, so a
	 * recreated activity knows a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * hasNewHtml compares this with a live item's uri; when they are equal, no metadata download
	 * starts and the dialog shows empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info fetch; the progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it.
	 */
	TrackInfoTask trackInfoTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * When set, a service connection plays track 0, and refreshPlaylistAdapter plays it if the
	 * service is stopped or paused on another playlist. It is cleared after use and before
	 * onCreate starts loading.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * Every receiver in this class is registered through it; onCreate sets it first.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private boolean retainingInstance;
	/**
	 * Remembers a spinner request made before refreshMenuItem exists. onCreateOptionsMenu replays
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; it becomes true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onCreateOptionsMenu; null when the refresh item was removed or the menu isn't built
	 * yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The ringtone request kind (1 ringtone, 2 notification sound, 3 alarm) and the playlist
	 * position, held while permission prompts are up; -1 means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingCallback;
	private Toast toast = null;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected, so onStart doesn't
	 * bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * Whether the track resources describe a playlist that needs expansion; it decides between
	 * loading through the manager and building the list directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Capability switches that gate the context menu entries and their actions; all start true and
	 * no code in this class changes them.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	/**
	 * Keeps the share action on the action bar; when false the share item is removed.
	 */
	private boolean showShareAction = true;

	/**
	 * The next visibility for the blinking time label, flipped on each blink tick.
	 */
	private boolean progressVisible = false;
	/**
	 * Created with the activity, so posts run on the activity's thread; the fetch callbacks use it
	 * to show dialogs.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	// The caller's specified position within the player's playlist;
	// used for playback.
	private int autoPlayTrack = -1;

	// AUDIO SERVICE
	// =============

	private AudioService audioService;
	/**
	 * Null until cacheConnection connects; most callers fall back to intents sent to
	 * AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;


	/**
	 * Connection for the playback service. On connect it adopts or hands over the playlist, starts
	 * any requested track and syncs the mode indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The service comes from the binder's serviceRef; the null checks below cover a
			// reference that yields null.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// A paused playback of this playlist restarts the blink, which refreshPlayerUi never
			// starts.
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			// Always match the playlist of the audio service to our activity playlist.
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that is the same as ours replaces our instance, so
				// both share index and order. A different non-empty playlist is left alone, and an
				// empty or missing one receives ours.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// The audio service is playing the same playlist as our activity's
						// playlist. Use the service's instance.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// Autoplay is switched off so that handing over the playlist doesn't start
						// playback on its own.
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				} else {
					// The service doesn't have a playlist. Assign ours, in case we're playing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// The position was provided by the caller at our start.
				if (autoPlayTrack >= 0) {
					// An explicit track from the starting intent takes precedence over starting at
					// track 0.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					// Don't do this again on next notification.
					needsPlaylistRefresh = false;
				}
				else if (needsPlaylistRefresh) {
					// Start playing the first track.
					playTrackAt(0);
					// Don't do this again on next notification.
					needsPlaylistRefresh = false;
				}
			}
			// Ensure we use the shuffleMode and repeatMode in the activity playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Runs on every connection, so a reconnected cache service reloads this activity's
			// cache file.
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadCache("Audio325136_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCallback = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label. With progressVisible true the label becomes visible and
			// the flag turns false, so the next tick hides it. stopProgressBlink forces it visible
			// at the end.
			if (currentTimeView != null) {
				int visibility;
				if (progressVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms through the seek bar while the service plays, and stops on its
	 * own once the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					String formattedTime;
					// A position of -1 shows 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						formattedTime = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(currentTime);
						formattedTime = "0:00";
					}
					setCurrentTime(formattedTime);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, then a bracket of album, artist and year with each part
	 * only when non-empty, then the uri for remote items. Example: title 'Song', artist 'Ann',
	 * year '2001' and no album give 'Song (Ann, 2001)'. Without a title only the uri is used; a
	 * null item gives an empty part, which listening_to still wraps.
	 */
	private String getListeningText(AudioItem currentItem) {
		String currentText = "";
		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
					title += " (";
				if (hasAlbum) {
					title += album;
					if (hasArtist)
						title += ", " + artist;
					if (hasYear)
						title += ", " + year;
				} else if (hasArtist) {
					title += artist;
					if (hasYear)
						title += ", " + year;
				} else if (hasYear) {
					title += year;
				}
				if (hasAlbum || hasArtist || hasYear)
					title += ")";

				// Remote items add a space and their uri, as in 'Song (Ann, 2001)' followed by a
				// space and the uri.
				if (currentItem.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += currentItem.uri;
				}
				currentText = title;
			} else {
				// Without metadata, all we can do is show the URI.
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0)
					currentText = currentItem.uri;
			}
		}
		return getString(R.string.listening_to, currentText);
	}

	/**
	 * Both buttons share one listener, which must branch on which; dismissing with back goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Holds the request, then asks for access. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult resumes; Cancel, dismissal or any other
	 * button clears the held request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneKind, int trackIndex) {
		pendingRequestCode = ringtoneKind;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	switch (which){
	    		case DialogInterface.BUTTON_POSITIVE:
	    	        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    	        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
	    	        startActivityForResult(intent, 50);
	    	        break;
	    	    case DialogInterface.BUTTON_NEGATIVE:
				default:
		        	pendingRequestCode = -1;
					pendingTrackIndex = -1;
		        	break;
		    	}
    		}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
		       	pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 there is no write-settings check, so the result there is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}


	/**
	 * Reuses one Toast, so quick mode changes replace the text instead of queueing new toasts;
	 * null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * -1 means take the text color of the toolbar_theme attribute; if that attribute doesn't
	 * resolve, the previous primaryTint stays.
	 */
	private void applyToolbarTheme(int primaryTint) {
		// With -1, the primaryTint is taken from the toolbar theme.
		if (primaryTint == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
				this.primaryTint = primaryTint;
			}
		} else {
			this.primaryTint = primaryTint;
		}

		// The secondaryTint will be derived from the primaryTint.
		secondaryTint = this.primaryTint;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), this.primaryTint);

		// The play, pause, previous and next icons and the title and time labels take the primary
		// tint. The shuffle and repeat indicators take the secondary one until their update
		// methods retint the active mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.primaryTint);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.primaryTint);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.primaryTint);
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets the mode on both the activity playlist and the service's playlist, stores it, and shows
	 * a toast when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is reshuffled only when there is no activity playlist or
			// hasSameOrder reports that its order differs from the one just shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
        // Now write to preferences, too.
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		// Stored by name; getShuffleMode reads it back with valueOf.
        		editor.putString(PREF_SHUFFLE_MODE, mode.name());
        		editor.commit();
        	}
        }
        // The menu path passes null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0)
            showToast(message);
	}


	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color; every other mode
	 * restores the shuffle icon in the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {

				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * The service gets the mode through its setter, while the activity playlist field is set
	 * directly; the name is stored so getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
        // Now write to preferences, too.
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(PREF_REPEAT_MODE, mode.name());
        		editor.commit();
        	}
        }
        if (message != null && message.length() > 0)
            showToast(message);
	}


	/**
	 * OFF shows the repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {

				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The intent carries only the file name. The playlist travels through the manager's static
	 * slot, which is filled before the service is started.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.action.SAVE", null, this,
				Audio325136_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio325136_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the row saved
	 * by savePlaybackState, and then may start playback.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null)
			return;
		if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio325136));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
 			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			// A requested track plays only when the service is stopped or paused on a different
			// playlist, yet autoPlayTrack is reset either way. Without a service, both requests
			// wait for onServiceConnected.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingPlaylistMatches = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingPlaylistMatches))
					playTrackAt(autoPlayTrack);
				autoPlayTrack  = -1;
			} else if (needsPlaylistRefresh) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingPlaylistMatches = playlist.isSameAs(servicePlaylist);
				// && binds tighter than ||, so this reads 'stopped, or paused on another
				// playlist', the same test as above.
				if (audioService.isStopped() ||
					(audioService.isPaused()) && !playingPlaylistMatches)
					playTrackAt(0);
			} else {
				return;
			}
			needsPlaylistRefresh = false;
		}
	}

	/**
	 * True only with a service reference, an activity playlist, and isSameAs holding between them;
	 * most UI updates check it first.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A device reporting PHONE_TYPE_NONE isn't treated as a phone; without a telephony service it
	 * still counts as one.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
           if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        	   isPhone = false;
        }
        return isPhone;
	}


	/**
	 * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
	 * item isn't live, and for ringtones the device is a phone. The first failure shows a long
	 * toast; otherwise SetRingtoneService gets the item, the folder and the kind.
	 */
	private void setRingtone(int playlistPosition, int ringtoneKind) {
		String externalStorageState =  Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(playlistPosition))
					selectedItem = playlist.getItem(playlistPosition);
				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneKind);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					} else if (!isPhoneDevice() && ringtoneKind == RingtoneManager.TYPE_RINGTONE) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneKind);
						startService(intent);
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneKind);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}


	/**
	 * Holds the request, then asks for storage write permission, showing a rationale dialog first
	 * when the system suggests one; request code 1, 2 or 3 lets onRequestPermissionsResult map it
	 * back. With the permission already granted, 1 sets a ringtone, 2 a notification sound and 3
	 * an alarm sound, and the held request is cleared.
	 */
	private void handleRingtonePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		showConfirmDialog(getString(R.string.file_save_permission_request),
        				new DialogInterface.OnClickListener() {
	    	    	@Override
	    	    	public void onClick(DialogInterface dialog, int which){
	    	    		switch (which){
	    	    		case DialogInterface.BUTTON_POSITIVE:
	    	    		    // Uses the held pendingRequestCode, the same value stored on entry
	    	    		    // unless another request replaced it.
	    	    		    ActivityCompat.requestPermissions(Audio325136.this,
	    	   	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    		                    pendingRequestCode);
	    	    			break;
	    	    		case DialogInterface.BUTTON_NEGATIVE:
	    	    			pendingRequestCode = -1;
	    	    			pendingTrackIndex = -1;
	    	    			break;
	    	    		default:
	    	    			pendingRequestCode = -1;
	    	    			pendingTrackIndex = -1;
	    	    			break;
	    	    		}
	    	    	}
	    	    },
	    	    new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog){
	    	    		pendingRequestCode = -1;
	    	    		pendingTrackIndex = -1;
	    	    	}
	    	    });
	        } else {
        		ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestCode);
	        }
	    } else {
			switch (requestCode) {
			case 1:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
	    }
	}

	/**
	 * Any kind other than alarm, notification or ringtone throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneKind) {
		int resourceID = 0;
		switch (ringtoneKind) {
		case RingtoneManager.TYPE_ALARM:
			resourceID = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceID = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resourceID = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneKind);
		}
		return getString(resourceID);
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
	 * uri counts as new.
	 */
	private boolean hasNewHtml(String html) {
		boolean hasNewHtml = html != null;
		if (hasNewHtml) {
			if (hasNewHtml)
				hasNewHtml = !html.equals(lastBadHtml);
		}
		return hasNewHtml;
	}

	// Fills the track info dialog fields from the item and its metadata.
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastString;
		// TrackMetadata.empty() is compared by reference, not with equals. getStreamTitle must
		// return non-null here, since its length is read.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a stream title, the dialog title is the item title, two line separators and
			// then the stream title. For example, 'Radio' and 'Live Set' give 'Radio', a blank
			// line, then 'Live Set'.
			trackTitle = metadata.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
	        // The shoutcast text has five lines: online or offline, current and unique listeners,
	        // peak listeners, maximum listeners and bitrate.
	        shoutcastString =
	        		(metadata.online != 0) ?
	        				getString(R.string.metadata_status_online) :
	        				 getString(R.string.metadata_status_offline);
	        shoutcastString += lineSeparator;
	        shoutcastString += getString(R.string.metadata_current_listeners,
	        		metadata.currentListeners, metadata.uniqueListeners);
	        shoutcastString += lineSeparator;
	        shoutcastString += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
	        shoutcastString += lineSeparator;
	        shoutcastString += getString(R.string.metadata_max_listeners, metadata.maxListeners);
	        shoutcastString += lineSeparator;
	        shoutcastString += getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackTitle = item.title;
			shoutcastString = "";
		}
		trackShoutcast = shoutcastString;
		// Artist, album and year are cleared on both paths, so this route never shows them.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Clears the pending task and item at once on the calling thread, then posts the dialog work
	 * to uiHandler: close the progress dialog, fill the fields, reset the scroll and show the
	 * track info.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
	    this.trackInfoTask = null;
		this.trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run () {
					removeDialog(AudioDialog.DIALOG_PROGRESS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
			        showDialog(AudioDialog.DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Hands the loaded playlist to the audio service, keeping the current track.
	private void mergePlaylists(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. A service with no playlist takes
		// the new one directly, without copying its playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service playlist matches the playlist field, its index is kept.
				// Otherwise, a service playlist that isn't the same as the new one stays
				// untouched, and the method returns before handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index does not point at the item it is playing in the new
					// playlist, that item is looked up there, first as an item and then by its URI.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Example: the service sits at index 4 playing b.mp3, and the new playlist
					// holds b.mp3 at index 2. Index 4 holds another item, so indexOf finds 2 and
					// that becomes current. If no lookup finds the item, the new playlist's index
					// stays as loaded.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied on every path that reaches here with a service playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// PLAYLIST FUNCTIONS
	// ==================

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index. Then, only if the adapter has an item there and a
	 * service reference exists, it hands over the playlist and sends the play action with the
	 * track index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// Get the PlaylistItem so we can pass the item in the intent
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem playedItem  = null;
		if (playlistAdapter != null)
			playedItem = (AudioItem) playlistAdapter.getItem(position);

		// Only call this if we have an item.
		if (playedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes refreshPlayerUi take the title from the
			// service, and setTrackTitle looks the view up again.
			trackTitleView = null;
			// A service reference without a live binding rebinds with the play intent;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent , playbackConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlayerUi();
		}
	}


	/**
	 * Looks up seekBar again each time, since onStop clears it; with no seek bar in the layout
	 * nothing changes.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Active branch: enable seeking, show the duration and position, restart the updater
			// while playing, install a seek listener and set the play or pause button.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was cleared, no text was set yet,
					// or it shows the no-track text, so an error message set by a broadcast stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentTime = audioService.getPosition();
					String formattedTime;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						formattedTime = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						formattedTime = "0:00";
					}
					setCurrentTime(formattedTime);
					int totalTime = audioService.getDuration();
					// A duration of -1 shows 0:00.
					if (totalTime != -1)
						formattedTime = TimeFormatter.format(totalTime);
					else
						formattedTime = "0:00";
					setTotalTime(formattedTime);

					// Each call posts another update while the service plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh. User drags seek the service only
				// while this playlist is playing, but they always update the label while a service
				// exists.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}


					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}


					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								String formattedTime = TimeFormatter.format(progress);
								setCurrentTime(formattedTime);
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// Inactive branch, with no service or another playlist playing: the controls reset
				// to zero, 'No track' and a play button, and the list redraws.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopProgressBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	private void updatePlayPauseButtons(boolean playing) {
		// A service playing another playlist still shows the play button; exactly one of the two
		// buttons is visible.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
	}


	private void stopProgressBlink() {
		// Acts only once the time label has been found, and always leaves the label visible.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void setCurrentTime(String timeString) {
		// Looked up once and then cached; onStop doesn't clear it.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTrackTitle(String displayString) {
		// statusText updates even when the view is missing, so later comparisons see the latest
		// text.
		statusText = displayString;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(displayString);
		}
	}


	private void setTotalTime(String timeString) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	// PLAYLIST EXPANSION
	// ==================

	private void expandPlaylist() {
        // Builds a fresh playlist with the current modes and places it in the manager's static
        // slot. It then asks the manager to expand it from the track resource arrays and save the
        // result. The manager answers with PLAYLIST_EXPANDED or an expanding error, and either one
        // stops the spinner started here.
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio325136_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = LAST_PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
        Audio325136_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Audio325136_track_files);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Audio325136_track_titles);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Audio325136_track_descriptions);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Audio325136_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
	}

	private void startRefreshProgress() {
		// The request is remembered until the refresh menu item exists; onCreateOptionsMenu
		// repeats it.
		startProgressWhenReady = true;
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
		}
	}

	private void stopRefreshProgress() {
    	// Collapsing also clears any remembered request.
    	if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}


	private void loadPlaylistWithin(long maxAgeMillis) {
         // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls
         // back to expansion; callers pass 0 or 86400000 ms, which is one day.
         Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.action.LOAD", null,
				this, Audio325136_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// MENU and DIALOG FUNCTIONS
	// =========================

	private static String getAnalyticsEvent() {
		// Always 'audio_event'.
		return ACTIVITY_TYPE.toLowerCase() + "_" + "event";
	}

	private SharedPreferences getActivityPreferences() {
        // A named file for the shuffle and repeat modes, separate from the getPreferences file
        // that savePlaybackState uses.
        return getSharedPreferences(
                "com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
	}

	// The shuffle mode comes from the preferences; without them, from the
	// activity playlist, the audio service or the default.
	private Playlist.ShuffleMode getShuffleMode() {
		// With preferences available, a missing key yields SEQUENTIAL, so the playlist and service
		// fallbacks apply only when getActivityPreferences returns null; a stored name that isn't
		// a constant makes valueOf throw.
		Playlist.ShuffleMode resultMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
        	String modeAsString = preferences.getString(PREF_SHUFFLE_MODE,
        			Playlist.ShuffleMode.SEQUENTIAL.name());
        	resultMode = Playlist.ShuffleMode.valueOf(modeAsString);
        }

		if (resultMode == null) {
			if (this.playlist != null)
				resultMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				resultMode = this.audioService.getShuffleMode();
			else
				resultMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return resultMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same scheme as getShuffleMode, with OFF as the default.
		Playlist.RepeatMode resultMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
        	String modeAsString = preferences.getString(PREF_REPEAT_MODE,
        			Playlist.RepeatMode.OFF.name());
        	resultMode = Playlist.RepeatMode.valueOf(modeAsString);
        }

		if (resultMode == null) {
			if (this.playlist != null)
				resultMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				resultMode = this.audioService.getRepeatMode();
			else
				resultMode = Playlist.RepeatMode.OFF;
		}
        return resultMode;
	}

	private void savePlaybackState() {
        // Does nothing before onCreate sets layoutManager. Otherwise it stores the first fully
        // visible row (0 when there is none), which refreshPlaylistAdapter scrolls back to, plus
        // the playlist's playback state and current index.
        if (this.layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            	firstVisibleItem = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
            	SharedPreferences.Editor editor = preferences.edit();
            	if (editor != null) {
            		editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
            		if (this.playlist != null) {
                		// playbackState must be non-null here, since name() is called on it.
                		editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                		editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
            		}
            		editor.commit();
            	}
            }
        }
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position and the group id carries the action.
		// onCreateItemContextMenu adds groups 1 to 4 and 6; groups 11 to 19 are handled here as
		// well.
		int playlistPosition = item.getItemId();
		if (playlistPosition == -1)
            return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Track info: the item is remembered and the progress dialog shown, and onPrepareDialog
		// starts the fetch. The selection counts as handled even without a playlist or item.
		if (groupId == 6) {
			// Track info: the metadata is fetched while the progress dialog shows
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(playlistPosition);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(AudioDialog.DIALOG_PROGRESS);
				}
			}
			return true;
		}
	    switch (groupId) {
	    	case 1:
	    		// With write-settings access the storage permission flow runs next; otherwise the
	    		// system settings screen comes first and onActivityResult resumes the request.
	    		if (canSetRingtone) {
	    			if (canWriteSettings())
	    				handleRingtonePermission(1, playlistPosition);
	    			else
	    				requestWriteSettingsPermission(1, playlistPosition);
	    		}
	    		break;
	    	case 2:
	    		if (canSetNotificationSound) {
	    			if (canWriteSettings())
	    				handleRingtonePermission(2, playlistPosition);
	    			else
	    				requestWriteSettingsPermission(2, playlistPosition);
	    		}
	    		break;
	    	case 3:
	    		if (canSetAlarmSound) {
	    			if (canWriteSettings())
	    				handleRingtonePermission(3, playlistPosition);
	    			else
	    				requestWriteSettingsPermission(3, playlistPosition);
	    		}
	    		break;
	       	case 4:
	    		if (canShare) {
		    		// Share sends the row's listening text as plain text; a missing playlist or
		    		// item shows a toast and sends nothing.
		    		Intent shareIntent = null;
		    		if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistPosition);
						if (audioItem != null) {
							String text = getListeningText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(Audio325136.this, defaultThemeColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
	    		}
				break;
	    	case 11:
	    		// Download, then play
	    		if (playlist != null) {
	    			// Only downloadable, non-live items qualify.
	    			AudioItem audioItem = playlist.getItem(playlistPosition);
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
	    				// Each PendingIntent gets its own IdGenerator request code, so one doesn't
	    				// replace another built from an equal intent.
	    				int requestCode = IdGenerator.next();
	                    Playlist playlist = this.playlist;
	    				String title = audioItem.title;
	                    Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this,
	      	    	    		AudioService.class);
	    	    	    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlistPosition);
	    	    	    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
	    	    	    if (playlist != null)
	    	    	    	playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", playlist.id);
	    		        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
	    		        		Audio325136_PlaylistManager.getActionPrefix());
	    				if (title != null && !title.isEmpty()) {
	    					playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
		        		}
		        		// Set up a PendingIntent to load the saved playlist; the
		        		// Playlist is too large to pass in the Intent.
		        	    Intent loadIntent = Audio325136_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
		    	        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
		        	    		PendingIntent.getService(this, IdGenerator.next(),
		        	    				loadIntent, 0));
		        	    // The play intent, wrapped for the cache service to fire after the
		        	    // download, carries the track index, playlist id, manager prefix, title
		        	    // and the load PendingIntent. A null wrapper shows a toast and still
		        	    // consumes the selection.
		        	    PendingIntent pendingPlayIntent =
		        	    		PendingIntent.getService(this, requestCode,  playIntent, 0);
		        	    if (pendingPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
		        	    }
		        	    // A bound cache service gets the request directly; otherwise a DOWNLOAD
		        	    // intent with AUTOPLAY true and the wrapped play intent starts it.
		        	    if (audioCacheService != null) {
		        			audioCacheService.download(
		    	    				audioItem.uri,
		    	    				false,
		    	    				true, pendingPlayIntent);
		        	    } else {
	                        Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
		                        	getApplicationContext(), AudioCacheService.class);
		                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
		                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
		                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingPlayIntent);
		                    startService(downloadIntent);
		        	    }
		        	    getAnalyticsEvent();
		        	    getActivityTitleForAnalytics();
    		       }
	    		}
	    		break;
	       	case 12:
	       		// Download only
	    		if (playlist != null) {
	    			// Same eligibility as download-then-play, but with no autoplay intent.
	    			AudioItem audioItem = playlist.getItem(playlistPosition);
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
	    				if (audioCacheService != null) {
	    					audioCacheService.downloadFile(audioItem.uri);
	    				} else {
	    					// Send the event to the cache service - this may start the service
	                    	Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
	                    			getApplicationContext(), AudioCacheService.class);
	                    	downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
	                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
	                    	startService(downloadIntent);
	    				}
	    			}
	    	    }
	    		break;
	    	case 13:
	    		// Cancel the download
	    		if (playlist != null && audioCacheService != null) {
	    			// Cancelling needs a bound cache service; there is no intent fallback.
	    			AudioItem audioItem = playlist.getItem(playlistPosition);
	    			if (audioItem != null) {
	    				audioCacheService.cancelDownload(audioItem.uri);
	    			}
	    		}
	    		break;
	    	case 14:
	    	case 15:
	    		// Groups 14 and 15 both play the selected row.
	    		playTrackAt(playlistPosition);
	    		getAnalyticsEvent();
	    		getActivityTitleForAnalytics();
	    		break;
		    case 16:
		    	// Pause the current track
	    		if (audioService != null && playlist != null
	    				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
	    			// Pause and stop act only when this playlist is the service's and the row is
	    			// its current item; both go out as service intents.
	    			audioService.startIndex = 0;
	    			audioService.setAutoPlay(false);
	    			startService(new Intent(audioService.getPauseAction(), null, this,
	    					audioService.getClass()));
	    		}
	    		break;
		    case 17:
		    	// Stop the current track
	    		if (audioService != null && playlist != null
	    				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
	    			audioService.startIndex = 0;
	    			audioService.setAutoPlay(false);
	    			startService(new Intent(audioService.getStopAction(), null, this,
	    					audioService.getClass()));
	    		}
	    		break;
		    case 18:
		    	// Reset the playback progress
	    		if (audioService != null && playlist != null) {
	    			// For the current track, playback seeks to 0 and the stored progress is
	    			// cleared. For other rows only the stored progress is cleared, and only with a
	    			// bound cache service. The list redraws when either happened.
	    			boolean handled = false;
	    			boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
	    						playlist.isCurrentIndex(playlistPosition);
		    		if (isCurrentTrack) {
			    		audioService.startIndex = 0;
			    		audioService.setAutoPlay(false);
		    			audioService.seekTo(0);
		    			if (audioCacheService != null) {
		    				String fromURI = playlist.getUri(playlistPosition);
			    			audioCacheService.setItemProgress(fromURI, 0);
		    			}
		    			handled = true;
		    		} else if (audioCacheService != null) {
	    				String fromURI = playlist.getUri(playlistPosition);
		    			audioCacheService.setItemProgress(fromURI, 0);
		    			handled = true;
		    		}
		    		// Now, update the UI if we need to
		    		if (handled) {
		    			RecyclerView.Adapter adapter = playlistView.getAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
		    		}
	    		}
	    		break;
	    	case 19:
	    		// Delete the downloaded file
	    		if (playlist != null) {
	    			// Deletion goes directly to a bound cache service, or else out as a DELETE
	    			// intent.
	    			AudioItem audioItem = playlist.getItem(playlistPosition);
	    			if (audioItem != null) {
	    				if (audioCacheService != null) {
	    					audioCacheService.deleteItem(audioItem.uri);
	    				} else {
	    					// Send the event to the cache service - this may start the service
	                    	Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null,
	                    			getApplicationContext(), AudioCacheService.class);
	                    	deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
	                    	startService(deleteIntent);
	    				}
	    			}
	    	    }
	    		break;
	    	default:
	    		// Unknown groups, and an item id of -1, go to the superclass.
	    		return super.onContextItemSelected(item);
	    }
	    return true;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
       	// Saved state is restored before the playlist is requested, because the load's age limit
       	// depends on whether track info was showing or pending.
       	super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio325136_activity_title);
        // Use a stub to make sure the music controls are added before the ad layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	  stub.setLayoutResource(R.layout.music_controls);
        	  // With NO_ID, the inflated view keeps the id from its own layout.
        	  stub.setInflatedId(View.NO_ID);
       	  View inflateView = stub.inflate();
        	  if (inflateView == null)
        		  stub.setVisibility(View.GONE);
         }

    	if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		if (defaultThemeColor == -1)
			defaultThemeColor = AppInfo.getAccentColor(this);

		// Set to true on config change (e.g. rotation) if track info was being fetched
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// The keys match onSaveInstanceState, including the spelling of LastBad7Html; a
			// non-null saved item means a fetch was in progress.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;
			// Restore the current TrackInfo
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title text goes back into the label.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get any requested track position
		Intent intent = getIntent();
		// Read only on a fresh start, so a recreated activity doesn't replay the requested track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Load the playlist
		needsPlaylistRefresh = false;
		// When the manager is already loading or expanding, no new request is sent and the
		// receiver handles its reply.
		if (!Audio325136_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio325136_track_types,
					R.array.Audio325136_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is showing or pending, load the saved
				// playlist regardless of its age; otherwise accept one
				// up to a day old.
				long daysAgo = (showingTrackInfo || trackInfoPending) ? 0 : 86400000;
				loadPlaylistWithin(daysAgo);
			} else {
				// A non-expandable playlist is built straight from the track resource arrays, with
				// no manager round trip and no refresh item.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = LAST_PLAYLIST_ID;
				Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
					R.array.Audio325136_track_files,
					R.array.Audio325136_track_titles,
					R.array.Audio325136_track_descriptions,
					R.array.Audio325136_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.id = getClass().getName();
				playlist = loadedExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Don't overwrite saved state
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio325136_track_types,
						R.array.Audio325136_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the refresh spinner.
			if (Audio325136_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

       	// Volume keys adjust the music stream while this activity is in front.
       	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();

		// -1 takes the tints from the toolbar theme; onToolbarSwatchReady may replace them later.
		applyToolbarTheme(-1);
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio325136_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

    @Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Builds the two managed dialogs; any other id goes to the superclass.
    	final Dialog dialog;
    	switch (id) {
    		case AudioDialog.DIALOG_PROGRESS:
    			ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			// Cancelling the progress dialog cancels the fetch with interruption and forgets
    			// the item; without a running task, cancelling only closes the dialog.
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dlg) {
    					if (trackInfoTask != null) {
    						trackInfoTask.cancel(true);
    						trackInfoTask = null;
    						trackInfoItem = null;
    						removeDialog(AudioDialog.DIALOG_PROGRESS);
    					}
    				}
    			});
    			dialog = progressDialog;
    			break;
    		case AudioDialog.DIALOG_TRACK_INFO:
    			LayoutInflater inflater = LayoutInflater.from(this);
    			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
    			// can read its scroll position.
    			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
		        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dlg, int which){
   		        		showingTrackInfo = false;
		    		}
		    	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dlg){
   		        		showingTrackInfo = false;
		    		}
		    	}).create();
		        break;
    		default:
    			dialog = super.onCreateDialog(id);
    			break;
    	}
        return dialog;
    }


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs pass through here each time they are shown, so the info view is refilled
		// and the progress dialog starts a new fetch every time.
		super.onPrepareDialog(id, dialog);
    	switch (id) {
    		case AudioDialog.DIALOG_TRACK_INFO:
    			// Fields are filled only while showingTrackInfo is set and the view exists.
    			if (showingTrackInfo) {
    				if (trackInfoView != null) {
    					TextView completeTrackInfoTextView;
    					View hd, ll;
    					completeTrackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
    					if (completeTrackInfoTextView != null) {
        					// An empty or null title falls back to track_has_no_title.
        					String newTitle =  (trackTitle != null && trackTitle.length() > 0) ? trackTitle :
        						getString(R.string.track_has_no_title);
        					completeTrackInfoTextView.setText(newTitle);
    					}

    					hd = trackInfoView.findViewById(R.id.artist_heading);
    					ll = trackInfoView.findViewById(R.id.artist_line);
    					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    					// Each optional field shows its heading, divider line and text only when
    					// the text is non-empty, and hides all three otherwise; the same pattern
    					// repeats for album, year, shoutcast and description.
    					if (trackArtist != null && trackArtist.length() > 0) {
    						if (hd != null) hd.setVisibility(View.VISIBLE);
    						if (ll != null) ll.setVisibility(View.VISIBLE);
    						if (artistTextView != null) {
    							artistTextView.setText(trackArtist);
    							artistTextView.setVisibility(View.VISIBLE);
    						}
    					} else {
							if (hd != null) hd.setVisibility(View.GONE);
	   						if (ll != null) ll.setVisibility(View.GONE);
    						if (artistTextView != null)
    							artistTextView.setVisibility(View.GONE);
    					}

    					hd = trackInfoView.findViewById(R.id.album_heading);
    					ll = trackInfoView.findViewById(R.id.album_line);
    					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
    					if (trackAlbum != null && trackAlbum.length() > 0) {
    						if (hd != null) hd.setVisibility(View.VISIBLE);
    						if (ll != null) ll.setVisibility(View.VISIBLE);
    						if (albumTextView != null) {
    							albumTextView.setText(trackAlbum);
    							albumTextView.setVisibility(View.VISIBLE);
    						}
    					} else {
							if (hd != null) hd.setVisibility(View.GONE);
	   						if (ll != null) ll.setVisibility(View.GONE);
    						if (albumTextView != null)
    							albumTextView.setVisibility(View.GONE);
    					}

    					hd = trackInfoView.findViewById(R.id.year_heading);
    					ll = trackInfoView.findViewById(R.id.year_line);
    					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
    					if (trackYear != null && trackYear.length() > 0) {
    						if (hd != null) hd.setVisibility(View.VISIBLE);
    						if (ll != null) ll.setVisibility(View.VISIBLE);
    						if (yearTextView != null) {
    							yearTextView.setText(trackYear);
    							yearTextView.setVisibility(View.VISIBLE);
    						}
    					} else {
							if (hd != null) hd.setVisibility(View.GONE);
	   						if (ll != null) ll.setVisibility(View.GONE);
    						if (yearTextView != null)
    							yearTextView.setVisibility(View.GONE);
    					}

    					hd = trackInfoView.findViewById(R.id.shoutcast_heading);
    					ll = trackInfoView.findViewById(R.id.shoutcast_line);

    					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    					if (trackShoutcast != null && trackShoutcast.length() > 0) {
    						if (hd != null) hd.setVisibility(View.VISIBLE);
    						if (ll != null) ll.setVisibility(View.VISIBLE);
    						if (shoutcastTextView != null) {
        						shoutcastTextView.setText(trackShoutcast);
    							shoutcastTextView.setVisibility(View.VISIBLE);
    						}
    					} else {
							if (hd != null) hd.setVisibility(View.GONE);
	   						if (ll != null) ll.setVisibility(View.GONE);
    						if (shoutcastTextView != null)
    							shoutcastTextView.setVisibility(View.GONE);
    					}

    					hd = trackInfoView.findViewById(R.id.description_heading);
    					ll = trackInfoView.findViewById(R.id.description_line);
    					TextView descriptionTextView;
    					descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
    					if (trackDescription != null && trackDescription.length() > 0) {
    						if (hd != null) hd.setVisibility(View.VISIBLE);
    						if (ll != null) ll.setVisibility(View.VISIBLE);
    						if (descriptionTextView != null) {
    							descriptionTextView.setText(trackDescription);
        						descriptionTextView.setVisibility(View.VISIBLE);
	    			    		// The scroll is posted so it runs after the new text is laid out,
	    			    		// restoring the offset saved across recreation.
	    			    		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    						if (scrollView != null) scrollView.post(new Runnable() {
               		 	            @Override
               		 	            public void run() {
               		 	            	scrollView.scrollTo(0, Audio325136.this.trackInfoScrollY);
               		 	           }
               		        	});
    						}
    					} else {
							if (hd != null) hd.setVisibility(View.GONE);
	   						if (ll != null) ll.setVisibility(View.GONE);
    						if (descriptionTextView != null)
    							descriptionTextView.setVisibility(View.GONE);
    					}
    				}
    			}
    			break;
    		case AudioDialog.DIALOG_PROGRESS: {
    			// Start fetching the metadata of the selected item
    			final AudioItem audioItem = this.trackInfoItem;
    			// Picks the fetch. A live item downloads stream metadata unless its uri equals
    			// lastBadHtml, in which case empty metadata is shown. An asset reads its tags from
    			// a file descriptor, and anything else goes to FileInfoTask with its uri. Each
    			// path returns, skipping the failure post at the end.
    			if (audioItem != null) {
    				if (audioItem.source.isLive()) {
    					if (hasNewHtml(audioItem.uri)) {
    						this.trackInfoItem = audioItem;
    						Audio325136MetadataDownloadCallback streamCallback = new Audio325136MetadataDownloadCallback(this, audioItem);
    						MetadataTask metadataTask = new MetadataTask(streamCallback);
    						trackInfoTask = metadataTask;
    						metadataTask.execute(new String[]{audioItem.uri});
    						return;
    					}
    					showTrackInfo(audioItem, TrackMetadata.empty());
    					return;
    				}
    				this.trackInfoItem = audioItem;
    				Audio325136TrackInfoLoadedCallback infoCallback = new Audio325136TrackInfoLoadedCallback(this, audioItem);
    				if (audioItem.isAsset()) {
    					AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
    					trackInfoTask = assetTask;
    					try {
    						String fileName = audioItem.uri;
    						String folder = playlist != null ? playlist.folder : null;
    						// Example: folder 'tracks' and uri 'a.mp3' give 'tracks/a.mp3'; a null
    						// or empty folder gives 'a.mp3'.
    						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
    						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
    						return;
    					} catch (IOException e) {
    						// When the asset can't be opened, the pending task and item are
    						// cleared before the fallback runnable is posted.
    						e.printStackTrace();
    						trackInfoTask = null;
    						this.trackInfoItem = null;
    						if (uiHandler != null)
    							uiHandler.post(new Audio325136ShowTrackInfoRunnable(this, audioItem));
    						return;
    					}
    				}
    				FileInfoTask fileTask = new FileInfoTask(infoCallback);
    				trackInfoTask = fileTask;
    				fileTask.execute(new String[]{audioItem.uri});
    				return;
    			}
    			// Reached only when no item is pending.
    			if (uiHandler != null)
    				uiHandler.post(new Audio325136UnableToGetTrackInfoRunnable(this));
    			break;
    		}
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share action is forced onto the action bar with its icon; otherwise it
		// is removed.
		if (showShareAction) {
			// Always show the share action on the action bar.
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when needRefreshAction is set, and a spinner requested
		// earlier starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// Handled items return true; anything left unhandled goes to the superclass.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
	    	case R.id.repeat_mode_all:
	    	case R.id.repeat_mode_off:
	    	case R.id.repeat_mode_single:
	    		Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
	    		switch (item.getItemId()) {
	    		case R.id.repeat_mode_all:
	    			mode = Playlist.RepeatMode.ALL_TRACKS;
	    			break;
	    		case R.id.repeat_mode_off:
	    			mode = Playlist.RepeatMode.OFF;
	    			break;
	    		case R.id.repeat_mode_single:
	    			mode = Playlist.RepeatMode.ONE_TRACK;
	    			break;
	    		}
	    		// The repeat mode is applied only when a playlist exists; otherwise the item falls
	    		// through to the superclass.
	    		if (playlist != null) {
	    			setRepeatMode(mode, null);
	    			handled = true;
	    		}
	    		break;
	    	case R.id.share:
	    		String text = "";
				// The share text prefers the service's now-playing text, unless it is empty or the
				// no-track text, plus the uri of a remote item. Next comes the playlist's current
				// item, and last the app name.
				if (audioService != null && audioService.hasTrack()) {
					String albumTrack = audioService.getNowPlayingText();
					if (albumTrack != null && albumTrack.length() > 0 &&
					   !albumTrack.equals(getString(R.string.no_track)))  {
						text = getString(R.string.listening_to, albumTrack);
					}
					AudioItem currentRadioItem = audioService.getCurrentItem();
					if (currentRadioItem != null && currentRadioItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text +=  currentRadioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedPlaylistItem = playlist.getCurrentItem();
					text = getListeningText(selectedPlaylistItem);
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultThemeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	    		startActivity(shareIntent);
	    		handled = true;
	    		break;
	    	case R.id.shuffle_mode_off:
	    	case R.id.shuffle_mode_on:
	    		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    		switch (item.getItemId()) {
	    		case R.id.shuffle_mode_off:
	    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    			break;
	    		case R.id.shuffle_mode_on:
	    			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	    			break;
	    		}
	    		// handled stays false here, so after the mode is set the selection also reaches
	    		// the superclass.
	    		setShuffleMode(shuffleMode, null);
	    		break;
	    	case R.id.stop:
	    		if (audioService != null) {
	    			// Don't check for playing the current playlist as we
	    			// need to handle the case of playing tracks not in
	    			// the current activity playlist.
	    			startService(
						new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
	    		}
	    		handled = true;
	    		break;
	    }

		if (!handled) {
		    if (super.onOptionsItemSelected(item)) {
		    	return true;
		    } else {
		        return false;
			}
		}
		return true;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Checks the submenu entries that match the stored shuffle and repeat modes each time the
    	// menu opens.
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if (menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
    		if (subMenu != null) {
        		menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (menuItem != null)
        			menuItem.setChecked(true);
        	}
    	}

    	menuItem = menu.findItem(R.id.repeat_mode);
    	if (menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
    		if (subMenu != null) {
    	    	int id = R.id.repeat_mode_off;

    	    	switch (getRepeatMode()) {
    	    	case OFF:
    	    		id = R.id.repeat_mode_off;
    	    		break;
    	    	case ALL_TRACKS:
    	    		id = R.id.repeat_mode_all;
    	    		break;
    	    	case ONE_TRACK:
    	    		id = R.id.repeat_mode_single;
    	    		break;
    	    	}
        		menuItem = subMenu.findItem(id);
        		if (menuItem != null)
        			menuItem.setChecked(true);
        	}
    	}
		return super.onPrepareOptionsMenu(menu);
    }


	@Override
	public void onClick(View view) {
		// Transport buttons act on the service; previous and next fall back to moving the local
		// selection when another playlist is playing.
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null)
				return;
			// The service is handed our playlist before the play action, which starts at the
			// playlist's current index, or at 0 without a playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			// Start from the playlist's current track
       	    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
       			playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            startService(intent);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
       	} else if (id == R.id.pause) {
       		if (audioService != null)
                startService(
    				new Intent(audioService.getPauseAction(), null, this,
    				audioService.getClass()));
    	} else if (id == R.id.stop) {
    		if (audioService != null)
                startService(
    				new Intent(audioService.getStopAction(), null, this,
    				audioService.getClass()));
       	} else if (id == R.id.prev) {
			// When this playlist plays, previous and next go to the service. Otherwise they only
			// move the local selection and redraw, or show a toast when there is no playlist.
			if (isPlayingCurrentPlaylist())
                startService(
    				new Intent(audioService.getRewindAction(), null, this,
    				audioService.getClass()));
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist())	{
                startService(
    				new Intent(audioService.getSkipAction(), null, this,
    				audioService.getClass()));
    		} else if (playlist != null) {
    			playlist.advance(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = playlistView.getAdapter();
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
    		} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {

			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
			// new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			// Advance the repeat state.
			switch (mode) {

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int	requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen. With access granted, the held
		// ringtone request continues into the storage permission flow; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
			} else {
		       	pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
       // Codes 1 to 3 come from handleRingtonePermission; empty results or a denial set nothing.
       switch (requestCode) {
           case 1:
           case 2:
           case 3:
           {
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	   switch (requestCode) {
		    	   case 1:
		    		   setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		    		   break;
		    	   case 2:
		    		   setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    		   break;
		    	   case 3:
		    		   setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		    		   break;
            	   }
               }
               break;
           }

           default:
           {
        	   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	   break;
           }
       }
   		// The held request is cleared after every result, including codes passed to the
   		// superclass.
   		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    @Override
	public void onBackPressed() {
    	super.onBackPressed();
    }


	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause keeps the list position and playback state for the next start.
		savePlaybackState();
		retainingInstance = false;
	}

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only when present; onCreate treats its presence as a fetch in
		// progress.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise nothing is
		// stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action unless the service is bound or a bind is already in flight.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start, guarded by its null field, which onStop
		// resets.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325136.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// With no service yet this shows the idle state; onServiceConnected refreshes the controls
		// again.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio325136_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			// Unbinding also covers a bind still in flight.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		stopProgressBlink();
		// The views cleared here are looked up again by refreshPlayerUi and setTrackTitle.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// If the playlist is expandable, refresh the playlist.
		if (playlistExpandable) {
			AdHelper.refresh();
			// An already expanded playlist is expanded again and a saved one is reloaded with the
			// one-day limit; other statuses do nothing.
			PlaylistStatus status = Audio325136_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
					loadPlaylistWithin(86400000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

 	@Override
 	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
  	}

 	@Override
 	protected void onToolbarSwatchReady(int primarySwatchColor, int vibrantTextColor) {
		// A swatch of -1 leaves the controls background unchanged. The tint update always runs,
		// and a vibrant color of -1 derives the tints from the toolbar theme.
		if (primarySwatchColor != -1) {
			toolbarColor = primarySwatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(vibrantTextColor);
 	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu entries at all. Each entry's item id is the position, and
		// its group id is the action that onContextItemSelected handles.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)  {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry appears only on phone devices.
		if (canSetRingtone && isPhoneDevice()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	// Static accessors kept for callers outside this class.

	static int clearAutoPlayTrack(Audio325136 audio) {
		// Each clear or reset helper below sets one field and returns the value it stored.
		audio.autoPlayTrack = -1;
		return -1;
	}

	static boolean clearNeedsPlaylistRefresh(Audio325136 audio) {
		audio.needsPlaylistRefresh = false;
		return false;
	}

	static CacheSession clearPendingCallback(Audio325136 audio) {
		audio.pendingCallback = null;
		return null;
	}

	static void setTrackInfo(Audio325136 audio, AudioItem item, TrackMetadata metadata) {
		audio.setTrackInfo(item, metadata);
	}

	static boolean isCachedFileAvailable(Audio325136 audio, String fileName) {
		// False when the cache service isn't bound or the name is null or empty; otherwise it
		// reports whether the cache path exists.
		return audio.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audio.audioCacheService.getItemPath(fileName)).exists();
	}

	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	static void showTrackInfo(Audio325136 audio, AudioItem item, TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	static void mergePlaylists(Audio325136 audio, Playlist playlist) {
		audio.mergePlaylists(playlist);
	}

	static int clearPendingRequestCode(Audio325136 audio) {
		audio.pendingRequestCode = -1;
		return -1;
	}

	static int clearPendingTrackIndex(Audio325136 audio) {
		audio.pendingTrackIndex = -1;
		return -1;
	}

	static int resetTrackInfoScrollY(Audio325136 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Audio325136 audio) {
		audio.trackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio325136 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	static void resetSeekBar(Audio325136 audio) {
		// seekBar is looked up again, since onStop clears it.
		if (audio.seekBar == null)
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		if (audio.seekBar != null)
			audio.seekBar.setProgress(0);
		audio.setCurrentTime("0:00");
	}

	static void startProgressBlinker(Audio325136 audio) {
		if (audio.progressBlinker != null)
			audio.progressBlinker.start();
	}

	static void updateModeIndicators(Audio325136 audio) {
		// The indicators follow the stored modes, not the playlist's fields.
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}
}
