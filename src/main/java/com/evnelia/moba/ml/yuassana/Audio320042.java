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

import com.evnelia.moba.ml.yuassana.AudioService.PlaybackState;
import com.evnelia.moba.ml.yuassana.CacheItem.CacheState;
import com.evnelia.moba.ml.yuassana.Playlist.RepeatMode;
import com.evnelia.moba.ml.yuassana.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons (onClick) and for row clicks and row
 * context menus raised by PlaylistAdapter.
 */
public class Audio320042 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Used only by isParentReachable, which asks it about the "material" theme for this activity.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Receives the manager's replies; the playlist is not carried in the intent but read from
	 * Audio320042_PlaylistManager.getSharedPlaylist(), so the shared slot must hold the result
	 * when the broadcast arrives.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// started decides whether the service is handed the new playlist and reset at the end
			// of the branch.
			boolean started = true;
			if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The null check on audioService also keeps the later setPlaylist call off a null
				// service. A service with no playlist leaves started true, while a service holding
				// a playlist that isSameAs reports as different sets it false, so that playback is
				// not replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					started = false;
				}
				//
				// Get the repeat and shuffle mode from preferences
				RepeatMode tempRepeatMode = getRepeatMode();
				ShuffleMode tempShuffleMode = getShuffleMode();
				//
				// Get the playlist from the playlist manager and set the
				// repeat and shuffle mode
				Playlist loadedPlaylist = Audio320042_PlaylistManager.getSharedPlaylist();
				// An empty shared slot leaves the current playlist, adapter and icons untouched.
				if (loadedPlaylist != null) {
					Audio320042.this.playlist = loadedPlaylist;
					// The modes read from preferences overwrite whatever the loaded playlist
					// carried, so the user's last toggle always wins over the file.
					Audio320042.this.playlist.repeatMode = tempRepeatMode;
					Audio320042.this.playlist.shuffleMode = tempShuffleMode;
					// The playlist field already points at the new list here, so
					// syncServicePlaylist compares the service's list against it when deciding
					// whether to carry over the current track index.
					syncServicePlaylist(Audio320042.this.playlist);
					refreshAdapter();
					//
					// Update the indicators for shuffle mode
					updateShuffleIcon(getShuffleMode());
					//
					// Update the indicators for repeat mode
					updateRepeatIcon(getRepeatMode());
					//
					// Save the playlist
					savePlaylistToService();

					if (started) {
						//
						// Now give the loaded playlist to the service
						audioService.setPlaylist(Audio320042.this.playlist);
						// Each place in this class that hands a playlist to the service also
						// resets startIndex to 0 right after.
						audioService.startIndex = 0;
					}
					// Runs after the hand-over so the seek bar, times and title reflect the
					// service's state for the new list.
					refreshPlaybackUi();
					//
					// If the service is paused, allow the current time text to blink
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was delivered, so the playlist is rebuilt from the resource
				// arrays; expandPlaylist also shows the refresh progress item.
				expandPlaylist();
			} else if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as the loaded case, but without the save request, because the
				// expand request itself asks the manager to save after expanding, and without the
				// playback UI refresh and blink start.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					started = false;
				}
				RepeatMode tempRepeatMode = getRepeatMode();
				ShuffleMode tempShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio320042_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					Audio320042.this.playlist = expandedPlaylist;
					Audio320042.this.playlist.repeatMode = tempRepeatMode;
					Audio320042.this.playlist.shuffleMode = tempShuffleMode;
					syncServicePlaylist(Audio320042.this.playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (started) {
						audioService.setPlaylist(Audio320042.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the shared slot is empty, so the progress item started by
				// expandPlaylist is always collapsed.
				hideRefreshItem();
			} else if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.ERROR".equals(action)) {
				String actionStatus = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				if (actionStatus != null) {
					// The STATUS extra must be a PlaylistStatus constant name; Enum.valueOf throws
					// IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
					// effect: it collapses the refresh progress item.
					PlaylistStatus status = PlaylistStatus.valueOf(actionStatus);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is dropped unless the service holds this activity's playlist, so playback of
	 * another playlist never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold a PlaybackState name; PlaybackState.valueOf throws on
				// null or an unknown name.
				String stateString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				switch (PlaybackState.valueOf(stateString)) {
				// While a new track prepares, the title switches to the service's now-playing
				// text, and the bar and time are zeroed so the previous track's position is not
				// shown.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					//
					// Update the play button
					updatePlayButtons(true);
					//
					// Stop the "blinking" of the current time
					stopBlink();
					//
					// Make sure the progress bar is set to zero
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					//
					// Update the play button
					updatePlayButtons(true);
					//
					// Stop the "blinking" of the current time
					stopBlink();
					break;
				// Paused starts the blink timer, which toggles the visibility of the current time
				// text on each tick until stopBlink is called.
				case Paused:
					updatePlayButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				case Stopped:
					// onStop clears progressBar, so the view is looked up again before it is
					// reset.
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					//
					// Stop the "blinking" of the current time
					stopBlink();
					//
					// Clear the title text unless it already shows "no track"
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				default:
					break;
				}
				// After any state change the rows are redrawn so per-row indicators follow the
				// player. recyclerView is assumed non-null, as it is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// The position is in the same units as the seek bar's max, which
					// refreshPlaybackUi sets from audioService.getDuration().
					int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				if (titleString == null || titleString.length() == 0) {
					//
					// Either there was no extra to retrieve, or we got an empty String.
					// In both cases, set the title text to the "no_track" String
					titleString = getString(R.string.no_track);
				} else {
					//
					// If the current playback state is Stopped, clear the title
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						titleString = "";
					}
				}
				setTitleText(titleString);
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line in place of the track name.
				String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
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

	/**
	 * Task that syncs what is known about the items in the cache with what is in the cache folders.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(); doInBackground and onPostExecute read everything
		 * through this reference.
		 */
		Audio320042 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reconciles each playlist item's cache record with the files on disk and, when the
			// service is bound, with the player's state; the Boolean it returns tells
			// onPostExecute whether to redraw the list.
			Playlist currentList = activity.playlist;
			boolean changes = false;
			if (currentList != null && activity.cacheService != null) {
				// File existence is only checked when willingToDownload is true; otherwise
				// fileExists stays false, so every cached item has its flag cleared and every
				// DOWNLOADED item drops to NONE.
				boolean willingToDownload = NetworkUtils.isCacheAllowed();
				boolean willingToBuffer = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service holds another playlist, currentItem becomes
					// AudioItem.empty() as the value each item is matched against.
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each step so a task cancelled in onStop stops
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.matches(currentItem);
							if (activity.cacheService.isItemReady(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// An item flagged as cached whose file is missing loses the flag.
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (willingToDownload && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filepath = activity.cacheService.getItemPath(cacheItem.fileName);
										File cachedFile = new File(filepath);
										fileExists = cachedFile.exists();
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										changes = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (willingToDownload && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filepath = activity.cacheService.getItemPath(cacheItem.fileName);
										File cachedFile = new File(filepath);
										fileExists = cachedFile.exists();
									}
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheState.NONE);
									}
									changes = true;
								}
								CacheState state = cacheItem.state;
								// Queued items resume downloading only when buffering is allowed,
								// the item is downloadable and its source is not live.
								if (willingToBuffer && state == CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.source.isLive()) {
											activity.cacheService.downloadFile(item.uri);
										}
									}
								} else {
									// PLAYING or STREAMING marks left on any item other than the
									// service's current track of this playlist are reset to
									// STOPPED.
									if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
										if (!currentPlaylist || !currentTrack) {
											activity.cacheService.setItemState(uri, CacheState.STOPPED);
											changes = true;
										}
									}
								}
							}
							// The current track's cache state is forced to match the player even
							// if its cache record was not ready: STREAMING or PLAYING while
							// playing, PAUSED while paused, unchanged otherwise.
							if (currentPlaylist && currentTrack) {
								//
								// Make sure the state for this item matches the player's state
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(uri, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(uri, CacheState.PLAYING);
									}
									changes = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheState.PAUSED);
									changes = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file reconciliation runs; queued downloads
					// and playback states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isItemReady(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (willingToDownload && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filepath = activity.cacheService.getItemPath(cacheItem.fileName);
										File cachedFile = new File(filepath);
										fileExists = cachedFile.exists();
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										changes = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (willingToDownload && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filepath = activity.cacheService.getItemPath(cacheItem.fileName);
										File cachedFile = new File(filepath);
										fileExists = cachedFile.exists();
									}
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
										changes = true;
									} else {
										activity.cacheService.setItemState(uri, CacheState.NONE);
										changes = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean reaches onPostExecute as the result object.
			return new Boolean(changes);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Copy of the text last passed to setTitleText, kept even when the title view is missing;
	 * compared with the "no track" string and saved in instance state.
	 */
	private String statusText;
	/**
	 * The activity's own playlist; after the service connects it may be the very object the
	 * service plays.
	 */
	private Playlist playlist;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	/**
	 * Set and cleared only by cacheConnection.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSession cacheHelper;
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors at the end of onCreate.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is raised before bindService and serviceBound on connection; onStart binds
	 * only when both are false and onStop clears both, so a pending bind is never started twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate which entries onCreateItemContextMenu adds and which actions
	 * onContextItemSelected performs.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The visibility the next blink tick will apply.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Toggles the visibility of the current time text while playback is paused
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once per second: it reposts itself with a 1000 ms delay while the service
	 * reports playing and stops rescheduling once it does not.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows "0:00"; the -1 given to setProgress is clamped by the
					// progress bar to its minimum.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						//
						// Schedule the next update
						progressBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; cleared once playTrack has
	 * been called for it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Passed to AppInfo.getAppName when a share text needs the app name.
	 */
	int appNameId = -1;

	/**
	 * @param item
	 * @return The text to be used when sharing the track
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackString = "";
		if (item != null) {
			String titleString = item.title;
			if (titleString != null && titleString.length() > 0) {
				String artistString = item.artist;
				String albumString = item.album;
				String yearString = item.year;
				boolean haveArtist = artistString != null && artistString.length() > 0;
				boolean haveAlbum = albumString != null && albumString.length() > 0;
				boolean haveYear = yearString != null && yearString.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					//
					// Start with the title
					trackString = titleString + " (";
					if (haveArtist) {
						trackString += artistString;
						if (haveAlbum) {
							trackString += (", " + albumString);
						}
						if (haveYear) {
							trackString += (", " + yearString);
						}
					} else {
						if (haveAlbum) {
							trackString += albumString;
							if (haveYear) {
								trackString += (", " + yearString);
							}
						} else if (haveYear) {
							trackString += yearString;
						}
					}
					trackString += ")";
				} else {
					trackString = titleString;
				}
				if (item.isRemote()) {
					if (trackString.length() > 0) {
						trackString += " ";
					}
					trackString += item.uri;
				}
			} else {
				String mediaUriString = item.uri;
				if (mediaUriString != null && mediaUriString.length() > 0) {
					trackString = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackString);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * @param type
	 *            The ringtone type
	 * @return The name for the specified ringtone type
	 */
	private String getRingtoneTypeName(int type) {
		int resid = R.string.ringtone;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resid = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	/**
	 * The action bar item that is shown while the playlist is being refreshed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item and showRefreshItem clears the flag.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * Enables saving in onStop and reloading or re-expanding in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Makes refreshAdapter or onServiceConnected play track 0 once; onCreate sets it false.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		//
		// The position parameter tells which item was long-clicked
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				//
				// Set the context menu header and add the track info
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			//
			// Add the ringtone option, if configured to do so
			if (ringtoneAllowed) {
				// The ringtone entry is offered only on devices isPhone accepts.
				if (isPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			//
			// Add the notification sound option, if configured to do so
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			//
			// Add the Alarm option, if configured to do so
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			//
			// Add the share option, if configured to do so
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320042_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Keep a ringtone request alive across the permission dialog, the system settings screen and
	 * the permission result; -1 means none pending, and each path that completes or declines
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Requires WRITE_EXTERNAL_STORAGE. If it is granted, the code acts at once (1 ringtone, 2
	 * notification, 3 alarm); otherwise the request code, which equals the context menu group id,
	 * is sent to requestPermissions and onRequestPermissionsResult finishes the job. Example:
	 * group 2 on row 5 without permission stores (2, 5), and a grant later calls
	 * setRingtoneFromMenu(5, TYPE_NOTIFICATION).
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		//
		// Save the requestCode and trackIndex
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// One listener serves both buttons, so which tells OK from Cancel; only OK
						// goes on to ask for the permission.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio320042.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						//
						// Clear the requestCode and trackIndex
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Here the pending values stay set until onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			//
			// Clear the requestCode and trackIndex
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Loads the playlist from its saved file.
	 * 
	 * @param maxAgeMillis
	 *            The maximum age of the playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.action.LOAD", null, this, Audio320042_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320042_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * @return {@code true} if the specified URI differs from the last one that triggered a bad response.
	 */
	private boolean isNewHtml(String html) {
		boolean newTrack = true;
		if (html == null) {
			newTrack = false;
		}
		if (newTrack && html != null) {
			newTrack = !html.equals(lastBadHtml);
		}
		return newTrack;
	}

	/**
	 * Saved and restored in instance state under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose track info is being fetched; onPrepareDialog reads it for the progress dialog and
	 * it is saved as a parcelable so the fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Second gate for ringtone actions on API 23 and later: opens the system write-settings screen
	 * for this package, and onActivityResult with WRITE_SETTINGS_CODE rechecks the permission and
	 * continues with setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		//
		// Save the requestCode and trackIndex
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showChoiceDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
					startActivityForResult(intent, WRITE_SETTINGS_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					//
					// Clear the requestCode and trackIndex
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//
				// Clear the requestCode and trackIndex
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Static entry points that take the activity explicitly; each clearing helper resets one field
	 * and returns that field's new value (0 or null).
	 */
	static void showTrackInfoDialog(Audio320042 activity, AudioItem item, TrackMetadata metadata) {
		activity.showTrackInfoDialog(item, metadata);
	}

	static int resetTrackInfoScrollY(Audio320042 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio320042 activity) {
		activity.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearPendingTask(Audio320042 activity) {
		activity.pendingTask = null;
		return null;
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 * 
	 * @param item
	 *            The {@link AudioItem} whose info is shown
	 * @param metadata
	 *            The stream metadata, if any
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					String shoutcastText;
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineBreaks = System.getProperty("line.separator");
						// With metadata, a non-empty stream title goes under the item title after
						// two line breaks, e.g. "Radio" and "Now on air" become "Radio", a blank
						// line, then "Now on air"; the status text lists online state, current and
						// unique listeners, peak, maximum and bitrate on separate lines.
						trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineBreaks + lineBreaks + metadata.getStreamTitle() : item.title;
						shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineBreaks + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
								+ lineBreaks + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
								+ lineBreaks + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
								+ lineBreaks + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those three rows for dialogs shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Refreshes the state of the shuffle button in the music controls
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Refreshes the state of the repeat button in the music controls
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				//
				// Repeat one track
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				//
				// Repeat All tracks
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the playlist's repeat mode and saves it to preferences.
	 * 
	 * @param mode
	 *            The requested {@link RepeatMode}
	 */
	private void applyRepeatMode(RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		//
		// Update the button
		updateRepeatIcon(mode);
		//
		// Save the mode in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		//
		// Show a toast, if necessary
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Sets the playlist's shuffle mode and saves it to preferences.
	 * 
	 * @param mode
	 *            The requested {@link ShuffleMode}
	 */
	private void applyShuffleMode(ShuffleMode mode, String toastString) {
		//
		// Set the shuffle mode of the current playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		//
		// Set the shuffle mode of the audio service's playlist
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
				currentPlaylist.shuffle();
			}
		}
		//
		// Update the button
		updateShuffleIcon(mode);
		//
		// Save the mode in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		//
		// Show a toast, if necessary
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Shows the dialog with the specified message and choices.
	 * 
	 * @param message
	 *            The dialog message
	 * @param listener
	 *            The dialog onClick listener
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Refreshes the state of the play/pause buttons in the music controls
	 */
	private void updatePlayButtons(boolean isPlayActive) {
		boolean isPlayingMyPlaylist = isPlayActive && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingMyPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingMyPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast instance is reused and its text replaced, so quick repeated toggles update a
	 * single toast instead of queuing several.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means derive the active colour from the toolbar theme's text colour; the
	 * inactive colour is the theme's secondary colour relative to it, or equal to the active one
	 * when the theme attribute is missing.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int attrID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attrID != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attrID));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int attrID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attrID != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attrID), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Sets the ringtone, notification sound, or alarm sound, for the specified index.
	 * 
	 * @param index
	 *            The zero-based playlist index
	 * @param type
	 *            One of the constant values defined by {@link RingtoneManager}, indicating the type of ringtone
	 */
	private void setRingtoneFromMenu(int index, int type) {
		//
		// Check for an external storage that we can actually write to
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						String typeName = getRingtoneTypeName(type);
						String text = getString(R.string.unable_to_set_live_stream, typeName);
						Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					int resID = R.string.error_could_not_get_selected_item;
					Toast toast = Toast.makeText(this, resID, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				int resID = R.string.error_no_playlist;
				Toast toast = Toast.makeText(this, resID, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Plays the specified track.
	 * 
	 * @param listIndex
	 *            The zero-based playlist index
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter's positions are assumed to match playlist indexes.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", listIndex);
			startService(intent);
			//
			// Reset the title view
			titleView = null;
			//
			// Make sure we're bound to the audio service
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * The playlist travels through the manager's static shared slot, not the intent, so it is
	 * placed there before the SAVE action is started.
	 */
	private void savePlaylistToService() {
		final Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.action.SAVE", null, this, Audio320042_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320042_playlist.json");
		Audio320042_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives the specified playlist to the audio service, keeping the service's current track if it is in the
	 * playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * statusText is updated even when the view is not found, so checks against the "no track"
	 * string stay correct.
	 */
	private void setTitleText(String titleString) {
		statusText = titleString;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleString);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String maxTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(maxTime);
		}
	}

	/**
	 * Request code for the write-settings screen, distinct from the 1 to 3 codes used for
	 * permission requests.
	 */
	private static final int WRITE_SETTINGS_CODE = 50;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * @return The playlist's repeat mode.
	 */
	private RepeatMode getRepeatMode() {
		//
		// Read from preferences
		RepeatMode tempMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			tempMode = RepeatMode.valueOf(storedMode);
		}
		if (tempMode == null) {
			//
			// Get the current playlist's mode
			if (playlist != null) {
				tempMode = playlist.repeatMode;
			} else if (audioService != null) {
				tempMode = audioService.getRepeatMode();
			} else {
				tempMode = RepeatMode.OFF;
			}
		}
		return tempMode;
	}

	/**
	 * @return The playlist's shuffle mode.
	 */
	private ShuffleMode getShuffleMode() {
		//
		// Read from preferences
		ShuffleMode tempMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			tempMode = ShuffleMode.valueOf(storedMode);
		}
		if (tempMode == null) {
			//
			// Get the current playlist's mode
			if (playlist != null) {
				tempMode = playlist.shuffleMode;
			} else if (audioService != null) {
				tempMode = audioService.getShuffleMode();
			} else {
				tempMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return tempMode;
	}

	/**
	 * Saves the list position and the playlist's playback state.
	 */
	private void savePlaybackState() {
		//
		// Save the current view position
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is fully visible, in the
			// activity's own preferences (not the getPrefs file); refreshAdapter scrolls back to
			// it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					String key = "listIndex";
					editor.putInt(key, listIndex);
					if (playlist != null) {
						key = "playerState";
						PlaybackState playerState = playlist.playbackState;
						// The playlist's playbackState must be non-null here, since name() is
						// called on it.
						editor.putString(key, playerState.name());
						key = "currentTrack";
						editor.putInt(key, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist isSameAs this one, whatever the playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 (M) writing system settings needs no runtime check, so the result is
		// always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; otherwise any phone type other than
		// PHONE_TYPE_NONE does.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the refresh progress in the action bar item, or sets a flag to do it once the item exists.
	 */
	private void showRefreshItem() {
		// Before the options menu is created refreshMenuItem is null, so only the flag is set.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Removes the refresh progress from the action bar item, if visible.
	 */
	private void hideRefreshItem() {
		// The flag is cleared even when there is no item, so a later menu creation does not start
		// the progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Stops the "blinking" of the current time and leaves it visible.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets up the UI to the current state of the player.
	 */
	private void refreshPlaybackUi() {
		// The bar is looked up on every call because onStop clears the cached reference.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			// When the service holds this playlist the bar is enabled and filled from the service;
			// otherwise everything is reset to a disabled bar, "0:00" times and the "no track"
			// title.
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);

				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing or "no track" is shown, so a message
					// set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String titleString = audioService.getNowPlayingText();
						setTitleText(titleString);
					}
					int position = audioService.getPosition();
					String timeString = "";
					if (position != -1) {
						progressBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						progressBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeString = TimeFormatter.format(duration);
					} else {
						timeString = "0:00";
					}
					setTotalTimeText(timeString);
					if (audioService.isPlaying()) {
						//
						// Schedule the next update
						progressBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				// A new listener replaces the previous one on every refresh; only user drags seek,
				// and only while the service holds this playlist.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						//
						// If this was not triggered by a user interaction, then do nothing
						if (!fromUser || audioService == null) {
							return;
						}
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						String timeString = TimeFormatter.format(progress);
						setCurrentTimeText(timeString);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				//
				// Update the play buttons
				updatePlayButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				//
				// Update the play buttons
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				//
				// Stop the "blinking" of the current time
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resource arrays.
	 */
	private void expandPlaylist() {
		// The intent uses the application context; the resource array ids and the
		// save-after-expand flag tell the manager what to expand and that it should save the
		// result.
		final Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320042_PlaylistManager.class);
		// The placeholder playlist is built with the same key, modes and class-name id as the
		// direct build in onCreate and goes into the shared slot before the EXPAND request starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio320042/playlist_771580_688754_320042";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio320042_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320042_track_files);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320042_track_titles);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320042_track_descriptions);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320042_track_types);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320042_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Sets the adapter to the current playlist. If the list view has not been created yet, the method returns without
	 * doing anything.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320042));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				//
				// Update the model
				adapter.setPlaylist(playlist);
			}
		}
		//
		// Restore the last view position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "listIndex";
			int listIndex = prefs.getInt(key, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// An explicit autoplay track plays if the service is stopped, or paused on a different
			// playlist; either way it is cleared, so it fires at most once. Example: extra
			// AutoPlayTrack=2 with a stopped service calls playTrack(2) and resets it to -1.
			if (autoPlayTrack >= 0) {
				boolean serviceIsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!serviceIsSame) {
						playTrack(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean serviceIsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!serviceIsSame) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's resultCode is ignored; permission is rechecked directly. If
		// granted and a request is pending, the storage permission step follows; otherwise the
		// pending request is dropped.
		if (requestCode == WRITE_SETTINGS_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts the current index; prev and next go to the
	 * service only when it holds this playlist, otherwise they just move the local cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int resID = R.string.error_no_playlist;
				Toast toast = Toast.makeText(this, resID, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int resID = R.string.error_no_playlist;
				Toast toast = Toast.makeText(this, resID, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.indicator_shuffle) {
			ShuffleMode currentMode = getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (currentMode == ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode currentMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each step.
			switch (currentMode) {
			case OFF:
				applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @return The SharedPreferences object that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		// A named preferences file for the modes, separate from the getPreferences file that holds
		// the list position and playback state.
		return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		//
		// The index is stored in the item itself
		int index = item.getItemId();
		// The item id is the playlist position set in onCreateItemContextMenu; -1 means the item
		// did not come from that menu.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Group 6 stores the item and shows the progress dialog; onPrepareDialog then starts the
		// info fetch for pendingItem.
		case 6:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(index);
				if (infoItem != null) {
					infoItem.source.isLive();
					pendingItem = infoItem;
					showDialog(GET_TRACK_INFO_DIALOG_ID);
				}
			}
			break;
		case 1:
			// Groups 1 to 3 first need the write-settings permission, then the storage permission;
			// the group id doubles as the request code.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String trackName = buildTrackLabel(audioItem);
						// Falls back to the app name when the track label is empty.
						if (trackName.length() == 0) {
							trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
					} else {
						Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Group 11 downloads the track and plays it when ready: a PendingIntent for AudioService's
		// play action carries the index, playlist id, manager prefix, title and a PendingIntent
		// for the manager's load of the saved playlist file.
		case 11:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
					//
					// Set up the intent which will play the track when it is ready
					int requestCode = IdGenerator.next();
					Playlist playlistToUse = playlist;
					String title = trackItem.title;
					Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
					if (playlistToUse != null) {
						playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", playlistToUse.id);
					}
					playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio320042_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
					}
					Intent loadIntent = Audio320042_PlaylistManager.createLoadIntent(this, "Audio320042_playlist.json");
					playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent == null) {
						Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
						toast.show();
						return true;
					}
					if (cacheService != null) {
						cacheService.download(trackItem.uri, false, true, playPendingIntent);
					} else {
						final Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case 12:
			// Group 12 downloads without playing; group 13 cancels a download and needs the bound
			// cache service.
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.downloadFile(trackItem.uri);
					} else {
						final Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case 14:
		// Groups 14 and 15 both simply play the row.
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Groups 16 and 17 act only when the row is the service's current track in this
			// playlist.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			// Group 18 rewinds the current track and zeroes its stored progress, or only zeroes
			// the stored progress for any other row; the rows are redrawn only if something was
			// reset.
			if (audioService != null && playlist != null) {
				//
				// Reset the resume position and seek to beginning of track.
				boolean saved = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
					}
					saved = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(index), 0);
					saved = true;
				}
				if (saved) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Group 19 deletes the cached copy, directly or through a DELETE intent.
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(trackItem.uri);
					} else {
						Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", trackItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * @param icicle
	 *            A {@link Bundle} with the activity's saved instance state
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio320042_activity_title);
		//
		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; several methods call recyclerView.getAdapter()
		// without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAccentColor(this);
		}
		boolean showingInfo;
		// Restores the track info dialog text, the status line and menu flags saved in
		// onSaveInstanceState; a pending info item counts as showing info.
		if (icicle != null) {
			showingInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			showingInfo = false;
		}
		//
		// Get the autoplay track, if specified
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a recreated activity does not play
		// it again.
		if (intent != null && icicle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is sent; only the
		// expandable flags and, while expanding, the progress item are restored.
		if (!Audio320042_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320042_track_types, R.array.Audio320042_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				//
				// Load the saved playlist; force it to expire while track info is shown
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			} else {
				//
				// Build the playlist directly from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio320042/playlist_771580_688754_320042";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio320042_track_files, R.array.Audio320042_track_titles, R.array.Audio320042_track_descriptions, R.array.Audio320042_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			if (icicle == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320042_track_types, R.array.Audio320042_track_files);
			}
			if (Audio320042_PlaylistManager.isExpanding(this)) {
				//
				// Leave the progress action bar item visible.
				showRefreshItem();
			}
		}
		//
		// Make sure we control the media stream volume, not the ringtone volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case TRACK_INFO_DIALOG_ID:
			// The info view is kept in trackInfoView so onPrepareDialog can fill it each time the
			// dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case GET_TRACK_INFO_DIALOG_ID:
			//
			// Tell the user we are retrieving the track info.
			ProgressDialog infoDialog = new ProgressDialog(this);
			infoDialog.setMessage(getString(R.string.getting_track_info));
			infoDialog.setIndeterminate(true);
			// Cancelling removes the managed dialog only when a task exists, so the next
			// showDialog builds a fresh one.
			infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					//
					// Cancel the task if we have one.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			dialog = infoDialog;
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced onto the action bar with its icon; otherwise it is removed.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded is set, and a progress request that
		// came before the menu existed is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, linearLayout);
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled and the service reference dropped.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the list position first, then rebuilds the playlist from the resource
			// arrays.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String trackName = "";
			// The share text prefers the service's now-playing text (unless it is "no track") plus
			// the URI of a remote item, then the local current item's label, then the app name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					trackName = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += currentItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					trackName = buildTrackLabel(playlist.getCurrentItem());
				}
			}
			if (trackName.length() == 0) {
				trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle entries leave handled false, so super.onOptionsItemSelected also
			// receives them.
			applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			//
			// Stop our playback service
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * @param dialogId
	 *            The ID of the dialog being shown
	 * @param dialog
	 *            The prepared {@link Dialog}
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case TRACK_INFO_DIALOG_ID:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String titleString = null;
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleString = getString(R.string.track_has_no_title);
					} else {
						titleString = trackInfoTitle;
					}
					textView.setText(titleString);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description text has been
							// laid out; the value comes from instance state.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GET_TRACK_INFO_DIALOG_ID:
			AudioItem audioItem = pendingItem;
			// With no pending item the progress dialog cannot fetch anything, so a runnable that
			// reports the failure is posted.
			if (audioItem == null) {
				//
				// Nothing to retrieve; close the progress dialog
				if (handler != null) {
					handler.post(new Audio320042UnableToGetTrackInfoRunnable(this));
				}
				return;
			}
			if (audioItem.source.isLive()) {
				// For live streams metadata is fetched only when isNewHtml is true for the URI;
				// otherwise the dialog is shown with empty metadata.
				if (isNewHtml(audioItem.uri)) {
					pendingItem = audioItem;
					Audio320042MetadataDownloadCallback streamListener = new Audio320042MetadataDownloadCallback(this, audioItem);
					MetadataTask task = new MetadataTask(streamListener);
					pendingTask = task;
					task.execute(new String[] { audioItem.uri });
				} else {
					showTrackInfoDialog(audioItem, TrackMetadata.empty());
				}
			} else {
				pendingItem = audioItem;
				Audio320042TrackInfoLoadedCallback listener = new Audio320042TrackInfoLoadedCallback(this, audioItem);
				if (audioItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					pendingTask = task;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are resolved against the playlist folder: folder "audio"
						// with uri "a.mp3" opens "audio/a.mp3", and a null or empty folder opens
						// "a.mp3".
						String fileUri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileUri) });
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio320042ShowTrackInfoRunnable(this, audioItem));
						}
					}
				} else {
					FileInfoTask task = new FileInfoTask(listener);
					pendingTask = task;
					task.execute(new String[] { audioItem.uri });
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, the radio item for the stored shuffle and repeat modes is
		// checked.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = getShuffleMode();
				int resID = R.id.shuffle_mode_off;
				if (mode != ShuffleMode.SEQUENTIAL) {
					resID = R.id.shuffle_mode_on;
				}
				MenuItem subItem = submenu.findItem(resID);
				if (subItem != null) {
					//
					// Check the item for the current shuffle mode
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int resID = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					resID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resID = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem subItem = submenu.findItem(resID);
				if (subItem != null) {
					//
					// Check the item for the current repeat mode
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 match the context menu groups and ringtone types; a denial does
		// nothing. The pending request is cleared afterwards for every code, including those
		// passed to super.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		//
		// Clear the requestCode and trackIndex
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state the manager's saved status decides: EXPANDED expands
		// again, SAVED loads the file with a 24 hour maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio320042_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * @param outState
	 *            A {@link Bundle} in which to place any state information we wish to save
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The START action intent binds the service; serviceBinding is raised first so a second
		// onStart before connection does not bind again.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the LocalBroadcastManager only if it is not already
		// held, and onStop unregisters and clears it.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320042.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Until the service connects this shows the disabled, "no track" state; onServiceConnected
		// refreshes it again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The playlist is saved unless the manager is already saving or expanding.
			if (!Audio320042_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToService();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in progress, after which both flags are reset.
		if (serviceBound || serviceBinding) {
			//
			// Stop listening to the audio service.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlink();
		// Cached views are cleared so they are looked up again the next time they are needed.
		titleView = null;
		progressBar = null;
		hideRefreshItem();
	}

	private int toolbarColor;

	/**
	 * @param color
	 *            The color calculated from the toolbar background's bitmap
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int netColor) {
		// -1 means no colour was computed, so the controls background is left as is; netColor goes
		// to applyThemeColors, where -1 means use the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(netColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder resultService) {
			// The service instance comes from the ServiceBinder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) resultService).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			// If the service already has a non-empty playlist that isSameAs this one, the activity
			// and adapter adopt the service's object, so both share one playlist; an empty service
			// is given the local playlist instead.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending autoplay runs here when the service connects after the playlist was
				// already built.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * The ServiceConnection for the {@link AudioCacheService}; this activity does not bind it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder resultService) {
			cacheService = (AudioCacheService) ((ServiceBinder) resultService).serviceRef.get();
			cacheBound = true;
			//
			// Once bound, switch to this activity's cache file and load it
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadCache("Audio320042_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Track info dialog content is kept in fields so onPrepareDialog can re-apply it and instance
	 * state can carry it across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the description, captured in onSaveInstanceState and reset to 0 whenever a
	 * new info dialog is filled.
	 */
	int trackInfoScrollY;

}
