/*
 * Runs an audio playlist screen: it loads or expands a playlist through
 * Audio325127_PlaylistManager, lists it in a RecyclerView and hands it to a bound AudioService,
 * which does the playing. The activity binds the service in onStart and unbinds in onStop. On
 * connect it either adopts the service's equivalent playlist or pushes its own. Local broadcasts
 * from the service and the playlist manager then keep the seek bar, time labels, title and
 * play/pause buttons in step. Shuffle and repeat choices are stored in shared preferences and
 * copied to both the local and the service playlist. Context-menu picks cover track info, sharing,
 * ringtone/notification/alarm sounds and cache actions, with permission results routed back
 * through pending fields.
 */
package com.evnelia.moba.ml.yuassana;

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

public class Audio325127 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reconciles cache entries with files on disk off the UI thread; onStop cancels it and clears
	 * the reference.
	 */
	private Audio325127.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied
	 * in onPrepareDialog so the dialog reopens at the same place after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog, persisted across recreation; a null or empty title is
	 * replaced by a placeholder string, while any other null or empty field hides its whole
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so a
	 * recreated activity can restart the lookup in onPrepareDialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running background lookup for the track-info dialog; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a live stream's URI in hasNewHtml; a match skips the metadata download and
	 * opens the dialog with empty metadata. Volatile so a write from any thread is visible to the
	 * main thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the service connection or refreshAdapter starts track 0 and then clears it, so
	 * only one of them acts.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;
	private int lastRotation;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; reset to -1 by
	 * whichever of onServiceConnected or refreshAdapter handles it first.
	 */
	private int autoPlayTrack;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh that began before the options menu existed, so onCreateOptionsMenu can
	 * expand the refresh action late.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
	 * and it is restored from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 is on screen; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession pendingCacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appNameResId;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
	 * permission or settings result; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType;
	private int pendingTrackPosition;
	private PlayerType playerType;
	private Toast toast;
	/**
	 * Both tints start at a sentinel and are replaced in applyThemeColors; defaultTint colors the
	 * playback buttons and labels, activeTint the shuffle and repeat indicators.
	 */
	private int defaultTint;
	private int activeTint;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested marks that bindService
	 * was already called, so onStart does not bind twice and onStop knows to unbind even before
	 * the connection arrives.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips after every tick.
	 */
	private boolean blinkVisible;
	private final Handler handler;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Runnable progressUpdater;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private BlinkTimer blinkController;
	private Audio325127.SetRingtoneReceiver setRingtoneReceiver;
	private Audio325127.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio325127.AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;

	/**
	 * Sets the -1 sentinels and defaults, then builds the callbacks the lifecycle methods rely on:
	 * the two service connections, the blink runnable and the one-second progress poller. Nothing
	 * is bound or started here.
	 */
	public Audio325127() {
		// Sentinel color for both tints until applyThemeColors resolves real ones.
		int unsetColor = -536870913;
		// In the int fields below, -1 means unset or nothing pending.
		lastRotation = -1;
		appNameResId = -1;
		autoPlayTrack = -1;
		pendingPermissionType = -1;
		pendingTrackPosition = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		defaultTint = unsetColor;
		activeTint = unsetColor;
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		showShareAction = true;
		blinkVisible = false;
		// The no-argument Handler uses the constructing thread's looper, which for an activity is
		// the main thread, so runnables posted to it can touch views and dialogs.
		handler = new Handler();
		// onServiceConnected reconciles which playlist the service holds, applies any pending
		// auto-play and refreshes the controls. audioService is stored first because
		// refreshControls, startBlink and isPlayingThisPlaylist all read it.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// If the reference yields null, audioService stays null and the later service
				// blocks skip their work, though serviceBound is still set.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				refreshControls();
				if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds an equivalent playlist, the activity
						// switches to the service's instance so both share one current index and
						// playback state; a different non-empty service playlist is left alone.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// An empty or missing service playlist is replaced by this activity's
						// playlist, starting from index 0 without auto-play.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A launch-time track takes precedence over needsRefresh; both paths clear
					// needsRefresh so refreshAdapter does not start playback a second time.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						needsRefresh = false;
					} else if (needsRefresh) {
						playTrackAt(0);
						needsRefresh = false;
					}
				}
				updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		// On connect it selects the cache data file and loads this screen's cache file; on
		// disconnect it drops any pending cache task as well as the bound flag.
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.loadCache("Audio325127_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				pendingCacheTask = null;
			}
		};
		// Toggles the elapsed-time view between VISIBLE and INVISIBLE on each tick.
		// INVISIBLE keeps the layout from shifting while it blinks.
		blinkController = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					TextView view;
					int visibility;
					if (blinkVisible) {
						view = currentTimeView;
						visibility = View.VISIBLE;
					} else {
						view = currentTimeView;
						visibility = View.INVISIBLE;
					}
					view.setVisibility(visibility);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Polls the service once a second while it plays, moving the seek bar and the elapsed-time
		// label. It stops rescheduling itself once isPlaying is false, and refreshControls posts
		// it again when playback resumes.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						// A position of -1 means the service reports no position; the label then
						// reads 0:00.
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share sentence for an item: the title, then album, artist and year in parentheses
	 * when any of them exist, then the URI for remote items. Example: title Song, no album, artist
	 * Band, year 1999 gives Song (Band, 1999); adding album Disc gives Song (Disc, Band, 1999).
	 * With no title the bare URI is used, and a null item passes an empty argument to the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}

				// Remote items get a space and their URI appended; local items use the formatted
				// title alone.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Starts the ringtone service right away if storage write permission is held; otherwise it
	 * shows a rationale dialog or requests the permission directly. The permission type doubles as
	 * the request code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to the
	 * ringtone, notification and alarm types.
	 */
	private void requestRingtonePermission(int permissionType, int position) {
		this.pendingPermissionType = permissionType;
		this.pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			switch (permissionType) {
				case 1:
					this.startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Cleared only after acting here; the request branches keep the pending pair for
			// onRequestPermissionsResult to use.
			this.pendingPermissionType = -1;
			this.pendingTrackPosition = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio325127.this.pendingPermissionType = -1;
							Audio325127.this.pendingTrackPosition = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// The stored pending type is the request code, matching the
							// permissionType passed in.
							ActivityCompat.requestPermissions(Audio325127.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio325127.this.pendingPermissionType);
							return;
						default:
							Audio325127.this.pendingPermissionType = -1;
							Audio325127.this.pendingTrackPosition = -1;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackPosition = -1;
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with a maximum age in
	 * milliseconds; the 86,400,000 passed from onCreate and onRestart is 24 × 60 × 60 × 1000, one
	 * day. PlaylistManagerReceiver listens for this manager's loaded and not-loaded broadcasts.
	 */
	private void refreshPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.action.LOAD", null, this, Audio325127_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325127_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the track-info fields for dialog 2. Metadata other than the shared empty instance
	 * (compared by reference) puts the stream title under the item title after a blank line and
	 * builds a five-line summary: online status, current and unique listeners, peak, maximum and
	 * bitrate. Artist, album and year are reset to empty, so those dialog sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Static entry points that forward to or reset instance fields; the resetting ones return the
	 * value they just wrote, 0 or null.
	 */
	static void showTrackInfoAsync(Audio325127 audio, AudioItem item, TrackMetadata metadata) {
		audio.showTrackInfoAsync(item, metadata);
	}

	static int resetTrackInfoScrollY(Audio325127 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio325127 audio) {
		audio.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearInfoTask(Audio325127 audio) {
		audio.infoTask = null;
		return null;
	}

	/**
	 * Clears the running task and pending item, then posts to the handler so the dialogs change on
	 * its thread: progress dialog 3 is removed, the fields are filled, the scroll is reset to the
	 * top and dialog 2 is shown. The posted runnable captures item and metadata.
	 */
	private void showTrackInfoAsync(AudioItem item, TrackMetadata metadata) {
		this.infoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: SEQUENTIAL uses activeTint and SHUFFLE uses defaultTint, and any
	 * other mode uses activeTint. The icon is reset in every branch except SHUFFLE.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.activeTint;
					break;
				case SHUFFLE:
					color = this.defaultTint;
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, then to the service's playlist, and stores its
	 * name under PLAYLIST_MODE. The service playlist is reshuffled only when its order differs
	 * from the local one, or when there is no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit stores the value synchronously; the indicators and menu check marks read
				// it back through getShuffleModeFromPrefs.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	/**
	 * Picks icon and tint for the repeat indicator: OFF shows the plain repeat icon in activeTint,
	 * ONE_TRACK the repeat-one icon in defaultTint, and ALL_TRACKS the plain icon in defaultTint.
	 * The colorPrimary filter set for ALL_TRACKS is replaced by the filter applied after the
	 * switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int enabledColor;
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					enabledColor = this.activeTint;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					enabledColor = this.defaultTint;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					enabledColor = this.defaultTint;
					break;
				default:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatImage.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, updates the indicator and
	 * stores the mode under REPEAT_MODE. A null or empty toast text shows nothing, which is how
	 * the options-menu callers suppress the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	/**
	 * Both buttons share clickListener, so callers tell them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or an outside tap goes to
	 * cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only while the service is playing this playlist. Playback of another playlist
	 * shows Play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && this.isPlayingThisPlaylist();

		// The buttons are looked up once and cached; a view missing from the layout is skipped.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the name is non-empty and a file exists at
	 * the path the service gives for it.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, every non-null
	 * URI counts as new.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Explains the need, then on OK opens the system write-settings screen for this package with
	 * request code 50; onActivityResult continues the ringtone flow if the grant now holds.
	 * Cancel, other buttons or dismissal clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int permissionType, int position) {
		this.pendingPermissionType = permissionType;
		this.pendingTrackPosition = position;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackPosition = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
						Audio325127.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio325127.this.pendingPermissionType = -1;
						Audio325127.this.pendingTrackPosition = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio325127.this.pendingPermissionType = -1;
				Audio325127.this.pendingTrackPosition = -1;
			}
		});
	}

	// Moves the service to the newly loaded playlist, keeping the currently playing track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// A service playlist matching the current local one goes straight to the handover
				// below without index lookup; one that neither matches it nor is the same as the
				// new playlist holds other content, so the method returns and leaves it in place.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index does not point at the item it is playing in the new
					// playlist, find that item there, first by equality and then by URI.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Only an index that isValidIndex accepts is applied; otherwise the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Reached when the service had no playlist or the checks above passed; startIndex is
			// reset to 0 each time the playlist is replaced, as in the other setPlaylist calls.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created lazily and reused for every message, with its text replaced
			// each time.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * A themePrimary of -1 means no swatch color: defaultTint then comes from the toolbar theme's
	 * text color, and stays as it was when that theme attribute is absent. activeTint is the
	 * toolbar theme's secondary color with defaultTint as fallback. onCreate passes -1;
	 * onToolbarSwatchReady passes the swatch's text color.
	 */
	private void applyThemeColors(int themePrimary) {
		if (themePrimary == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themePrimary = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				this.defaultTint = themePrimary;
			}
		} else {
			this.defaultTint = themePrimary;
		}

		this.activeTint = this.defaultTint;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.defaultTint);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.defaultTint);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.defaultTint);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.defaultTint);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid position, the item
	 * not a live stream and, for ringtones only, a phone radio. The first failed check shows a
	 * long toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void startSetRingtoneService(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Marks index as current, reads the item from the adapter and, when both the item and the
	 * service exist, sends a play intent carrying the index. If the service is not bound yet the
	 * same intent is used to bind, and onServiceConnected refreshes the controls; otherwise they
	 * are refreshed now. Clearing titleView makes refreshControls fetch the new now-playing text.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.titleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				// The play intent doubles as the bind intent.
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshControls();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other value throws
	 * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(labelRes);
	}

	/**
	 * statusText keeps the latest title even while the view is missing; refreshControls and the
	 * service receiver compare it with the no_track string, and it is saved across recreation.
	 */
	private void setTitleText(String titleText) {
		this.statusText = titleText;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(titleText);
		}
	}

	/**
	 * Starts a full re-expansion: a playlist built from just this screen's key, modes and id is
	 * published as the manager's current playlist, then the EXPAND request names the four track
	 * resource arrays and asks for the result to be saved to the JSON file. The refresh action
	 * shows progress until an expanded broadcast or an expanding error hides it.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio325127_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio325127/playlist_771580_688754_325127";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleModeFromPrefs();
		expander.repeatMode = this.getRepeatModeFromPrefs();
		expander.id = this.getClass().getName();
		Audio325127_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325127_track_files);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325127_track_titles);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325127_track_descriptions);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325127_track_types);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325127_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.updateRefreshMenu();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on first use, scrolls to the
	 * saved first-visible row and may start playback. A launch-time track or a pending
	 * needsRefresh starts only if the service is stopped, or paused on a different playlist;
	 * paused on this same playlist leaves it paused, yet autoPlayTrack is still reset to -1.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio325127));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or both paused and holding a
				// different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no auto-play request and no pending refresh, returns before needsRefresh is
				// touched.
				if (!needsRefresh) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			needsRefresh = false;
		}
	}

	/**
	 * Shared preferences file for shuffle and repeat modes; the list scroll position and player
	 * state go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when the key is absent; valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallbacks
	 * to the local playlist, then the service, then OFF apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatModeFromPrefs() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}

		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatModeFromPrefs, for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeFromPrefs() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (0 when no row is fully visible) and, with a playlist, its
	 * playback-state name and current index. Runs only once the layout manager exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Equality here is isSameAs between the local playlist and the service's; the service receiver
	 * and most control updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * PHONE_TYPE_NONE means no radio. If the telephony service is missing, the device is treated as
	 * having one.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view as a progress indicator when the menu item exists; otherwise
	 * remembers the request so onCreateOptionsMenu can apply it once the menu is built.
	 */
	private void updateRefreshMenu() {
		boolean startLater;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}

		this.startProgressWhenReady = startLater;
	}

	/**
	 * Collapses the refresh progress and drops any deferred start.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Zeros the seek bar and elapsed label, looking the seek bar up again if onStop cleared it.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Rebuilds the player controls from the service, looking the seek bar up on every call. While
	 * this playlist is playing, the bar is enabled with the duration as its maximum, times are
	 * filled, the poller is restarted if playing, and a listener handles user drags. Otherwise
	 * everything is reset to a no_track state, blinking stops and the list is redrawn.
	 */
	private void refreshControls() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when the view is not cached, no status text
					// exists or the status is no_track, so other text already set is kept.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTitleText(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					String timeText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					this.setCurrentTimeText(timeText);
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Seeks only for user drags while this playlist plays; the label follows the thumb
				// even when no seek is sent.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTitleText(this.getString(R.string.no_track));
				this.stopBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Publishes the current playlist to the manager before requesting SAVE to the same JSON file
	 * that load and expand use.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.action.SAVE", null, this, Audio325127_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325127_playlist.json");
		Audio325127_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlink() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	/**
	 * Stops only when the time label exists, and forces it back to VISIBLE since the last tick may
	 * have left it INVISIBLE.
	 */
	private void stopBlink() {
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Indicators follow the stored preferences rather than the playlist's own mode fields.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleModeFromPrefs());
		this.updateRepeatIndicator(this.getRepeatModeFromPrefs());
	}

	/**
	 * Rows report their adapter position; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			this.playTrackAt(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu. Each item carries the row position as its item id and the action
	 * as its group id: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share;
	 * onContextItemSelected decodes the same numbers. The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio325127_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. If the grant now holds and a type and position are pending,
	 * the flow continues to the storage permission check; if the grant is still missing, the
	 * pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingTrackPosition != -1) {
					this.requestRingtonePermission(this.pendingPermissionType, this.pendingTrackPosition);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes the local playlist to the service and starts at its current index, or 0 with no
	 * playlist. Prev and next go through the service only when it plays this playlist; otherwise
	 * they move the local selection and redraw the list. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			RecyclerView.Adapter adapter;
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleModeFromPrefs() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatModeFromPrefs();
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches context-menu picks by group id, with the item id holding the playlist position.
	 * Group 6 opens track info through dialog 3; groups 1 to 3 pass through the write-settings and
	 * storage checks; 4 shares; 11 to 19 drive the cache and playback services. An item id of -1
	 * or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				// The label lets inner cases leave the outer switch with break groups, which lands
				// on return true at the end; a plain break inside the inner switch instead reaches
				// the analytics calls and also returns true.
				groups:
				switch (groupId) {
					case 1:
						if (this.ringtoneEnabled) {
							if (this.canWriteSettings()) {
								this.requestRingtonePermission(1, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if (this.notificationEnabled) {
							if (this.canWriteSettings()) {
								this.requestRingtonePermission(2, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if (this.alarmEnabled) {
							if (this.canWriteSettings()) {
								this.requestRingtonePermission(3, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					case 4:
						if (this.shareEnabled) {
							if (this.playlist != null) {
								AudioItem selected = this.playlist.getItem(itemId);
								if (selected != null) {
									String description = this.describeTrack(selected);
									String shareText = description.length() == 0
											? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
											: description;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								this.startActivity(intent);
								return true;
							}
						}
						break;
					default: {
						switch (groupId) {
							case 11:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
										// Group 11 downloads the track and plays it afterwards:
										// the play intent carries the index, playlist id, manager
										// prefix, optional title and a pending load intent. Each
										// PendingIntent gets a fresh request code from IdGenerator
										// so it is not merged with an earlier one.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = selected.title;
										Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio325127_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
										}
										Intent loadIntent = Audio325127_PlaylistManager.createLoadIntent(this, "Audio325127_playlist.json");
										playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (playPendingIntent != null) {
											// A connected cache service downloads directly;
											// without it, a DOWNLOAD intent carrying the same
											// autoplay pending intent starts the cache service.
											if (this.audioCacheService != null) {
												this.audioCacheService.download(selected.uri, false, true, playPendingIntent);
												break;
											}
											Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selected.uri);
											downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", playPendingIntent);
											this.startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							// Group 12 downloads without autoplay, through the connected cache
							// service or else a DOWNLOAD intent.
							case 12:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
										if (this.audioCacheService != null) {
											this.audioCacheService.downloadFile(selected.uri);
											return true;
										}
										Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selected.uri);
										downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break groups;
							case 13:
								// Group 13 cancels only through a connected cache service; without
								// one the pick is still consumed.
								if (this.playlist != null && this.audioCacheService != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										this.audioCacheService.cancelDownload(selected.uri);
										return true;
									}
								}
								break groups;
							case 14:
							case 15:
								this.playTrackAt(itemId);
								break;
							case 16:
								// Pause (16) and stop (17) act only on the row that is current in
								// the playlist the service is playing.
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
									this.startService(pauseIntent);
									return true;
								}
								break groups;
							case 17:
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
									this.startService(stopIntent);
									return true;
								}
								break groups;
							case 18:
								// Group 18 restarts a track: for the current row of the playing
								// playlist it seeks to 0, and in either branch the cached progress
								// for the URI is zeroed when the cache service is connected; the
								// list is redrawn only if something changed.
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.startIndex = 0;
										this.audioService.setAutoPlay(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null) {
											this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
										}
										changed = true;
									} else if (this.audioCacheService != null) {
										this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							case 19:
								// Group 19 deletes the cached copy, through the connected cache
								// service or else a DELETE intent.
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.deleteItem(selected.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selected.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (this.playlist != null) {
				// Remembers the item and shows progress dialog 3; onPrepareDialog then starts the
				// lookup for it.
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					selected.source.isLive();
					this.pendingTrackItem = selected;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires the buttons to onClick, sets up the list and restores saved
	 * track-info and menu state. The playlist then arrives one of three ways: a load request when
	 * the track list is expandable, a direct build from resource arrays when it is not, or, while
	 * the manager is already loading, the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio325127_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady
			// later finds as music_controls.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = AppInfo.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		// Keys read here mirror those written in onSaveInstanceState; a pending item alone counts
		// as restoring track info.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTitleText(this.statusText);
			}

			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent startIntent = this.getIntent();
		// The auto-play extra is read only on a fresh start, so recreation after rotation does not
		// start the track again.
		if (startIntent != null && bundle == null) {
			this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		this.needsRefresh = false;
		if (!Audio325127_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio325127_track_types, R.array.Audio325127_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A max age of zero is passed while the track-info dialog is shown or being
				// restored, and one day (86,400,000 ms) otherwise.
				this.refreshPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the files, titles,
				// descriptions and types arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio325127/playlist_771580_688754_325127";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio325127_track_files, R.array.Audio325127_track_titles, R.array.Audio325127_track_descriptions, R.array.Audio325127_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleModeFromPrefs();
				loaded.repeatMode = this.getRepeatModeFromPrefs();
				loaded.id = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshAdapter();
			}
		} else {
			// While the manager is already busy, only a fresh start recomputes expandability; a
			// recreated activity keeps the restored flags.
			if (bundle == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio325127_track_types, R.array.Audio325127_track_files);
			}

			if (Audio325127_PlaylistManager.isExpanding(this)) {
				this.updateRefreshMenu();
			}
		}

		// The volume keys control playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track-info layout, kept in trackInfoView for onPrepareDialog to fill;
	 * dialog 3 is an indeterminate progress dialog whose cancel aborts the running lookup and
	 * removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * When showShareAction is set, the share item is pinned as an always-shown action with its
	 * icon; otherwise it is removed. The refresh item stays only when needRefreshAction is set,
	 * and a refresh deferred by updateRefreshMenu is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.updateRefreshMenu();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track-info lookup and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist and report unhandled without one. Shuffle items apply the mode
	 * but report false, so the superclass sees them too. Any item not marked handled is passed to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				this.savePlaybackState();
				this.refreshPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// Share text prefers the service's now-playing text plus the URI of a remote current
			// item, then the local current item's description, and finally listening_to with the
			// app name.
			case R.id.share: {
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.describeTrack(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
						: text;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
			default:
				handled = false;
		}

		return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
	}

	/**
	 * Persists scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the track-info fields or, for dialog 3, starts the background lookup
	 * whose callback later replaces the progress dialog with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream stats, description) shows its heading, rule
		// and text only when its field is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the description text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio325127.this.trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == 3) {
			// Picks the lookup for the pending item: a live stream gets a metadata download unless
			// its URI equals lastBadHtml, in which case the dialog opens with empty metadata; an
			// asset is read from the app's assets; anything else goes to FileInfoTask by URI. Each
			// task is stored in infoTask so a cancel can reach it.
			AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (this.hasNewHtml(item.uri)) {
						this.pendingTrackItem = item;
						Audio325127MetadataDownloadCallback metadataReceiver = new Audio325127MetadataDownloadCallback(this, item);
						MetadataTask metadataTask = new MetadataTask(metadataReceiver);
						this.infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					this.showTrackInfoAsync(item, TrackMetadata.empty());
					return;
				}
				this.pendingTrackItem = item;
				Audio325127TrackInfoLoadedCallback fileInfoReceiver = new Audio325127TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(fileInfoReceiver);
					this.infoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder music and uri a.mp3 open music/a.mp3, while a null or
						// empty folder opens a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup is abandoned and a runnable
						// for the item is posted to the handler instead.
						e.printStackTrace();
						this.infoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio325127ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				FileInfoTask fileInfoTask = new FileInfoTask(fileInfoReceiver);
				this.infoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{item.uri});
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Audio325127UnableToGetTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleModeFromPrefs() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatModeFromPrefs();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types set in requestRingtonePermission; a grant starts
	 * the service for the pending position. The pending pair is cleared afterwards whatever the
	 * outcome, including for other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionType = -1;
		this.pendingTrackPosition = -1;
	}

	/**
	 * When returning from the stopped state, an expandable list is refreshed: an EXPANDED status
	 * triggers a new expansion, while SAVED reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio325127_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.refreshPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				this.refreshPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back. The dialog's scroll offset is measured and written only
	 * while it is showing; otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type, binds the audio service with the START action unless bound or already
	 * requested, registers the three local receivers once each and refreshes the controls; onStop
	 * undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Audio325127.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Audio325127.SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Audio325127.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.refreshControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds, unregisters the receivers and clears cached views so they are looked up again on
	 * the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio325127_PlaylistManager.isSaving(this)) {
			this.savePlaylistToFile();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.stopBlink();
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the text color is reapplied either
	 * way, and -1 there makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			this.toolbarColor = swatch;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. Loaded and expanded playlists both take the manager's current
	 * playlist, reapply the stored modes, sync it into the service and rebind the list; a load
	 * also saves it and refreshes the controls, while an expansion hides the refresh progress. A
	 * failed load falls back to a full expansion, and an ERROR_EXPANDING status hides the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (loaded) {
				// Decided before the local playlist is replaced, by comparing the service's
				// playlist with the old one. It is false when the service is missing, which also
				// keeps the setPlaylist call below from running on null, or when the service plays
				// other content; a service with no playlist keeps it true.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
				Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();
				Playlist loadedPlaylist = Audio325127_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylistToFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
				return;
			}
			if ("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
				return;
			}
			if ("com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
				Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();
				Playlist expandedPlaylist = Audio325127_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			if (!"com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evnelia.moba.ml.yuassana.Audio325127.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						default:
							return;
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
	 * Mirrors service broadcasts onto the controls, but only while the service is playing this
	 * screen's playlist. STATE_CHANGED sets buttons, blinking and seek position, then redraws the
	 * list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
	 * shows its message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown STATE extra.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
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
							setTitleText("");
						}
						break;
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// While paused the elapsed time keeps blinking until another state calls
					// stopBlink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// A non-empty text is blanked when the service is stopped and the title shows
					// something other than no_track; a null or empty text becomes no_track.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}

				setTitleText(nowPlaying);
				return;
			}
			if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache record of every playlist item with the files on disk and with the
	 * service's playback, returning whether anything changed so onPostExecute can redraw the list.
	 * The activity field must be assigned before execute, since doInBackground dereferences it on
	 * the background thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio325127 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheAllowed();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				// With the service present, the item it is currently playing, or an empty item
				// when it plays other content, decides which row may hold a playing, streaming or
				// paused state.
				if (this.activity.audioService != null) {
					boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem trackItem = this.activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentItem);
							if (this.activity.audioCacheService.isItemReady(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// A cached flag is dropped when storage is unavailable or the file
								// is gone; a DOWNLOADED item gains the flag if its file exists and
								// otherwise falls back to NONE.
								if (cacheItem.cached) {
									if (!(storageAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when downloads are allowed and
								// the track is downloadable and not live; a PLAYING or STREAMING
								// state on any row other than the current one is reset to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
										this.activity.audioCacheService.downloadFile(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row becomes STREAMING or PLAYING while playing and
							// PAUSED while paused; any other service state leaves it untouched.
							if (playingThis && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									service = this.activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the cached flag and the DOWNLOADED state are
					// reconciled; playback states are left as they are.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem trackItem = this.activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (this.activity.audioCacheService.isItemReady(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
