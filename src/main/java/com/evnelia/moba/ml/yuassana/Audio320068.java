/*
 * Shows a playlist of audio tracks in a RecyclerView above a row of transport controls, and drives
 * playback by sending intents to a bound AudioService while mirroring that service's state from
 * local broadcasts. In onCreate the playlist is either built straight from resource arrays or,
 * when it is expandable, requested from Audio320068_PlaylistManager, whose LOADED and EXPANDED
 * broadcasts later swap in the result and hand it to the service. onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so the service fields
 * and broadcast updates are live only between those two calls. Per-row context menus start
 * ringtone, share, track-info, cache and playback actions, and setting a ringtone is gated on the
 * write-settings and storage permissions, with the waiting request kept in pendingRequestCode and
 * pendingItemIndex. Repeat and shuffle choices are written to shared preferences and read back
 * from there whenever the current mode is needed.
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

import com.evnelia.moba.ml.yuassana.Playlist.AdvanceReason;
import com.evnelia.moba.ml.yuassana.Playlist.RepeatMode;
import com.evnelia.moba.ml.yuassana.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener, so row taps and long-press menus route back into playTrack and
 * onContextItemSelected.
 */
public class Audio320068 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Codes 1 to 3 double as the "receiver" argument of setRingtoneAfterPermission, which maps
	 * each one to a RingtoneManager type, and they are also the permission request codes that
	 * onRequestPermissionsResult switches on; code 50 marks the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE = 1;
	private static final int REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE = 2;
	private static final int REQUEST_PERMISSION_WRITE_ALARM_STORAGE = 3;
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog and removeDialog: preparing DIALOG_GETTING_TRACK_INFO starts the
	 * metadata lookup, and showTrackInfo removes it and shows DIALOG_TRACK_INFO with the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Menu group ids; onContextItemSelected dispatches on the group while the menu item id carries
	 * the playlist position, and only groups 1, 2, 3, 4 and 6 are added by onCreateItemContextMenu
	 * here.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED_FILE = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHING = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_LIVE_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;

	/**
	 * Keys in the player preferences file that hold RepeatMode and ShuffleMode enum names;
	 * getRepeatMode and getShuffleMode parse them back with valueOf, so a stored name must match a
	 * current enum constant.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static boolean debugMode = true;
	/**
	 * Static, so one helper is shared by every instance; here it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 means not yet resolved; onCreate replaces it with the accent colour, which is then passed
	 * to AppInfo.getAppName when building share text.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * The ringtone action (a code from 1 to 3) and playlist row waiting on a permission grant; -1
	 * in both means nothing is pending, and every cancel path and permission result sets them back
	 * to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private Playlist playlist;
	private CacheSession playlistLoader;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tints for the control icons; applyToolbarTheme recomputes both, and the update icon methods
	 * use dimTint for an off shuffle or repeat mode and normalTint for an active one.
	 */
	private int normalTint = 0xDFFFFFFF;
	private int dimTint = 0xDFFFFFFF;

	/**
	 * The last text written to the track title view, kept even while the view is missing; it is
	 * saved across recreation and compared with the no_track string to decide whether the title
	 * may be overwritten.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart binds only when both are false and onStop clears both, so a bind is never
	 * issued twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick; starting at false means the first tick hides the current-time
	 * text.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the no-argument constructor during construction, so it posts to the thread that
	 * built the activity; track-info results are posted through it to switch dialogs there.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Track info dialog state, saved and restored across recreation; a non-null trackInfoItem
	 * means a lookup for that item is pending, and trackInfoTask is the running lookup that cancel
	 * paths stop.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * An address recorded as unusable; isNewHtml compares stream addresses against it, and
	 * volatile makes a write from any thread visible to the reads on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays describe a playlist that the playlist manager must load
	 * or expand; it decides whether onCreate loads through the manager, whether onStop saves and
	 * whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or playlist update plays track 0 if autoPlayTrack is
	 * not set.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action's menu item, or null before the menu exists or when the item was removed;
	 * startProgressWhenReady records a refresh animation requested before the item existed so
	 * onCreateOptionsMenu can start it.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * autoPlayTrack is the row index from the launching intent's AutoPlayTrack extra, or -1 for
	 * none; it is played once by whichever comes first of the service connecting or the playlist
	 * view updating, then reset to -1.
	 */
	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Runs when AudioService binds: takes the service from the binder's reference, refreshes the
	 * controls, and reconciles the activity's playlist with the one the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef is read through get(), which may yield null, so every later use below
			// checks audioService first.
			ServiceBinder binder = (ServiceBinder) service;
			Audio320068.this.audioService = (AudioService) binder.serviceRef.get();
			Audio320068.this.serviceBound = true;

			Audio320068.this.refreshPlaybackUi();

			// A paused service resumes blinking of the current time so a reconnect shows the same
			// paused indication as before.
			if (audioService != null && isPlaylistPlaying()) {
				AudioService.PlaybackState playbackState = audioService.getPlaybackState();

				if (playbackState == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}

			// If the service has no playlist (null or zero items) it is given this one without
			// autoplay; if it already holds the same playlist, the activity adopts the service's
			// instance so the current index and state on screen match the service, and the adapter
			// is repointed; a different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit autoPlayTrack takes precedence over autoPlayPending, and both are
				// cleared so the automatic start happens only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are redrawn from the stored preferences now that the service can answer
			// mode queries.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio320068.this.serviceBound = false;
		}
	};
	/**
	 * Connects to AudioCacheService and immediately tells it which cache files to use; switchFile
	 * is called before loadCache, keeping that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio320068.this.cacheService = (AudioCacheService) binder.serviceRef.get();
			Audio320068.this.cacheBound = true;

			Audio320068.this.cacheService.switchFile("audio_cache.dat");
			Audio320068.this.cacheService.loadCache("Audio320068_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio320068.this.cacheBound = false;
			// The loader belongs to the cache connection, so it is dropped together with the
			// service.
			Audio320068.this.playlistLoader = null;
		}
	};

	/**
	 * Each tick applies the current blinkVisible value and then flips it, so the current-time text
	 * alternates between hidden and shown; it does nothing until that view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and time text, then reschedules itself every
	 * 1000 ms only while the service reports playing, so a pause or stop ends the loop after one
	 * more tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means the service has none to report, so the text falls
					// back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Static entry points that let code holding an activity reference reach the private
	 * showTrackInfo or clear track-info state; each clear method returns the value it stored, 0 or
	 * null.
	 */
	static void showTrackInfo(Audio320068 audio, AudioItem audioItem, TrackMetadata trackInfo) {
		audio.showTrackInfo(audioItem, trackInfo);
	}

	static int resetTrackInfoScrollY(Audio320068 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Audio320068 activity) {
		activity.trackInfoItem = null;
		return null;
	}


	static TrackInfoTask clearTrackInfoTask(Audio320068 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * Row taps play the tapped row; negative positions such as -1 are ignored so no track is
	 * started for an invalid row.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		Audio320068.getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320068_activity_title);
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
		return Audio320068.activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the system write-settings screen, a pending ringtone action resumes only if
	 * writing is now allowed and both pending values are set; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						setRingtoneAfterPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id; the play, pause and stop buttons act only when
	 * the service is bound, so a tap before binding does nothing.
	 */
	@SuppressWarnings("Duplicates")
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The service is handed this playlist before the play intent, and the intent
				// carries the playlist's current row (0 when there is no playlist) so playback
				// starts from the selected track.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				startService(intent);

				Audio320068.getEventName();
				getActivityTitleForAnalytics();

				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);

				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);

				return;
			}
		} else if (id == R.id.prev) {
			// While this playlist is the one the service holds, prev and next are sent to the
			// service; otherwise only the local current index moves and the rows are redrawn,
			// without starting playback.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between exactly two modes and shows a toast naming the
			// new one.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

					break;
			}

			return;
		}
	}

	/**
	 * Handles the per-row context menu; the menu item id was set to the playlist position when the
	 * menu was built, so -1 means the item is not one of this activity's rows and goes to the base
	 * class.
	 */
	@SuppressWarnings("Duplicates")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		AudioItem audioItem;
		Intent intent;

		switch (groupId) {
			// Each of the three sound types follows the same path: act at once if system settings
			// can be written, otherwise ask for that permission first and remember the request; a
			// disabled type still consumes the menu event.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE, position);
					}
				}

				return true;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE, position);
					}
				}

				return true;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(REQUEST_PERMISSION_WRITE_ALARM_STORAGE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_ALARM_STORAGE, position);
					}
				}

				return true;
			case CONTEXT_MENU_GROUP_SHARE:
				// Sharing sends the row's description as plain text through the system share
				// chooser; a missing playlist or row shows an error toast and no chooser.
				if (shareEnabled) {
					intent = null;

					if (playlist != null) {
						audioItem = playlist.getItem(position);

						if (audioItem != null) {
							String title = describeTrack(audioItem);
							if (title.length() == 0) {
								title = getString(
										R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				return true;
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				// Only records the item and opens the progress dialog; the lookup itself starts in
				// onPrepareDialog, which reads trackInfoItem.
				if (playlist != null) {
					audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioItem.source.isLive();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				return true;
			// Downloads the track first and plays it afterwards: a PLAY intent for AudioService is
			// wrapped in a PendingIntent that the cache service fires when the file is ready.
			case CONTEXT_MENU_GROUP_PLAY_CACHED_FILE:
				if (playlist != null) {
					audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// PendingIntent.getService with flags 0 returns an existing PendingIntent
						// when one matches on intent and request code, so a fresh request code
						// from IdGenerator keeps each download's autoplay intent and its extras
						// separate.
						int requestCode = IdGenerator.next();

						Playlist playlist = this.playlist;
						String fromUri = audioItem.uri;
						String title = audioItem.title;

						Intent actionIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this,
								AudioService.class);
						actionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
						actionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							actionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", playlist.id);
						}

						actionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
								Audio320068_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							actionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
						}

						// A second PendingIntent that reloads the playlist file travels with the
						// play intent under the PLAYLIST_LOAD_INTENT extra.
						Intent loadIntent = Audio320068_PlaylistManager.createLoadIntent(this, "Audio320068_playlist.json");

						actionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this,
								requestCode, actionIntent, 0);

						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is delivered by starting the service with a DOWNLOAD intent carrying
							// the address, the autoplay flag and the autoplay intent.
							if (cacheService != null) {
								cacheService.download(fromUri, false, true, autoPlayIntent);
							} else {
								intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", fromUri);
								intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
								intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", autoPlayIntent);

								startService(intent);
							}

							Audio320068.getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				return true;
			case CONTEXT_MENU_GROUP_CACHE:
				if (playlist != null) {
					audioItem = playlist.getItem(position);

					// Plain caching skips live streams and items that are not downloadable, and
					// passes autoplay false when it goes through a DOWNLOAD intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}

				return true;
			case CONTEXT_MENU_GROUP_CANCEL_CACHING:
				// Cancelling needs a bound cache service; without one the request is dropped.
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(position);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				return true;
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_LIVE_STREAM:
				playTrack(position);

				Audio320068.getEventName();
				getActivityTitleForAnalytics();

				return true;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop act only on the row that is the current item of the playlist the
				// service is playing; other rows are ignored.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				return true;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				return true;
			// For the playing row this seeks to 0 and clears the saved progress; for any other row
			// only the saved progress is cleared, which needs the cache service; rows are redrawn
			// only when something changed.
			case CONTEXT_MENU_GROUP_RESTART:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}

						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
				// Removing from the cache goes to the bound service when there is one, otherwise
				// through a DELETE intent carrying the item's address.
				if (playlist != null) {
					audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}

				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the screen, restores saved dialog and status state, then either builds the playlist
	 * at once or asks the playlist manager for it; the playlist manager's answer arrives later as
	 * a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio320068_activity_title);

		// The music controls are inflated from a ViewStub; if inflation yields nothing the stub is
		// hidden so no empty space is left.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// An inflated id of NO_ID keeps the inflated layout's own id, so findViewById on the
			// music control ids still works.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The lookups are guarded because these fields can already have been filled by earlier
		// calls.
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; later calls keep the first value because the check is against -1.
		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}

		boolean restoringTrackInfo;

		// The keys read here are the ones written in onSaveInstanceState and must stay in step
		// with them.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending lookup also counts as restoring track info, which later forces the
			// playlist load to accept no cached age.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity does not replay
		// the autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested from it, and a fixed one
		// is built at once from the four resource arrays; when it is already busy, the activity
		// waits for its broadcast and only restarts the refresh animation if it is expanding.
		if (!Audio320068_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio320068_track_types, R.array.Audio320068_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, well inside int range; it drops to
				// 0 while track info is showing or being restored.
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0;
				}

				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The key and id here are the same values expandPlaylist uses, so both paths
				// produce playlists the service can treat as the same.
				expander.key = "Audio320068/playlist_771580_688754_320068";

				Playlist.PlaylistExpander loaded = expander.withResources(this,
						R.array.Audio320068_track_files,
						R.array.Audio320068_track_titles,
						R.array.Audio320068_track_descriptions,
						R.array.Audio320068_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();

				playlist = loaded.build();

				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio320068_track_types, R.array.Audio320068_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio320068_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// the volume keys control the music stream on this screen
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation is recorded in lastRotation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 asks applyToolbarTheme to take the tint from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so onPrepareDialog can fill it;
	 * closing it by OK or cancel clears showingTrackInfo so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and removes the dialog,
				// so the next showDialog builds a fresh one rather than reusing it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the list options, keeping share only when enabled and refresh only when the
	 * playlist needs it; a refresh animation requested before the menu existed starts here once
	 * the item is found.
	 */
	@SuppressWarnings("Duplicates")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!shareMenuEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any running lookup and drops the service reference, so no dialog work or service calls
	 * are done for a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		// release the track-info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		// release the service connection
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu; processed false passes the item on to the base class, which
	 * happens for both shuffle items and for the repeat items when there is no playlist.
	 */
	@SuppressWarnings("Duplicates")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				Audio320068.getEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);

				processed = false;

				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);

				processed = false;

				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					processed = false;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}

				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus the address for a remote item; without a service track it
				// describes the playlist's current row, and an empty result falls back to a
				// listening-to line with the app name.
				String title = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.uri;
					}
				} else {
					if (playlist != null) {
						int currentTrackIndex = playlist.getCurrentIndex();
						if (currentTrackIndex != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							title = describeTrack(audioItem);
						}
					}
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(intent);

				break;
			default:
				processed = false;

				break;
		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Saves the list position and playback state whenever the screen leaves the foreground, and
	 * clears configChanging.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		configChanging = false;
	}

	/**
	 * Fills a dialog just before it is shown: the track info dialog gets its text, and the
	 * progress dialog starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the five sections (title, artist, album, year, stream details and
				// description) is filled from its field; for the last five, an empty or null value
				// hides the heading, divider line and text together, so no empty section is shown.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							String newTitle;
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								newTitle = trackInfoTitle;
							} else {
								newTitle = getString(R.string.track_has_no_title);
							}

							titleText.setText(newTitle);
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}

							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}

							if (artistText != null) {
								artistText.setText(trackInfoArtist);

								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}

							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}

							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}

							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}

							if (albumText != null) {
								albumText.setText(trackInfoAlbum);

								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}

							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}

							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}

							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}

							if (yearText != null) {
								yearText.setText(trackInfoYear);

								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}

							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}

							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}

							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}

							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);

								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}

							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}

							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}

							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}

							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll restore is posted so it runs after the
									// description text has been laid out; scrolling before layout
									// would be cut short.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, Audio320068.this.trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}

							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}

							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}

				break;
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem audioItem = trackInfoItem;

				if (audioItem != null) {
					// Live streams ask the stream for metadata unless the address equals
					// lastBadHtml, in which case the dialog opens with empty metadata.
					if (audioItem.source.isLive()) {
						// live stream: query the stream's metadata, unless that address already failed
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;

							Audio320068MetadataDownloadCallback metadataListener = new Audio320068MetadataDownloadCallback(this, audioItem);
							MetadataTask metadataTask = new MetadataTask(metadataListener);
							trackInfoTask = metadataTask;

							metadataTask.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					} else {
						// Get the track info from a local file
						trackInfoItem = audioItem;

						Audio320068TrackInfoLoadedCallback fileListener = new Audio320068TrackInfoLoadedCallback(this, audioItem);

						// Assets are opened by file descriptor under the playlist folder when one
						// is set, e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3"; if
						// opening fails, the state is cleared and the info is shown without a
						// lookup.
						if (audioItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
							trackInfoTask = assetTask;

							try {
								String trackFilename = audioItem.uri;

								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									trackFilename = assetFolder + "/" + trackFilename;
								}

								assetTask.execute(getAssets().openFd(trackFilename));
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Audio320068ShowTrackInfoRunnable(this, audioItem));
								}
							}
						} else {
							// Other local items are read by address on a FileInfoTask.
							FileInfoTask fileTask = new FileInfoTask(fileListener);
							trackInfoTask = fileTask;

							fileTask.execute(audioItem.uri);
						}
					}
				} else {
					// With no item to look up, a runnable reporting failure is posted instead.
					if (handler != null) {
						handler.post(new Audio320068UnableToGetTrackInfoRunnable(this));
					}
				}

				break;
		}
	}

	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes, with any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checking repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu mode = shuffleModeItem.getSubMenu();

			if (mode != null) {
				ShuffleMode shuffleMode = getShuffleMode();

				int modeItemId = shuffleMode == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = mode.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu mode = repeatModeItem.getSubMenu();

			if (mode != null) {
				RepeatMode repeatMode = getRepeatMode();

				int modeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;

						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;

						break;
					default:
						break;
				}

				MenuItem modeItem = mode.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted storage permission runs the ringtone action for the stored row; the pending values
	 * are cleared whatever the outcome, so a denial drops the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case REQUEST_PERMISSION_WRITE_ALARM_STORAGE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status re-expands, SAVED
	 * reloads with a one-day maximum age, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio320068_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000 * 60 * 60 * 24;

				loadPlaylist(maxAgeMillis);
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

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is saved only while the track info dialog is showing; otherwise restore
	 * falls back to 0.
	 */
	@SuppressWarnings("Duplicates")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();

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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service, registers the three receivers and redraws the controls; each step is
	 * guarded so calling onStart again without onStop does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the connection result
			// arrives later in playerConnection.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Create a new filter for our broadcast intent
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver object
			audioServiceReceiver = new AudioServiceReceiver();

			// Register our receiver for the broadcast
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Create a new filter for our broadcast intent
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver object
			setRingtoneReceiver = new SetRingtoneReceiver();

			// Register our receiver for the broadcast
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Create a new filter for our broadcast intent
			IntentFilter filter = new IntentFilter(
					"com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver object
			playlistManagerReceiver = new PlaylistManagerReceiver();

			// Register our receiver for the broadcast
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already under way, stops the
	 * cache sync, unbinds, unregisters and nulls each receiver so onStart will register it again,
	 * and drops view references so they are looked up afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save an expandable playlist unless the playlist manager is still busy
		if (playlistExpandable) {
			if (!Audio320068_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// cancel the cache sync task if running
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from AudioService
		if (serviceBound || serviceBinding) {
			// A bind still in progress is unbound here as well.
			unbindService(playerConnection);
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

		stopBlink();
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * An rgbColor of -1 means no colour, so the controls keep their background; the tint is
	 * reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgbColor, int normalToolbar) {
		if (rgbColor != -1) {
			toolbarColor = rgbColor;

			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(normalToolbar);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the long-press menu for a row; an invalid row gets no items, and every item uses the
	 * row position as its id so onContextItemSelected can find the row.
	 */
	@SuppressWarnings("Duplicates")
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);

			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices that report a phone type.
		if (ringtoneEnabled) {
			if (hasPhoneService()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@SuppressWarnings("UnnecessaryLocalVariable")
	@Override
	protected void setContentView() {
		int layoutId = R.layout.audio_main;

		setContentView(layoutId);
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, e.g. title "Song", album
	 * "A", artist "B" and no year gives "Song (A, B)"; a remote item appends a space and its
	 * address, an untitled item uses its address, and the result is wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String title = "";

		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					name += " (";

					if (hasAlbum) {
						name += album;

						if (hasArtist) {
							name += ", " + artist;
						}

						if (hasYear) {
							name += ", " + year;
						}
					} else {
						if (hasArtist) {
							name += artist;

							if (hasYear) {
								name += ", " + year;
							}
						} else {
							if (hasYear) {
								name += year;
							}
						}
					}

					name += ")";
				}

				if (audioItem.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}

					name += audioItem.uri;
				}

				title = name;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					title = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Below API 23 (M) there is no runtime check for writing system settings, so it returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, accepting it only if it is no
	 * older than maxAgeMillis; the result arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.action.LOAD", null, this,
				Audio320068_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320068_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Stores the pending action, then asks the user to confirm; OK opens the system write-settings
	 * screen for this app and the answer returns in onActivityResult with code 50, while Cancel or
	 * dismissing clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int receiver, final int playlistIndex) {
		pendingRequestCode = receiver;
		pendingItemIndex = playlistIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);

						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;

						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon, stores the enum
	 * name with a synchronous commit, and shows the message when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getPlayerPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon at normal tint, and
	 * ALL_TRACKS the plain icon at normal tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);

					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					repeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);

					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

					repeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);

					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Storage permission gate for the ringtone actions: without the permission it either explains
	 * first and then requests with pendingRequestCode, or requests directly with receiver as the
	 * request code so onRequestPermissionsResult can map it back; with it the action runs at once
	 * and the pending values are cleared.
	 */
	private void setRingtoneAfterPermission(int receiver, int positionInPlaylist) {
		pendingRequestCode = receiver;
		pendingItemIndex = positionInPlaylist;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320068.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;

								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						};

				showConfirmDialog(message, clickListener, cancelListener);

				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, receiver);

			return;
		}

		switch (receiver) {
			case REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE:
				setRingtoneFromPlaylist(positionInPlaylist, RingtoneManager.TYPE_RINGTONE);

				break;
			case REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE:
				setRingtoneFromPlaylist(positionInPlaylist, RingtoneManager.TYPE_NOTIFICATION);

				break;
			case REQUEST_PERMISSION_WRITE_ALARM_STORAGE:
				setRingtoneFromPlaylist(positionInPlaylist, RingtoneManager.TYPE_ALARM);

				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Requires mounted external storage, refuses live streams, and refuses the ringtone type on
	 * devices without a phone; otherwise it starts SetRingtoneService with the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setRingtoneFromPlaylist(int positionInPlaylist, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(positionInPlaylist)) {
					audioItem = playlist.getItem(positionInPlaylist);
				}

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();

						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;

				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;

				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;

				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * The repeat and shuffle preferences live in this named file.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Starts a fresh expansion: a template playlist with the fixed key, current modes and id is
	 * handed to the manager through setLoadedPlaylist before the service starts, and the intent
	 * names the resource arrays and asks for a save afterwards; the refresh animation runs until
	 * an EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio320068_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio320068/playlist_771580_688754_320068";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio320068_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio320068_track_files);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio320068_track_titles);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio320068_track_descriptions);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio320068_track_types);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
				"Audio320068_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Computes normalTint from the argument or, for -1, from the toolbar theme's text colour when
	 * that theme resolves, derives dimTint from it, and paints the buttons and time texts; shuffle
	 * and repeat start dimmed until their update methods run.
	 */
	private void applyToolbarTheme(int btnColor) {
		if (btnColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				btnColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
				normalTint = btnColor;
			}
		} else {
			normalTint = btnColor;
		}

		dimTint = normalTint;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			dimTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), normalTint);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		TextView playerStatusText = (TextView) findViewById(R.id.track_title);
		if (playerStatusText != null) {
			playerStatusText.setTextColor(normalTint);
		}

		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(normalTint);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(normalTint);
		}
	}

	/**
	 * The current playlist is passed to the manager through its static field before the SAVE
	 * intent starts, so the service saves the list that was set last.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.action.SAVE", null, this,
				Audio320068_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
				"Audio320068_playlist.json");
		Audio320068_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Prepares a newly loaded playlist for the service: when the service plays a different copy of
	 * the same playlist, its current track is carried over before the service is handed the new
	 * list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();

				// A service playlist that is not the same playlist at all makes the method return
				// early, so the service is not handed the new list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// A stale index, where the new list's entry no longer equals what it plays, is
					// discarded and the track is found again.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
							audioService.getCurrentItem())) {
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

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes on the service's playback state so the rows show the same
				// state as the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only for a bound cache service, a non-empty filename and a file that exists at the
	 * cache service's path for it.
	 */
	private boolean cachedFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getItemPath(filename)).exists();
	}

	/**
	 * Clears the pending lookup, then posts to the handler to swap the progress dialog for the
	 * track info dialog, so it can be called from a lookup's callback.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;

					// With metadata, the title gets the stream title two lines below the track
					// title, e.g. "Song", blank line, "Now on air", and the stream section lists
					// online status, listeners, peak, maximum and bitrate, one per line.
					if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");

						if (trackInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + trackInfo.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						shoutcast = getString(
								trackInfo.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ newline;

						shoutcast += getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ newline;
						shoutcast += getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners)
								+ newline;
						shoutcast += getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners)
								+ newline;
						shoutcast += getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;

					// Artist, album and year are emptied, so those sections are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both playlists; the service's list is shuffled only if its order differs
	 * from the local one, so when the two are the same object the local shuffle is not applied
	 * twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null) {
					shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
				}

				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getPlayerPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);

					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);

					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Reads the stored mode name with SEQUENTIAL as the default; valueOf throws on a stored name
	 * that is not a constant, and the playlist and service fallbacks are used only when there are
	 * no preferences.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences settings = getPlayerPreferences();

		if (settings != null) {
			shuffleMode = ShuffleMode.valueOf(settings.getString(
					PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences settings = getPlayerPreferences();

		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString(
					PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * True when the service holds this same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state and current row, in this activity's own preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int currentListIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentListIndex == -1) {
				currentListIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentListIndex);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());

						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * row, and handles a pending autoplay.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio320068));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int currentListIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentListIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean synchronize;

			if (autoPlayTrack >= 0) {
				synchronize = playlist.isSameAs(
						audioService.getPlaylist());

				// Autoplay starts only when the service is stopped or paused on another playlist;
				// e.g. a service paused on this same playlist keeps the user's pause.
				boolean autoPlay = audioService.isStopped();

				if (!autoPlay) {
					autoPlay = audioService.isPaused() && !synchronize;
				}

				if (autoPlay) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (autoPlayPending) {
					synchronize = playlist.isSameAs(
							audioService.getPlaylist());

					boolean autoPlay = audioService.isStopped();

					if (!autoPlay) {
						autoPlay = audioService.isPaused() && !synchronize;
					}

					if (autoPlay) {
						playTrack(0);
					}
				} else {
					// With neither autoplay request pending there is nothing more to do.
					return;
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Marks the row current, takes its item from the adapter, hands the playlist to the service
	 * and sends a play intent for that row; if the service is not bound yet it binds with the same
	 * intent, otherwise the controls are refreshed at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);

				startService(intent);

				// Dropping the view reference lets the title be replaced with the service's
				// now-playing text on the next refresh.
				trackTitleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * True unless the address is the one recorded in lastBadHtml; null is never new.
	 */
	private boolean isNewHtml(String path) {
		return path != null && !path.equals(lastBadHtml);
	}

	/**
	 * Defaults to true when no TelephonyManager is available, and otherwise is false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;

		String phoneService = Context.TELEPHONY_SERVICE;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(phoneService);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasPhoneService;
	}

	/**
	 * Expands the refresh item when it exists; otherwise the request is remembered in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean needStartProgressWhenReady = false;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			needStartProgressWhenReady = true;
		}

		startProgressWhenReady = needStartProgressWhenReady;
	}

	/**
	 * Collapses the refresh item when it exists and drops any remembered request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service; it needs the seek bar view,
	 * and when this playlist is not the service's it shows a disabled, zeroed bar with the
	 * no_track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no view or no text yet, or the text
					// is the no_track placeholder, so an error or stream title already shown is
					// kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					} else {
						time = "0:00";
					}

					setTotalTimeText(time);

					// The progress updater starts only while playing, after a 1000 ms delay.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(
									SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek, and only when this playlist is the
								// service's; the time text follows the drag either way.
								if (fromUser) {
									if (audioService != null) {
										if (isPlaylistPlaying()) {
											audioService.seekTo(progress);
										}

										String sProgress =
												TimeFormatter.format(progress);
										setCurrentTimeText(sProgress);
									}
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause: pause while playing, and play whenever this playlist is
	 * not the service's.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Zeroes the seek bar and time text, looking the bar up again if onStop cleared it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the timer only when the time view exists, then makes the view visible so it is not
	 * left hidden by a blink.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The time setters look their view up on first use and do nothing when it is missing.
	 */
	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so a later refresh and the saved
	 * state still know the last title.
	 */
	private void setTrackTitle(String value) {
		statusText = value;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * One Toast is created and reused, so rapid mode changes replace the shown text rather than
	 * queueing several toasts; null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * The same click listener gets both buttons and tells them apart by the which argument; the
	 * cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(final String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts on the controls, ignoring all of them while this playlist is not
	 * the service's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (!isPlaylistPlaying()) {
				// don't handle broadcasts unless playing playlist
				return;
			}

			if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(intentAction)) {
				String playbackState = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name or valueOf throws; Preparing resets
				// the time and shows pause, Stopped resets and clears a real title, Playing
				// refreshes everything, and Paused shows play and starts the blink.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so each row's shown state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);

					setCurrentTimeText(time);
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Empty text becomes the no_track placeholder; new text arriving while the service
				// is stopped and a real title is shown blanks the title instead.
				String nowPlayingText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(intentAction)) {
				// An error broadcast replaces the title with the error message when one is sent.
				String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Applies the playlist manager's results to the activity and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// a playlist was just loaded
				boolean synchronize = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list takes the stored modes, is synced with the service, shown and
				// saved back, and the controls are redrawn, including the blink for a paused
				// service.
				Playlist tempPlaylist = Audio320068_PlaylistManager.getLoadedPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					// sync with current service playlist
					if (synchronize) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlaylistPlaying()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();

						if (playbackState == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// no playlist was loaded
				expandPlaylist();
			} else if ("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// a playlist was just expanded
				boolean synchronize = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio320068_PlaylistManager.getLoadedPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// sync with current service playlist
					if (synchronize) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// do nothing on save
			} else if ("com.evnelia.moba.ml.yuassana.Audio320068.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// Only an expansion error ends the refresh animation; save and load errors leave
				// the screen as it is.
				String statusString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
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
	 * Background pass that reconciles the cache service's per-track records with the files on disk
	 * and with what the service is playing; owner must be set before execute, and the result tells
	 * onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio320068 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean updated = false;

			if (ownerPlaylist != null && owner.cacheService != null) {
				// Both checks are read once per pass, so every row is judged against the same
				// answers.
				boolean wifiNetwork = NetworkUtils.isCacheAllowed();
				boolean cellularNetwork = NetworkUtils.isDownloadAllowed();

				// With a bound player service, playing states are reconciled too; without one,
				// only the cached flags and DOWNLOADED states are.
				if (owner.audioService != null) {
					boolean synchronize = owner.playlist.isSameAs(
							owner.audioService.getPlaylist());

					AudioItem currentItem =
							synchronize
									? owner.audioService.getCurrentItem()
									: AudioItem.empty();

					int trackCount = owner.playlist.size();
					updated = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String url = audioItem.uri;
						boolean isCurrentTrack = audioItem.matches(currentItem);

						if (owner.cacheService.isItemReady(url)) {
							CacheItem item = owner.cacheService.getItem(url);
							// A cached flag is kept only when isCacheAllowed holds and the file
							// exists; a DOWNLOADED item becomes cached under the same test,
							// otherwise it falls back to NONE.
							if (item.cached) {
								if (!(wifiNetwork && owner.cachedFileExists(item.fileName))) {
									owner.cacheService.setItemFlag(url, false);

									updated = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiNetwork && owner.cachedFileExists(item.fileName)) {
									owner.cacheService.setItemFlag(url, true);
								} else {
									owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}

								updated = true;
							}

							CacheItem.CacheState state = item.state;
							// Queued downloads start when isDownloadAllowed holds, and a PLAYING
							// or STREAMING mark on any row that is not the service's current track
							// is reset to STOPPED.
							if (cellularNetwork && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
									owner.cacheService.downloadFile(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!synchronize || !isCurrentTrack)) {
								owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);

								updated = true;
							}
						}

						// The current track is marked STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped current track keeps its state.
						if (synchronize && isCurrentTrack) {
							CacheItem.CacheState playState;

							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!owner.audioService.isPaused()) {
									continue;
								}

								playState = CacheItem.CacheState.PAUSED;
							}

							owner.cacheService.setItemState(url, playState);

							updated = true;
						}
					}
				} else {
					int trackCount = owner.playlist.size();
					updated = false;
					// Without a player service each row only gets the cached flag and DOWNLOADED
					// state rules from above; rows already matching them are skipped.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (owner.cacheService.isItemReady(url)) {
								CacheItem item = owner.cacheService.getItem(url);
								if (item.cached) {
									if (wifiNetwork && owner.cachedFileExists(item.fileName)) {
										continue;
									}

									owner.cacheService.setItemFlag(url, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (wifiNetwork && owner.cachedFileExists(item.fileName)) {
										owner.cacheService.setItemFlag(url, true);
									} else {
										owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}

								updated = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.cacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object updated) {
			Boolean result = (Boolean) updated;

			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
