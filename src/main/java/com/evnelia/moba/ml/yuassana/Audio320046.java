/*
 * Activity that shows one playlist, plays it through a bound AudioService, and mirrors playback in
 * the seek bar, time texts and play/pause buttons. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio320046_PlaylistManager. The manager's local
 * broadcasts reach PlaylistManagerReceiver, which turns them into a new playlist handed to the
 * service. Track info takes two steps: showDialog(3) makes onPrepareDialog start a task for
 * pendingItem, and its result fills the info fields and opens dialog 2. Shuffle and repeat modes
 * live in shared preferences; the service binding and receivers are set up in onStart and released
 * in onStop.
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
import android.graphics.PorterDuff.Mode;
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
import com.evnelia.moba.ml.yuassana.Playlist.AdvanceReason;
import com.evnelia.moba.ml.yuassana.Playlist.RepeatMode;
import com.evnelia.moba.ml.yuassana.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio320046 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent with tag "material"
	 * can be reached.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is read from its scroll view in
	 * onSaveInstanceState, applied after layout in onPrepareDialog, and reset to 0 whenever new
	 * info is shown.
	 */
	int infoScrollY;
	/**
	 * Texts for dialog 2. onPrepareDialog hides the heading, line and text of every field that is
	 * null or empty; an empty title shows track_has_no_title instead.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
	 * kept across recreation under "GettingTrackInfo", and cleared once info is shown or the
	 * progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Task started by onPrepareDialog for pendingItem; it is cancelled with interruption when the
	 * progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewHtml with a live item's uri. When the two are equal, the metadata download
	 * is skipped and empty metadata is shown. Saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the tracks need expanding. The playlist is then loaded,
	 * expanded and saved through the playlist manager, and onRestart and onStop act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView or the service connection starts track 0 once both the
	 * service and the playlist are ready, then clears it; onCreate always starts it as false.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before refreshMenuItem exists, so
	 * onCreateOptionsMenu starts it then; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be on screen. It is set before showDialog(2) and cleared by the
	 * OK button or by cancelling. A recreated activity that was showing the dialog loads the
	 * playlist with a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheSession;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Stays -1 until onCreate resolves the accent color, which is used when building the app name
	 * for share text.
	 */
	int accentColor = -1;
	
	/**
	 * Permission flow waiting for the user, stored as request code and playlist index; -1 in both
	 * means none. Codes 1, 2 and 3 set the item as ringtone, notification sound or alarm sound.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Reused by showToast, which replaces its text before showing it again.
	 */
	private Toast toast = null;
	
	/**
	 * Tints for the player controls, recomputed by applyThemeColors. The shuffle and repeat icons
	 * use activeTint for an enabled mode and inactiveTint otherwise.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	
	/**
	 * serviceBinding is set when bindService is called and serviceBound once connected. onStart
	 * binds only if both are false, and onStop unbinds if either is true, so a bind still in
	 * progress is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	
	/**
	 * Visibility the blink timer applies next to the current time view; flipped on every tick.
	 */
	private boolean titleBlinkVisible = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there; it defers the track-info results.
	 */
	private final Handler uiHandler = new Handler();
	
	private int displayRotation = -1;
	
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none. It is consumed
	 * once by the service connection or refreshPlaylistView and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	// Create a service connection for when we bind to the audio service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once our connection to the service is established, we can now call
			// methods on the service
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// A service paused on this playlist gets the blinking time at once, as
			// AudioServiceReceiver would give it on a Paused broadcast.
			if(audioService != null) {
				if(isPlaylistPlaying()) {
					if(audioService.getPlaybackState() == PlaybackState.Paused) {
						if(titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			if(playlist != null) {
				if(audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// A non-empty service playlist that isSameAs this one replaces the local
					// object, so the screen and the service share one list with its current index
					// and state. A non-empty service list that differs is left in place, and a
					// null or empty one receives this activity's list.
					if(servicePlaylist != null && servicePlaylist.size() != 0) {
						if(playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if(adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A pending launch track wins over autoPlayPending, and each is cleared after
					// playTrack so it runs only once.
					if(autoPlayTrack >= 0) {
						playTrack(autoPlayTrack); // Sets playlist and start index and starts playback
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if(autoPlayPending) {
						playTrack(0); // Sets playlist and start index and starts playback
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Once connected, it switches the cache service to "audio_cache.dat" and then loads this
	 * activity's own "Audio320046_cache.dat", in that order. A disconnect clears cacheBound and
	 * cacheSession.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once our connection to the service is established, we can now call
			// methods on the service
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadCache("Audio320046_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	// Toggles the current time view on and off while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies titleBlinkVisible and then flips it, so the current time
			// alternates between visible and invisible; nothing happens before the view has been
			// looked up.
			if(currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Updates the seek bar and current time from the service once a second. It posts itself again
	 * only while the service is playing, so the loop ends by itself after a pause or stop; a
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					final int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Static bridges that let other classes in the package reach this activity's private
	 * showTrackInfo and its info fields; the clear and reset helpers return the value they store.
	 */
	static void showTrackInfo(Audio320046 activity, AudioItem item, TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	static int resetInfoScrollY(Audio320046 activity) {
		activity.infoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio320046 activity) {
		activity.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearPendingTask(Audio320046 activity) {
		activity.pendingTask = null;
		return null;
	}
	
	/**
	 * Reacts to the AudioService broadcasts registered in onStart, but only while the service
	 * holds this activity's playlist; broadcasts about another list are dropped at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if(!isPlaylistPlaying()) return;
			// We're playing this playlist in the audio service. Handle actions regarding playing of the list here.
			if("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant, since valueOf throws for
				// null or unknown names.
				final String strState = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				final int playerType = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				switch(PlaybackState.valueOf(strState)) {
					// Preparing shows the pause button and the service's now-playing text, stops
					// the blinking, and restarts the time at "0:00".
					case Preparing:
						if(audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here. The title is
						// blanked only when it is not already the no_track text, which then stays
						// visible.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused shows the play button and starts the blinking current time, which
					// Preparing, Stopped and Playing stop again.
					case Paused:
						updatePlayPauseButtons(false);
						if(titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows of the list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar and current time follow SEEK_POSITION; a missing extra gives 0.
				if(seekBar != null) {
					final int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String npt = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While the service is stopped, a real
				// text is replaced by an empty one, unless the title currently reads no_track, in
				// which case the real text is shown.
				if(npt == null || npt.length() == 0) {
					npt = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Don't show "current track" info in status bar if playback is stopped
						npt = "";
					}
				}
				setTrackTitleText(npt);
			} else if("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast with a message puts it in the title; without one nothing
				// changes.
				String error = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				if(error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's broadcasts for this activity. A loaded or expanded list
	 * replaces the local one and is passed to the service, and a missing saved list triggers an
	 * expansion. An expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameList is worked out against the old local playlist before it is replaced: it
				// is true when the service has no list or still plays the old one. It can only be
				// true when audioService is non-null, which guards the service calls below.
				boolean sameList = false;
				if(audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						sameList = true;
					}
				}
				// The modes are read from preferences and applied to the loaded list, so a reload
				// keeps the user's shuffle and repeat choice.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode playlistMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio320046_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved back at once. The expanded branch below does not
					// save, as the expand request already asks for SAVE_AFTER_EXPANDING.
					savePlaylist();
					if(sameList) {
						// Service is playing old playlist. Switch over to new one without stopping playback
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if(audioService != null) {
						if(isPlaylistPlaying()) {
							if(audioService.getPlaybackState() == PlaybackState.Paused) {
								if(titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			} else if("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not found. Expand it to create it.
				expandPlaylist();
			} else if("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = false;
				if(audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						sameList = true;
					}
				}
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode playlistMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio320046_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(sameList) {
						// Service is playing old playlist. Switch over to new one without stopping playback
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even when the manager has no current playlist.
				stopRefreshAnimation();
			} else if("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
					// action, to end the refresh animation started by expandPlaylist.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass over the playlist that brings the cache service's per-item records in line
	 * with the files on disk and with the service's playback. It returns a Boolean that is true
	 * when any record changed. Its activity field must be set before execute, since every step
	 * reads the outer state through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio320046 activity;

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] input) {
			boolean updateList = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				// Sync list item cache states with cache db and downloading support
				final boolean cachingEnabled = NetworkUtils.isCacheAllowed();
				final boolean downloadingEnabled = NetworkUtils.isDownloadAllowed();
				if(activity.audioService != null) {
					// When the service plays another list, AudioItem.empty() is what each item is
					// matched against.
					final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int numItems = activity.playlist.size();
					for(int i = 0; i < numItems; i++) {
						if(isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							final String itemUri = item.uri;
							final boolean isCurrent = item.matches(serviceItem);
							if(activity.audioCacheService.isItemReady(itemUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// A pinned item counts as downloaded only when caching is allowed,
								// its file name is non-empty and the file exists. With caching
								// disallowed, every ready pinned item loses its pin.
								if(cacheItem.cached) {
									// This item is pinned, but is it actually downloaded, or has something gone wrong?
									boolean isReallyDownloaded = false;
									if(cachingEnabled) {
										if(activity.audioCacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File itemFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
												if(itemFile.exists()) {
													isReallyDownloaded = true;
												}
											}
										}
									}
									if(!isReallyDownloaded) {
										// File probably got deleted from cache somehow. Fix up the flags in DB
										activity.audioCacheService.setItemFlag(itemUri, false);
										updateList = true;
									}
								}
								else {
									// An unpinned item in DOWNLOADED state is pinned if its file
									// is present and otherwise set back to NONE; either way the
									// list is marked for redraw.
									final boolean downloaded = cacheItem.state == CacheState.DOWNLOADED;
									if(downloaded) {
										boolean isReallyDownloaded = false;
										if(cachingEnabled) {
											if(activity.audioCacheService != null) {
												if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
													File itemFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
													if(itemFile.exists()) {
														isReallyDownloaded = true;
													}
												}
											}
										}
										if(isReallyDownloaded) {
											activity.audioCacheService.setItemFlag(itemUri, true);
										}
										else {
											activity.audioCacheService.setItemState(itemUri, CacheState.NONE);
										}
										updateList = true;
									}
								}
								final CacheState itemState = cacheItem.state;
								// Queued items start downloading here only when downloading is
								// allowed and the item is downloadable and not live.
								if(downloadingEnabled && itemState == CacheState.QUEUED) {
									// Item is queued to download, so get it to download now if cacheable and downloading is enabled
									if(item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if(itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
									// A PLAYING or STREAMING record left on an item that is not
									// the service's current one is set to STOPPED.
									if(!isCurrentPlaylist || !isCurrent) {
										activity.audioCacheService.setItemState(itemUri, CacheState.STOPPED);
										updateList = true;
									}
								}
							}
							// The service's current item then gets STREAMING, PLAYING or PAUSED
							// from the live service state; a stopped service leaves its record as
							// it is.
							if(isCurrentPlaylist && isCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(itemUri, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(itemUri, CacheState.PLAYING);
									}
									updateList = true;
								}
								else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUri, CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; queued downloads and play states
					// are left untouched.
					final int numItems = activity.playlist.size();
					for(int i = 0; i < numItems; i++) {
						if(isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							final String itemUri = item.uri;
							if(activity.audioCacheService.isItemReady(itemUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if(cacheItem.cached) {
									// This item is pinned, but is it actually downloaded, or has something gone wrong?
									boolean isReallyDownloaded = false;
									if(cachingEnabled) {
										if(activity.audioCacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File itemFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
												if(itemFile.exists()) {
													isReallyDownloaded = true;
												}
											}
										}
									}
									if(!isReallyDownloaded) {
										// File probably got deleted from cache somehow. Fix up the flags in DB
										activity.audioCacheService.setItemFlag(itemUri, false);
										updateList = true;
									}
								}
								else {
									final boolean downloaded = cacheItem.state == CacheState.DOWNLOADED;
									if(downloaded) {
										boolean isReallyDownloaded = false;
										if(cachingEnabled) {
											if(activity.audioCacheService != null) {
												if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
													File itemFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
													if(itemFile.exists()) {
														isReallyDownloaded = true;
													}
												}
											}
										}
										if(isReallyDownloaded) {
											activity.audioCacheService.setItemFlag(itemUri, true);
										}
										else {
											activity.audioCacheService.setItemState(itemUri, CacheState.NONE);
										}
										updateList = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updateList);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled
			// meanwhile.
			final boolean updateList = ((Boolean)result).booleanValue();
			if(!isCancelled()) {
				if(updateList) {
					if(activity.recyclerView != null) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320046_activity_title);
	}
	
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Asks the playlist manager service to read Audio320046_playlist.json if it is no older than
	 * maxAgeMsecs. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		// Load the list from file
		Intent loadIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.action.LOAD", null, this, Audio320046_PlaylistManager.class);
		loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320046_playlist.json");
		loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(loadIntent);
	}
	
	/**
	 * Starts a fresh expansion: an empty playlist with this activity's key, modes and class name
	 * becomes the manager's current list. The manager then fills it from the four resource arrays
	 * and saves it. The reply is PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
	 * animation runs until one of them arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320046_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio320046/playlist_771580_688754_320046";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		final Playlist p = builder.build();
		Audio320046_PlaylistManager.setCurrentPlaylist(p);
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320046_track_files);
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320046_track_titles);
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320046_track_descriptions);
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320046_track_types);
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320046_playlist.json");
		expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.action.SAVE", null, this, Audio320046_PlaylistManager.class);
		saveIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320046_playlist.json");
		// The manager saves its current playlist, so this one must become current before the SAVE
		// intent is sent.
		Audio320046_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Shows the playlist in the RecyclerView, creating the adapter once and swapping its list
	 * afterwards, and scrolls to the saved first row. It then starts any pending auto-play, which
	 * needs both a service and a playlist.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320046));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Plays when the service is stopped, or paused on another list; && binds tighter
				// than ||, so a service paused on this same list stays paused. autoPlayTrack is
				// reset even when nothing is played.
				if(audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no launch track, only autoPlayPending can start track 0, and it is cleared
				// after that decision.
				if(!autoPlayPending) {
					return;
				}
				final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	// Keeps the current track and play state of the service's playlist in the newly loaded one
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.checkState();
				// Both callers have already assigned the new list to playlist, so this compares
				// the service list with it. On a match only the playback state is copied; a
				// service list that is not isSameAs returns without handing anything over.
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept if the new list has the same item there;
					// otherwise the current item is searched by identity, then by uri. Example:
					// the service plays uri X at index 3 and the new list has X at 5, so index 5
					// becomes current. An index of -1 is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service receives the new list at start index 0 whenever it had no list, or had
			// one that matched or isSameAs it.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * A named preferences file, unlike the per-activity getPreferences used for the list position,
	 * so the shuffle and repeat modes are shared with any code opening the same name.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Stores the first fully visible row (0 when none) for refreshPlaylistView to scroll back to,
	 * plus the playlist's state and current index. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if(playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service holds this same playlist, whether or not sound is playing; seeking,
	 * button state and broadcast handling depend on it.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;
		if(audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if(playlist.isSameAs(servicePlaylist)) {
				playing = true;
			}
		}
		return playing;
	}
	
	/**
	 * valueOf never returns null and the stored default is OFF, so the fallback chain below runs
	 * only when getAppPrefs gives null. A stored name that is not a RepeatMode makes valueOf
	 * throw.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getAppPrefs();
		if(prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same rule as getRepeatMode, read from "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode playlistMode = null;
		final SharedPreferences prefs = getAppPrefs();
		if(prefs != null) {
			playlistMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	/**
	 * Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	/**
	 * Assumes telephony when no TelephonyManager is available; otherwise any phone type but
	 * PHONE_TYPE_NONE counts.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null) {
	        final int phoneType = telephonyManager.getPhoneType();
	        telephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
	}
	
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// The menu isn't ready yet, so start the animation once it is
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the refresh action view if the menu item exists, and always drops a deferred
	 * start.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Redraws the player from the service when it holds this playlist; otherwise it resets
	 * everything to the no_track state. The seek bar is looked up again on each call because
	 * onStop nulls it.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					final int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// Update current title in UI
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int totalDuration = audioService.getDuration();
					if(totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progress loop only while playing.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it holds this playlist, but the time text
				// follows the drag either way; changes made by code are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlaylistPlaying()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// There is no current service with the current action
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Stops blinking only once the current time view is known, and leaves the view visible so that
	 * a stop between ticks does not leave it hidden.
	 */
	private void stopTitleBlink() {
		if(titleBlinker != null) {
			if(currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * statusText mirrors the title so other methods can compare it with no_track; it is set even
	 * when the view is missing.
	 */
	private void setTrackTitleText(final String trackTitle) {
		statusText = trackTitle;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	private void setCurrentTimeText(final String currentTime) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTimeText(final String totalTime) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Shows pause only when playing is true and the service holds this playlist; in every other
	 * case play is shown. Example: playing true for another list still shows play.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean sameList = playing && isPlaylistPlaying();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(sameList) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(sameList) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only for a non-null html that differs from lastBadHtml, so a live item with a null uri
	 * skips the metadata download.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		if(html != null) {
			if(!html.equals(lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}
	
	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(final String message)
	{
		if(message != null && message.length() > 0) {
	        if(toast == null) {
	        	toast = Toast.makeText(Audio320046.this, "", Toast.LENGTH_SHORT);
	        }
	        if(toast != null) {
	        	toast.setText(message);
	        	toast.show();
	        }
		}
	}
	
	/**
	 * SHUFFLE only recolours the current drawable with activeTint. SEQUENTIAL and any other mode
	 * reset the shuffle drawable with inactiveTint.
	 */
	private void updateShuffleIcon(ShuffleMode playlistMode)
	{
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(playlistMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeTint, Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local and the service playlist, updates the icon, stores it as
	 * "PLAYLIST_MODE", and shows statusText if it is non-empty. Switching to SEQUENTIAL reorders
	 * neither list here.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String statusText)
	{
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				if(playlist != null) {
					// The service list is shuffled only when its order differs from the local
					// list, which has just been shuffled; without a local list it is always
					// shuffled.
					if(!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		final SharedPreferences prefs = getAppPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if(statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with activeTint, while
	 * OFF and any other mode use inactiveTint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch(repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTint, Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTint, Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service and the local list, updates the icon, stores it as
	 * "REPEAT_MODE", and shows statusText when it is non-empty.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String statusText)
	{
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = getAppPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if(statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}
	
	/**
	 * Both buttons report to okListener, which tells them apart by buttonId; back or an outside
	 * touch calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Remembers the request, then asks for consent. OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult answers; Cancel or back forget the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int buttonId) {
				switch(buttonId)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Stores the request, then asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog first
	 * when the system suggests one. The answer arrives in onRequestPermissionsResult. If the
	 * permission is already granted, the matching ringtone service starts right away and the
	 * pending values are cleared.
	 */
	private void checkStoragePermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int buttonId) {
						switch(buttonId)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320046.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else {
			// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
			switch(requestCode)
			{
			case 1:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int resourceId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}
	
	/**
	 * Sends the item at itemIndex, the playlist folder and the type to SetRingtoneService after
	 * checks in this order: external storage mounted, playlist present, index valid, item not
	 * live, and telephony for a ringtone. Each failed check shows a long toast instead.
	 */
	private void startSetRingtoneService(int itemIndex, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if(audioItem != null) {
					if(audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Save the selected item as a service parameter
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio320046_activity_title);
		
		// The controls are inflated from the ViewStub with NO_ID, so the inflated root keeps the
		// id from music_controls; a null inflate hides the stub.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View infl = viewStub.inflate();
			if(infl == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Create the UI for the activity
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView must exist in audio_main, as it is used here and in later methods without a
		// null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// State comes only from savedInstanceState, and the keys must match onSaveInstanceState,
		// including "LastBad7Html".
		Bundle args = null;
		if(savedInstanceState != null) {
			args = savedInstanceState;
		}
		boolean expanding = false;
		if(args != null) {
			showingTrackInfo = args.getBoolean("ShowingTrackInfo");
			lastBadHtml = args.getString("LastBad7Html");
			pendingItem = (AudioItem)args.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track-info fetch was running; expanding records that
			// case for the load below.
			if(pendingItem != null) {
				expanding = true;
			}
			infoTitle = args.getString("TrackInfoTitle");
			infoAlbum = args.getString("TrackInfoAlbum");
			infoArtist = args.getString("TrackInfoArtist");
			infoYear = args.getString("TrackInfoYear");
			infoShoutcast = args.getString("TrackInfoShoutcast");
			infoDescription = args.getString("TrackInfoDescription");
			infoScrollY = args.getInt("TrackInfoScrollY", 0);
			statusText = args.getString("StatusText");
			if(statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = args.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = args.getBoolean("NeedRefreshAction");
			playlistExpandable = args.getBoolean("PlaylistIsExpandable");
		}
		final Intent launchIntent = getIntent();
		// The launch extras are read only on a fresh start, so a recreated activity does not
		// auto-play the launch track again.
		if(launchIntent != null && savedInstanceState == null) {
			// Menu activity has sent us here with a track to play from the list, so start it in the audio service, which we will bind to soon
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not loading, an expandable playlist is loaded from its saved file and
		// a fixed one is built at once from the resource arrays. If it is loading, its broadcast
		// will deliver the list. The expandable flag is then recomputed only on a fresh start,
		// because a recreated activity restored it.
		if(!Audio320046_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320046_track_types, R.array.Audio320046_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Unless we are showing track info, load a list up to a day old
				loadPlaylist(!showingTrackInfo && !expanding ? 86400000L : 0L);
			}
			else {
				// Directly populate a playlist from local file resources. No expanding required
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio320046/playlist_771580_688754_320046";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
											  R.array.Audio320046_track_files,
											  R.array.Audio320046_track_titles,
											  R.array.Audio320046_track_descriptions,
											  R.array.Audio320046_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320046_track_types, R.array.Audio320046_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio320046_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// applyThemeColors treats 0xFFFFFFFF as the absence of a swatch color.
		applyThemeColors(0xFFFFFFFF);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 keeps its inflated view in trackInfoView so that onPrepareDialog and
		// onSaveInstanceState can reach its children; OK or cancel clears showingTrackInfo.
		switch(id) {
			case 2:
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
			{
				// Progress while track info is loading
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels a running task, clears the
						// pending item, and drops the managed dialog with removeDialog; when no
						// task is set, nothing is cleared.
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Runs on every showDialog. For dialog 2 it fills the track-info view from the info fields.
	 * For dialog 3 it starts the task that fetches info for pendingItem, chosen by the kind of
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Artist, album, year, shoutcast and description each show their heading, line and
			// text only when non-empty; the title always shows.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(infoArtist != null && infoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(infoAlbum != null && infoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(infoYear != null && infoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(infoShoutcast != null && infoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(infoDescription != null && infoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if(id == 3) {
			final AudioItem item = pendingItem;
			if(item != null) {
				// Live items use MetadataTask on the uri, unless isNewHtml finds the uri equal to
				// lastBadHtml; in that case empty metadata is shown without a download.
				if(item.source.isLive()) {
					if(isNewHtml(item.uri)) {
						pendingItem = item;
						Audio320046MetadataDownloadCallback listener = new Audio320046MetadataDownloadCallback(this, item);
						MetadataTask task = new MetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingItem = item;
				Audio320046TrackInfoLoadedCallback listener = new Audio320046TrackInfoLoadedCallback(this, item);
				// Asset items open a file descriptor at folder/uri, or at the uri alone when the
				// folder is null or empty. Example: folder "music" and uri "a.mp3" give
				// "music/a.mp3". If opening fails, the task and item are cleared.
				if(item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					pendingTask = task;
					try {
						final String uri = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch(IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if(uiHandler != null) {
							// Posting defers the runnable until onPrepareDialog has returned.
							uiHandler.post(new Audio320046ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// Any other item is read by FileInfoTask from its uri.
				FileInfoTask task = new FileInfoTask(listener);
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no pendingItem there is nothing to fetch, so an
			// Audio320046UnableToGetTrackInfoRunnable is posted instead.
			if(uiHandler != null) {
				uiHandler.post(new Audio320046UnableToGetTrackInfoRunnable(this));
			}
		}
	}
	
	/**
	 * Cancels a running info task and drops the pending item and the service reference before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * On a grant, performs the pending action for the stored item index; the pending values are
	 * cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable playlist, refreshes the ad and picks up the manager's last result. An
	 * EXPANDED status triggers a new expansion, and a SAVED one a load of a list up to a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Audio320046_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is read from the live view only
	 * while dialog 2 is showing; otherwise none is stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		final Bundle args = outState;
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		args.putString("LastBad7Html", lastBadHtml);
		args.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				args.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		args.putString("TrackInfoTitle", infoTitle);
		args.putString("TrackInfoAlbum", infoAlbum);
		args.putString("TrackInfoArtist", infoArtist);
		args.putString("TrackInfoYear", infoYear);
		args.putString("TrackInfoShoutcast", infoShoutcast);
		args.putString("TrackInfoDescription", infoDescription);
		args.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		args.putBoolean("NeedRefreshAction", needRefreshAction);
		args.putBoolean("PlaylistIsExpandable", playlistExpandable);
		args.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Binds to AudioService with the START action and registers the three local receivers, each
	 * only once since onStop nulls them. refreshPlayerUi then draws from whatever service
	 * reference is held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320046.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, and cancels any
	 * cache sync. It then unbinds the service, unregisters all three receivers, and forgets cached
	 * views so they are looked up again on return.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable && !Audio320046_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopTitleBlink();
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Request code 50 returns from the write-settings screen. The storage step resumes only when
	 * writing is now allowed and a request is still pending; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		switch(requestCode) {
            case 50:
				// Returned from the write settings screen
				if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingItemIndex != -1) {
                    	checkStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
				}
				else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
	    super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * A header color of 0xFFFFFFFF leaves the controls background as it is; the title color goes
	 * to applyThemeColors either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchHeaderTextColor, int swatchTitleTextColor) {
		if(swatchHeaderTextColor != 0xFFFFFFFF) {
			toolbarColor = swatchHeaderTextColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTitleTextColor);
	}

	/**
	 * The active tint comes from the swatch color; for 0xFFFFFFFF it comes from the toolbar
	 * theme's text color when a theme is set. The inactive tint is the theme's secondary color
	 * derived from it, or equals the active tint without a theme. The transport buttons and texts
	 * take the active tint, shuffle and repeat the inactive one.
	 */
	private void applyThemeColors(int swatchTextColor)
	{
		if(swatchTextColor == 0xFFFFFFFF) {
			// No swatch color, so take the text color from the toolbar theme if there is one
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
			}
		}
		else {
			activeTint = swatchTextColor;
		}
		inactiveTint = activeTint;

		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), activeTint);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(activeTint, Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(activeTint, Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(activeTint, Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(activeTint, Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(inactiveTint, Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(inactiveTint, Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * Stream metadata fills the title and the shoutcast block, while artist, album and year are
	 * always blanked. Empty metadata is detected by identity with TrackMetadata.empty(). Example:
	 * item title "Radio" with stream title "Song" gives "Radio", two line separators, then "Song";
	 * an empty stream title leaves just "Radio".
	 */
	private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		if(metadata != null && metadata != TrackMetadata.empty()) {
			final String nl = System.getProperty("line.separator");
			infoTitle = metadata.getStreamTitle().length() > 0 ? item.title + nl + nl + metadata.getStreamTitle() : item.title;
			infoShoutcast = "";
			// The shoutcast text has five lines: online or offline status, current and unique
			// listeners, peak, maximum, and bitrate.
			infoShoutcast += getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
			infoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
			infoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
			infoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
			infoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			infoTitle = item.title;
			infoShoutcast = "";
		}
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Clears the pending task and item at once, then posts the dialog swap to the main thread. The
	 * posted step removes the progress dialog, fills the fields, resets the scroll to 0, and opens
	 * dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if(uiHandler != null) {
			uiHandler.post(new Runnable() {
	            @Override
	            public final void run() {
	                // Remove progress dialog
	                removeDialog(3);
	                fillTrackInfo(item, metadata);
	                infoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(2);
	                isNewHtml(item.uri);
	            }
	        });
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Toolbar option menu item selection handling

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// The refresh item stays only when needRefreshAction is set, and a refresh asked for
		// before the menu existed starts now. Otherwise the item is removed and refreshMenuItem
		// cleared, so the animation calls do nothing.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if(shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Adjust the menu items here
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null) {
				int itemId;
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int itemId = item.getItemId();
		switch(itemId) {
			default:
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries leave handled false, so the superclass also receives them after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text comes from the service's now-playing text plus the uri of a remote
			// current item. Without a service track it comes from describeTrack of the local
			// current item, and if still empty it is listening_to with the app name.
			case R.id.share:
				handled = true;
				String summary = "";
				if(audioService != null && audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0) {
						if(!trackTitle.equals(getString(R.string.no_track))) {
							summary = getString(R.string.listening_to, trackTitle);
						}
					}
					final AudioItem serviceItem = audioService.getCurrentItem();
					if(serviceItem != null && serviceItem.isRemote()) {
						if(summary.length() > 0) {
							summary += " ";
						}
						summary += serviceItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					summary = describeTrack(playlist.getCurrentItem());
				}
				if(summary.length() == 0) {
					String appName = AppInfo.getAppName(this, accentColor);
					summary = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, summary);
				startActivity(sendIntent);
				break;
		}
		if(!handled) {
			// Invoke the superclass to handle built-in items
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The group id names the action and the item id carries the row position, which
	 * onContextItemSelected reads back. The track info entry needs a non-null item, and the
	 * ringtone entry needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int posn)
	{
		if(playlist != null && playlist.isValidIndex(posn)) {
			AudioItem item = playlist.getItem(posn);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, posn, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(showRingtoneOption && hasTelephony()) {
				menu.add(1, posn, 0, R.string.audio_context_menu_ringtone);
			}
			if(showNotificationOption) {
				menu.add(2, posn, 0, R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmOption) {
				menu.add(3, posn, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(showShareOption) {
				menu.add(4, posn, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for remote
	 * items, and wraps the result in listening_to. Example: title "Song" and artist "Band" with no
	 * album or year give "Song (Band)". An empty title uses the uri alone, and with neither the
	 * summary is empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String summary = "";
		if(item != null) {
			final String trackTitle = item.title;
			if(trackTitle != null && trackTitle.length() > 0) {
				summary += trackTitle;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				if(haveAlbum || haveArtist || haveYear) {
					summary += " " + "(";
					if(haveAlbum) {
						summary += album;
						if(haveArtist) {
							summary += ", " + artist;
						}
						if(haveYear) {
							summary += ", " + year;
						}
					}
					else if(haveArtist) {
						summary += artist;
						if(haveYear) {
							summary += ", " + year;
						}
					}
					else if(haveYear) {
						summary += year;
					}
					summary += ")";
				}
				if(item.isRemote()) {
					if(summary.length() > 0) {
						summary += " ";
					}
					summary += item.uri;
				}
			}
			else {
				final String itemUrl = item.uri;
				if(itemUrl != null && itemUrl.length() > 0) {
					summary = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, summary);
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service, and asks it to play that index.
	 * Nothing is sent when the adapter has no item there or the service is not connected. An
	 * unbound service is bound with the play intent.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem newItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if(newItem != null) {
			if(audioService != null) {
				// Specify playlist and start index
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Allow status text view to be updated based on current play state instead of the last stopped song
				trackTitleView = null;
				if(!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlayerUi();
				}
			}
		}
	}
	
	@Override
	public void onItemClick(int stableId)
	{
		// Negative ids mean no row and are ignored.
		if(stableId < 0) return;
		playTrack(stableId);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Dispatches a context entry by group id, using the item id as the playlist position; an item
	 * id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int contextItem = item.getItemId();
		if(contextItem != -1) {
			boolean sameList = false;
			final int itemGroup = item.getGroupId();
			switch(itemGroup) {
				default:
					handled = super.onContextItemSelected(item);
					break;
				case 6:
					// Track info
					if(playlist != null) {
						// Setting pendingItem before showDialog(3) is what makes onPrepareDialog
						// start the fetch for this item.
						AudioItem audioItem = playlist.getItem(contextItem);
						if(audioItem != null) {
							final boolean isStream = audioItem.source.isLive();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 1:
					// Ringtone
					if(showRingtoneOption) {
						// Without write-settings access the user is asked to grant it first, and
						// onActivityResult then continues with the storage check.
						if(canWriteSettings()) {
						    checkStoragePermission(1, contextItem);
						}
						else {
							requestWriteSettingsPermission(1, contextItem);
						}
					}
					handled = true;
					break;
				case 2:
					// Notification sound
					if(showNotificationOption) {
						if(canWriteSettings()) {
						    checkStoragePermission(2, contextItem);
						}
						else {
							requestWriteSettingsPermission(2, contextItem);
						}
					}
					handled = true;
					break;
				case 3:
					// Alarm sound
					if(showAlarmOption) {
						if(canWriteSettings()) {
						    checkStoragePermission(3, contextItem);
						}
						else {
							requestWriteSettingsPermission(3, contextItem);
						}
					}
					handled = true;
					break;
				case 4:
					// Share
					if(showShareOption) {
						Intent sendIntent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(contextItem);
							if(audioItem != null) {
								String summary = describeTrack(audioItem);
								if(summary.length() == 0) {
									String appName = AppInfo.getAppName(this, accentColor);
									summary = getString(R.string.listening_to, appName);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, summary);
							}
							else {
								Toast.makeText(Audio320046.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio320046.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;
				case 14:
				case 15:
					// Play
					playTrack(contextItem);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					// Pause
					if(audioService != null && playlist != null) {
						// Pause, stop and reset act on the service only when the row is the
						// current item of the list the service holds.
						sameList = playlist.isSameAs(audioService.getPlaylist());
						if(sameList && playlist.isCurrentIndex(contextItem)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 17:
					// Stop
					if(audioService != null && playlist != null) {
						sameList = playlist.isSameAs(audioService.getPlaylist());
						if(sameList && playlist.isCurrentIndex(contextItem)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 18:
					// Reset position
					if(audioService != null && playlist != null) {
						sameList = playlist.isSameAs(audioService.getPlaylist());
						if(sameList && playlist.isCurrentIndex(contextItem)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// Reset track position
							audioService.seekTo(0);
							if(audioCacheService != null) {
								final String itemUri = playlist.getUri(contextItem);
								audioCacheService.setItemProgress(itemUri, 0);
							}
							sameList = true;
						}
						else if(audioCacheService != null) {
							final String itemUri = playlist.getUri(contextItem);
							audioCacheService.setItemProgress(itemUri, 0);
							sameList = true;
						}
						// Resetting a row the service is not on only clears its saved progress in
						// the cache service; either path redraws the list.
						if(sameList) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 11:
					// Download, then play
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItem);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Each PendingIntent gets its own request code from IdGenerator,
							// because PendingIntents with the same code and an equal intent,
							// ignoring extras, would be the same one.
							int intentGroup = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String prefix = "com.evnelia.moba.ml.yuassana.AudioCache.action.";
							final String listTitle = audioItem.title;
							String playIntentTitle = null;
							if(listTitle != null && !listTitle.isEmpty()) {
								playIntentTitle = listTitle;
							}
							final boolean autoplay = true;
							// We must let AudioService know which playlist to load, otherwise it won't know which one we're trying to play from
							Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", contextItem);
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
							if(currentPlaylist != null) {
								playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio320046_PlaylistManager.getActionPrefix());
							if(playIntentTitle != null) {
								playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", playIntentTitle);
							}
							final Intent loadIntent = Audio320046_PlaylistManager.createLoadIntent(this, "Audio320046_playlist.json");
							// The service gets a PendingIntent for loading
							// Audio320046_playlist.json through the playlist manager.
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, intentGroup, playIntent, 0);
							if(pendingIntent != null) {
								// The download goes straight to a connected cache service, or else
								// through a DOWNLOAD intent carrying the same autoplay
								// PendingIntent.
								if(audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent cacheIntent = new Intent(prefix + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", autoplay);
									cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				case 12:
					// Download and keep in cache
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItem);
						// Same checks as the download-then-play case, but the file is only
						// downloaded, without autoplay.
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							final String prefix = "com.evnelia.moba.ml.yuassana.AudioCache.action.";
							if(audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent(prefix + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					// Unpin
					if(playlist != null && audioCacheService != null) {
						// Unpinning needs a connected cache service; without one nothing happens.
						final AudioItem audioItem = playlist.getItem(contextItem);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case 19:
					// Delete from cache
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItem);
						if(audioItem != null) {
							final String prefix = "com.evnelia.moba.ml.yuassana.AudioCache.action.";
							// Deletes through the connected cache service, or else by sending a
							// DELETE intent.
							if(audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent(prefix + "DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onClick(final View view)
	{
		if(view != null) {
			int Context;
			switch(Context = view.getId()) {
			case R.id.prev:
			case R.id.next:
				// Prev and next go to the service while it holds this list; otherwise they only
				// move the local current index and redraw the rows.
				if(isPlaylistPlaying()) {
					startService(new Intent(Context == R.id.next ? audioService.getSkipAction() : audioService.getRewindAction(), null, this, audioService.getClass()));
				}
				else {
					if(playlist != null) {
						if(Context == R.id.next) {
							playlist.advance(AdvanceReason.MANUAL);
						}
						else {
							playlist.previous();
						}
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				final RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			case R.id.play:
				if(audioService != null) {
					// Specify playlist and start index
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play sends the playlist's current index, or 0 when there is no playlist.
					playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
		}
	}
	
}
