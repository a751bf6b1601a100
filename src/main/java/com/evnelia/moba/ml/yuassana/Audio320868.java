/*
 * Runs the audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar, and long-press actions per track for track info,
 * sharing, system sounds and cache downloads. Playback goes to AudioService and downloads to
 * AudioCacheService, reached by direct calls when a reference is held and by started intents
 * otherwise. Audio320868_PlaylistManager loads, expands and saves the playlist and answers with
 * local broadcasts, which PlaylistManagerReceiver turns into the shared playlist field. That
 * field, the audioService reference and the pending auto-play and permission fields tie the
 * lifecycle callbacks, the service connection and the receivers together. onStart binds the player
 * and registers the receivers and onStop undoes both, so updates that need the service wait for
 * onServiceConnected; shuffle and repeat modes live in shared preferences and are imposed again on
 * every playlist the activity takes up.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener, so row taps and long presses come back to onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio320868 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids of the two managed dialogs. showDialog creates each once through onCreateDialog and
	 * refills it through onPrepareDialog on every show; preparing DIALOG_GETTING_TRACK_INFO starts
	 * the metadata fetch, and DIALOG_SHOW_TRACK_INFO displays the result.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ActivityHelper sParentChecker = new ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate replaces it with the app's accent color, which the share
	 * fallback passes to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Mirrors the text last passed to setTrackTitleText, even when the title view is missing, so
	 * refreshPlaybackUi and the stop handling can tell whether the no-track text is showing; it
	 * also survives recreation under the StatusText key.
	 */
	private String statusText;
	private Playlist playlist;

	/**
	 * True when the track resource arrays describe a playlist the playlist manager service must
	 * load or expand; onCreate, onRestart and onStop use it to decide whether the saved JSON file
	 * is involved.
	 */
	private boolean playlistExpandable;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Carry a permission request code (1 ringtone, 2 notification, 3 alarm) and the track position
	 * across the asynchronous steps: the rationale dialog, the system permission prompt and the
	 * write-settings screen. -1 in either means nothing is pending, and each end of the flow
	 * resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;

	/**
	 * Tints for the controls: activeColor for play, pause, prev, next and the time and title text,
	 * inactiveColor for shuffle and repeat when off. Both start as the same translucent white and
	 * are recomputed by applyThemeColors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is set only once onServiceConnected runs, serviceBindRequested as soon as
	 * bindService is called. onStart skips binding if either is set, and onStop unbinds if either
	 * is set, so a bind still in flight is undone too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set when the refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts it then, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshAnimating;

	/**
	 * Filled by the service connections from the binder's reference, so both can be null until
	 * connected; most methods test them before use.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSession pendingBinding;

	/**
	 * Asks refreshPlaylistAdapter or onServiceConnected to play the first track once both the
	 * playlist and the player service are available; onCreate clears it so playback waits for a
	 * tap.
	 */
	private boolean autoPlayPending;

	/**
	 * Each flag gates both adding its context menu entry and acting when that entry is selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether the share action stays in the options menu as an always-shown icon or is
	 * removed.
	 */
	private boolean shareMenuShown = true;

	/**
	 * The running metadata fetch, if any; cancelled by the progress dialog's cancel and by
	 * onDestroy, and cleared when showTrackInfo delivers a result.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configurationRetained;

	/**
	 * Keeps the refresh menu item in the options menu; set when the playlist is expandable and
	 * saved as NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Next visibility the blink timer applies to the current time text.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the track
	 * info display, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background pass that syncs cache states; onStop cancels it and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track info dialog contents. They are written before the dialog is shown, read by
	 * onPrepareDialog, and saved and restored so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
	 * applied again after the dialog's layout.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; saved as GettingTrackInfo so the fetch can restart after
	 * recreation, and cleared when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared with a live item's URI by isNewTrackHtml to decide whether a new metadata fetch is
	 * needed; kept across recreation under the LastBad7Html key.
	 */
	volatile String lastHtml;
	private View trackInfoView;
	/**
	 * Track position from the launching intent's AutoPlayTrack extra, -1 for none; used up by
	 * whichever of onServiceConnected or refreshPlaylistAdapter first can play it.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Binding to the player is asynchronous, so this callback is where the playback UI and the
	 * shared playlist are brought in line once the service exists.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service rather than the service itself; get()
			// may yield null, which is why the later steps test audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Redraws the controls first so they show the service's current state; without a
			// matching playlist this is the reset, no-track state.
			refreshPlaybackUi();

			// A service paused on this activity's list gets the blinking time, the same cue the
			// Paused broadcast gives.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}

			// Decides which Playlist object both sides share: either this activity takes the
			// service's instance or the service gets this one. Either way startIndex is 0 and auto
			// play is off, so binding alone never starts sound.
			if (playlist != null && audioService != null) {
				Playlist theServicePlaylist = audioService.getPlaylist();

				if (theServicePlaylist != null && theServicePlaylist.size() != 0) {
					// The service already holds a playlist; adopt it if it is the same one.
					if (playlist.isSameAs(theServicePlaylist)) {
						// Taking the service's instance means shuffles, index moves and cache
						// states are seen by both sides; the adapter is pointed at it too so the
						// rows match.
						playlist = theServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(theServicePlaylist);
						}
					}
				} else {
					// No playlist in the service yet, so hand it this one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent wins over the pending flag, and both
				// are cleared so they fire once. Example: AutoPlayTrack 4 plays index 4, not 0.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons follow the saved preferences, not the modes the service reports.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	/**
	 * Connection for the download cache service. On connect it switches the service to one data
	 * file and then loads the activity's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadCache("Audio320868_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The pending binding is dropped together with the bound flag.
			cacheBound = false;
			pendingBinding = null;
		}
	};
	/**
	 * Each tick flips the current time text between visible and invisible, making the time blink
	 * while playback is paused; stopTimeBlinking halts it and leaves the text visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Self-rescheduling progress tick: each run copies the service position into the seek bar and
	 * time label, then posts itself again one second later only while the service reports playing,
	 * so the chain ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int pos = audioService.getPosition();
			// -1 means the service has no position; the label then shows 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);

				// Show actual time counter.
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			// Keep the updates coming as long as the service is playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Static entry point that forwards to the private instance method, so code that only holds an
	 * activity reference can deliver fetched metadata.
	 */
	static void showTrackInfo(Audio320868 activity, AudioItem item, TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the player service while keeping the
	 * service's place in it. If the service's list no longer matches the activity's but isSameAs
	 * the new one, the service's current track is located in the new list and made current there.
	 * A service list that is not the same as the new one makes the method return without a
	 * handoff, and whenever the service holds a list its playback state is copied onto the new
	 * one.
	 */
	private static void applyLoadedPlaylist(Audio320868 activity,
	                                        Playlist theNewPlaylist) {
		if (activity.audioService == null || theNewPlaylist == null) {
			return;
		}

		Playlist theServicePlaylist = activity.audioService.getPlaylist();
		if (theServicePlaylist != null) {
			Playlist.checkState();

			if (!theServicePlaylist.matches(activity.playlist)) {
				if (!theServicePlaylist.isSameAs(theNewPlaylist)) {
					return;
				}

				// Find the service's current track in the new playlist.
				int idx = theServicePlaylist.getCurrentIndex();
				// The service's stored index is trusted only when the new list has the item the
				// service is actually playing there. Otherwise the item is looked up in the new
				// list, first as an item and then by its URI.
				if (idx == -1 || !AudioItem.areSame(theNewPlaylist.getItem(idx),
						activity.audioService.getCurrentItem())) {
					AudioItem currentTrack = activity.audioService.getCurrentItem();
					if (currentTrack != null) {
						idx = theNewPlaylist.indexOf(currentTrack);
						if (idx == -1) {
							idx = theNewPlaylist.indexOfUri(currentTrack.uri);
						}
					} else {
						idx = -1;
					}
				}

				// Example: the service's list has index 2 current, but the new list holds that
				// track at 5; indexOf finds 5 and it becomes current. If neither lookup finds it,
				// idx stays -1 and the new list keeps its own index.
				if (theNewPlaylist.isValidIndex(idx)) {
					theNewPlaylist.setCurrentIndex(idx);
				}
			}
			// Keeps the new list's playback state equal to what the service is doing before the
			// service receives it.
			theNewPlaylist.playbackState = activity.audioService.getPlaybackState();
		}

		// startIndex goes back to 0 after each handoff, as at the other handoff sites.
		activity.audioService.setPlaylist(theNewPlaylist);
		activity.audioService.startIndex = 0;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item: the title with artist, album and year in parentheses,
	 * then the URI for remote items, wrapped in the listening_to format string. Example: title
	 * "Song", artist "Band", album "Live" gives "Song (Band, Live)"; with no artist it gives "Song
	 * (Live)". An item without a title falls back to its URI, and a null item formats an empty
	 * string.
	 */
	private String getListeningToText(AudioItem currentItem) {
		String text = "";

		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one detail exists, and a comma goes
				// only between details that are present.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						// No Artist name
						if (hasAlbum) {
							title += album;

							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				// Remote items also carry their address, separated from the rest by one space.
				if (currentItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}

				text = title;
			} else {
				// No title; fall back to the URI.
				if (currentItem.uri != null && currentItem.uri.length() > 0)
					text = currentItem.uri;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Runs the storage permission step for a ringtone, notification or alarm request. The code and
	 * track are stored first so the permission result can find them later. If permission is
	 * already granted the sound is set at once and the pending values cleared; otherwise a
	 * rationale dialog or the system prompt follows, and onRequestPermissionsResult finishes the
	 * job.
	 */
	private void requestRingtonePermission(final int requestCode, final int audioItemIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = audioItemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button passes the stored code on to the system prompt; any
						// other button drops the request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320868.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Fall through to reset
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// Request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);
			}
		} else {
			// Codes 1, 2 and 3 match the context menu group ids for ringtone, notification and
			// alarm.
			switch (requestCode) {
				case 1:
					setRingtoneFromTrack(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromTrack(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromTrack(audioItemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Used when the app may not change system settings. OK opens the system write-settings screen
	 * for this package; onActivityResult then checks the permission again and resumes with the
	 * stored code and track. The pending values are cleared here only on refusal or cancel.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int audioItemIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = audioItemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
						// Fall through to reset
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAgeInMilliseconds
	 * bounds how old the saved file may be; callers pass one day or 0. The result arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent(
				"com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.action.LOAD",
				null,
				this,
				Audio320868_PlaylistManager.class);

		intent.putExtra(
				"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
				"Audio320868_playlist.json");

		intent.putExtra(
				"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		// The reply is only heard while PlaylistManagerReceiver is registered, between onStart and
		// onStop.
		startService(intent);
	}

	/**
	 * Delivers fetched metadata to the info dialog. It first clears the task and pending item so a
	 * saved state no longer restarts the fetch, then posts the rest to the main handler so the UI
	 * work runs on the main thread whichever thread calls it. There it removes the progress
	 * dialog, builds the texts and shows the info dialog, whose onPrepareDialog fills the views.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// No metadata, or the shared empty instance, leaves only the item title and an
					// empty status block, which hides that section.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String nl = System.getProperty("line.separator");
						// A non-empty stream title goes under the item title after a blank line:
						// title, two line separators, stream title. The status block lists online
						// state, current and unique listeners, peak listeners, maximum listeners
						// and bitrate, one per line.
						trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + nl + nl + metadata.getStreamTitle() : item.title;
						shoutcast += getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so values from an earlier item don't
					// show; their sections are then hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button. SHUFFLE only changes the tint to activeColor and keeps whatever
	 * icon is set; every other mode resets the icon and uses inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list, the service's list, the icon and the
	 * PLAYLIST_MODE preference, then shows the message if one is given. SHUFFLE reorders the local
	 * list at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlayList = audioService != null ?
				audioService.getPlaylist() : null;
		if (servicePlayList != null) {
			servicePlayList.shuffleMode = shuffleMode;

			// Only shuffle the service's list when it is not the same as this one,
			// so the same list is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlayList.hasSameOrder(playlist))
					servicePlayList.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save the shuffle mode for next time.
		SharedPreferences prefs = getPrefs();
		// getSavedShuffleMode reads this preference, so it decides the next toggle and the checked
		// menu entry; commit writes it synchronously.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only by tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			switch (repeatMode) {
				case OFF:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service, the local list, the icon and the REPEAT_MODE preference,
	 * which getSavedRepeatMode reads for the next step of the cycle.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, so listeners switch on the button id; the cancel
	 * listener covers back and outside taps, which send no click.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * its list is this activity's list, so playback of another list leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for a non-null value that differs from lastHtml; with lastHtml null, any non-null value
	 * counts as new.
	 */
	private boolean isNewTrackHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queuing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Resolves the two control tints and applies them. -1 means take the text color of the toolbar
	 * theme; any other value is used as is. inactiveColor is derived from activeColor through the
	 * toolbar theme, or equals it without one. When -1 is passed and no theme resolves,
	 * activeColor keeps its previous value.
	 */
	private void applyThemeColors(int selectedAccentColor) {
		if (selectedAccentColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				//get contrasting color from theme
				int themeId = ThemeUtils.resolveTheme(this, themeResId);
				int color = ThemeUtils.getTextColor(themeId);
				activeColor = color;
			}
		} else {
			activeColor = selectedAccentColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(activeColor);
		}

		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(activeColor);
		}

		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
		// updateRepeatIcon later retint them by mode.
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and the device has telephony when a ringtone is asked for; each
	 * failure shows a toast and stops. On success SetRingtoneService gets the whole item, the
	 * playlist's asset folder and the RingtoneManager type.
	 */
	private void setRingtoneFromTrack(int audioItemIndex, final int ringtoneType) {
		String downloadStatus = android.os.Environment.getExternalStorageState();
		if (downloadStatus.equals(android.os.Environment.MEDIA_MOUNTED)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(audioItemIndex)) {
					item = playlist.getItem(audioItemIndex);
				}
				if (item != null) {
					// A live stream has no file to copy, so it is refused, naming the sound type
					// in the message.
					if (item.source.isLive()) {
						Toast.makeText(Audio320868.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Not possible to set a ringtone on a device without telephony.
						Toast.makeText(Audio320868.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Audio320868.this, SetRingtoneService.class);

					// Pass the entire item, the asset folder and the ringtone type to the service.
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(Audio320868.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio320868.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio320868.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Makes trackIndex current in the local list and asks the player service to play it. The item
	 * is read through the adapter, so recyclerView must already be set, as onCreate does. With no
	 * service reference nothing is sent and only the local index moves. If the service is not
	 * bound yet, the same play intent is used to bind; otherwise the UI refreshes at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ?
				(AudioItem) adapter.getItem(trackIndex) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the cached view makes the next title update look it up again.
				titleView = null;

				// Bind to the player service if necessary.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException. Callers pass only the ringtone, notification and alarm types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and the no-track
	 * comparisons still see the text.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four track resource
	 * arrays and save it to the JSON file afterwards. A playlist carrying the saved shuffle and
	 * repeat modes is built first and placed in the manager's static current playlist before the
	 * service starts. Completion arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING,
	 * and both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio320868_PlaylistManager.class);

		// Build the playlist from the string tables.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio320868/playlist_771580_688754_320868";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = this.getClass().getName();

		Audio320868_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio320868_track_files);
		intent.putExtra(
				"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio320868_track_titles);
		intent.putExtra(
				"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio320868_track_descriptions);
		intent.putExtra(
				"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio320868_track_types);
		intent.putExtra(
				"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
				"Audio320868_playlist.json");
		intent.putExtra(
				"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list view: creates the adapter on first use, otherwise
	 * swaps the adapter's playlist. It then scrolls to the saved listIndex and may start auto
	 * play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, // context
					this, // click listener
					this, // context menu listener
					playlist,
					R.layout.audio_list_row_audio320868));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the last position the user was at.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is the first fully visible row stored by savePlaybackState, kept in the
			// activity's own preferences file rather than the shared one from getPrefs.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start any pending auto-play track when the player is active, or paused on another list.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					// Auto play never interrupts playback: it starts only when the service is
					// stopped, or paused on a different list. Example: with the service paused on
					// this same list nothing plays, yet the request is still used up.
					boolean playingOtherList = !playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && playingOtherList)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				} else if (!autoPlayPending) {
					return;
				} else {
					boolean playingOtherList = !playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && playingOtherList)) {
						playTrack(0);
					}
				}
				// Both pending requests are used up once the service is there, whether or not a
				// track started; without a service they wait for onServiceConnected.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private file from getPreferences that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
	 * name that is not a RepeatMode constant. The fallbacks to the playlist, then the service,
	 * then OFF apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			savedMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedMode = audioService.getShuffleMode();
			} else {
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	/**
	 * Stores the first completely visible row, or 0 when none is, together with the list's
	 * playback state name and current index. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		int index = 0;

		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The guard for nearly all playback UI: true only when a service reference and a local
	 * playlist exist and the service's list isSameAs this one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());

	}

	/**
	 * Before Android 6.0 the permission is granted at install, so no check is needed; later
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE has no phone radio, so ringtones are refused
	 * and the ringtone menu entry is hidden. A missing TelephonyManager counts as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the refresh item exists its action view is expanded at once and the flag cleared;
	 * otherwise the flag stays set and onCreateOptionsMenu starts the animation once the item
	 * exists.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Brings seek bar, time labels, title and play or pause buttons in line with the service.
	 * Without a service, or while it plays another list, everything resets to 0:00 and no track,
	 * blinking stops and the rows are redrawn. Otherwise the bar spans the duration, the progress
	 * tick starts when playing, and a new seek listener is installed on every call.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				// Reset the seek bar.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));

				// Make sure there is no blinking time.
				stopTimeBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service's now-playing text replaces the title only when none is set or the
				// no-track text shows, so an error message or newer text is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				String timeText;

				if (pos != -1) {
					seekBar.setProgress(pos);

					// Show actual time counter.
					timeText = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				String totalStr = "0:00";
				int duration = audioService.getDuration();
				// -1 means an unknown duration and shows 0:00.
				if (duration != -1) {
					totalStr = TimeFormatter.format(duration);
				}
				setTotalTimeText(totalStr);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Set listener for changes.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
				                              int progress,
				                              boolean fromUser) {
					// Only user drags are acted on. The time label follows the drag in all cases,
					// but the seek reaches the service only when it plays this list.
					if (fromUser && audioService != null) {
						// Only if playlist is same.
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sends the current playlist to the manager service for saving to the JSON file. The playlist
	 * itself passes through the manager's static current playlist; only the file name travels in
	 * the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.action.SAVE",
				null,
				this,
				Audio320868_PlaylistManager.class);

		intent.putExtra(
				"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
				"Audio320868_playlist.json");

		Audio320868_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Leaves the time visible, since the blink may have stopped on its hidden phase. Does nothing
	 * before the time view has been looked up.
	 */
	private void stopTimeBlinking() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, which RecyclerView uses for NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu. The group id selects the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected reads back. The info entry needs a non-null item, and the ringtone
	 * entry needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320868_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. If writing is now allowed and a request
	 * is pending, the storage permission step runs with the stored code and track; otherwise the
	 * pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
						requestRingtonePermission(
								pendingPermissionRequest, pendingPermissionTrack);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons. Play hands the local list to the service and starts its
	 * current track, or track 0 without a list. Pause and stop just send their action. Prev and
	 * next go through the service only when it plays this list; otherwise they move the local
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		int viewId;
		if (view != null) {
			viewId = view.getId();
		} else {
			return;
		}

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
				intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// No playlist; prev button meaningless.
				Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// No playlist; next button meaningless.
				Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggle between sequential and shuffle.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycle between off, repeat single track, repeat all
			Playlist.RepeatMode mode = getSavedRepeatMode();
			// Cycle example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to
			// OFF, each with its own toast. The step starts from the saved preference, not from
			// the playlist field.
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

	/**
	 * Handles the long-press actions; groups 11 to 19 cover playback and cache actions. Groups
	 * handled here return true even when their checks stop them from acting, and unknown groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track position; -1 means no track.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6: { // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Without write-settings access the settings screen comes first and the storage
			// permission after it; groups 2 and 3 follow the same pattern.
			case 1: { // Ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2: { // Notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3: { // Alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			case 4: { // Share
				if (shareMenuEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String itemString = getListeningToText(audioItem);
							if (itemString.length() == 0) {
								itemString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, itemString);
						} else {
							Toast.makeText(Audio320868.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio320868.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}

			// Download, then play: builds a play intent for the player service with the track
			// position, player type, playlist id, the manager's action prefix, the title, and a
			// nested PendingIntent that reloads the saved playlist. That play intent is wrapped in
			// a PendingIntent and handed to the cache service as the auto-play intent of the
			// download.
			case 11: { // Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Fresh request codes from IdGenerator keep these PendingIntents apart
						// from earlier ones, since PendingIntents that differ only in their extras
						// are otherwise treated as the same.
						int reusablePendingCaptionId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
								Audio320868_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
						}
						Intent playlistIntent = Audio320868_PlaylistManager.createLoadIntent(
								this, "Audio320868_playlist.json");
						playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
						PendingIntent intent = PendingIntent.getService(this, reusablePendingCaptionId, playIntent, 0);

						if (intent == null) {
							Toast.makeText(Audio320868.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A cache service reference is used directly; otherwise the download is
						// asked for through an intent, which also starts that service.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, intent);
						} else {
							Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12: { // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Same direct-or-intent choice as the download-then-play case, without
						// auto play.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}

			case 13: { // Cancel download
				// Cancelling needs the cache service reference; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}

			case 14:
			case 15: { // Play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: { // Pause
				// Pause and stop act only on the row that is current in the list the service is
				// playing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}

			case 17: { // Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}

			// Restart: for the playing row the player seeks to 0 and the cached progress is
			// cleared; for any other row only the cached progress is cleared, which needs the
			// cache service. Rows are redrawn only when something was reset.
			case 18: { // Restart from the beginning
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case 19: { // Remove from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up controls, list view and restored state, then gets the playlist in one of three ways:
	 * wait for a load or expansion the manager is already running, ask the manager to load the
	 * saved file, or, when nothing needs expanding, build it directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio320868_activity_title);

		// The control bar is inflated from a stub, and the stub is hidden if inflation yields
		// nothing. The buttons must exist before the listeners below are attached.
		ViewStub buttons = (ViewStub) findViewById(R.id.music_controls);
		if (buttons != null) {
			buttons.setLayoutResource(R.layout.music_controls);
			buttons.setInflatedId(View.NO_ID);
			if (buttons.inflate() == null) {
				buttons.setVisibility(View.GONE);
			}
		}

		// Wire up button behavior to the newly inflated controls.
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

		ImageButton tempBtn;
		tempBtn = (ImageButton) findViewById(R.id.prev);
		if (tempBtn != null) {
			tempBtn.setOnClickListener(this);
		}

		tempBtn = (ImageButton) findViewById(R.id.next);
		if (tempBtn != null) {
			tempBtn.setOnClickListener(this);
		}

		tempBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (tempBtn != null) {
			tempBtn.setOnClickListener(this);
		}

		tempBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (tempBtn != null) {
			tempBtn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean trackInfoPending = false;

		// Restores the track info dialog state, the title text and the menu flags written by
		// onSaveInstanceState. A pending fetch item also counts as track info still wanted.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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
				setTrackTitleText(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto play request is read only on a fresh start, so recreation never plays again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Make sure the user has to a tap on a list item to play.
		autoPlayPending = false;

		// While the manager is busy its broadcast will deliver the playlist, so none is built
		// here; the refresh animation runs only during an expansion.
		if (Audio320868_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio320868_track_types, R.array.Audio320868_track_files);
			}

			if (Audio320868_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio320868_track_types, R.array.Audio320868_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved file at most one day old is accepted; while track info is showing or
				// pending, 0 is passed instead.
				loadPlaylist(
						(!showingTrackInfo && !trackInfoPending) ?
								DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Nothing to expand: the list is built synchronously from the four arrays with the
				// saved modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio320868/playlist_771580_688754_320868";
				expander = expander.withResources(this,
						R.array.Audio320868_track_files,
						R.array.Audio320868_track_titles,
						R.array.Audio320868_track_descriptions,
						R.array.Audio320868_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme-derived tints apply until onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
	}

	/**
	 * Creates the managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. Closing it by OK or
	 * cancel clears showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set; an animation requested before
	 * the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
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

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch so it cannot deliver into a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the scroll position and rebuilds the playlist
	 * through the manager. Repeat entries need a playlist. Share prefers the service's now-playing
	 * text, with the URI added for remote items, then the list's current item, then the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		int menuItemId = menuItem.getItemId();
		Playlist.ShuffleMode prefsShuffleMode;
		Playlist.RepeatMode prefsRepeatMode;

		switch (menuItemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					prefsRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(prefsRepeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					prefsRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(prefsRepeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					prefsRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(prefsRepeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.share:
				String headerText = "";

				// Share the service's track if it has one, otherwise the list's current track.
				if (audioService != null && audioService.hasTrack()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						headerText = getString(R.string.listening_to, name);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						// Include the URI in the string.
						if (headerText.length() > 0) {
							headerText += " ";
						}
						headerText = headerText + item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					headerText = getListeningToText(playlist.getCurrentItem());
				}

				if (headerText.length() == 0) {
					headerText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, headerText);
				startActivity(sendIntent);
				break;

			case R.id.shuffle_mode_off:
				prefsShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(prefsShuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				prefsShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(prefsShuffleMode, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Saving the list position here means it is kept even if the process is ended after the
	 * activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the last index value.
		savePlaybackState();

		configurationRetained = false;
	}

	/**
	 * Fills a managed dialog before each show. For the info dialog, each section's heading,
	 * divider and text are shown only when its field has text. For the progress dialog, this is
	 * where the metadata fetch for pendingTrackItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					View divider;
					TextView txt;

					// Fill the dialog with the fetched track info.
					txt = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (txt != null) {
						txt.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					divider = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) divider.setVisibility(View.GONE);
						if (artistDivider != null) artistDivider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}

					divider = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					txt = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) divider.setVisibility(View.GONE);
						if (albumDivider != null) albumDivider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}

					divider = trackInfoView.findViewById(R.id.year_heading);
					albumDivider = trackInfoView.findViewById(R.id.year_line);
					txt = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoYear);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) divider.setVisibility(View.GONE);
						if (albumDivider != null) albumDivider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}

					divider = trackInfoView.findViewById(R.id.shoutcast_heading);
					albumDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) divider.setVisibility(View.GONE);
						if (albumDivider != null) albumDivider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}

					divider = trackInfoView.findViewById(R.id.description_heading);
					View descDivider = trackInfoView.findViewById(R.id.description_line);
					txt = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (descDivider != null) descDivider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoDescription);
							txt.setVisibility(View.VISIBLE);
							// The saved scroll is applied in a posted runnable so it runs after
							// the scroll view has laid out its new text.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (divider != null) divider.setVisibility(View.GONE);
						if (descDivider != null) descDivider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams are asked for stream metadata; a stream equal to lastHtml skips
					// the fetch and shows the item with empty metadata.
					if (trackItem.source.isLive()) {
						// Only fetch again when the station differs from the last one.
						if (isNewTrackHtml(trackItem.uri)) {
							MetadataTask metadataTask = new MetadataTask(new TrackLoadListener(this, trackItem));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{trackItem.uri});
						} else {
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
						break;
					}

					// Read the info of a local file or asset.
					Audio320868TrackInfoLoadedCallback taskCallback = new Audio320868TrackInfoLoadedCallback(this, trackItem);
					// Assets are opened as file descriptors, with the playlist's folder prefixed
					// when set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". Other
					// items are read by path through FileInfoTask.
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(taskCallback);
						trackInfoTask = assetTask;
						try {
							// Compose the raw asset name.
							String assetName = trackItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowTrackRunnable(Audio320868.this, trackItem));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(taskCallback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{trackItem.uri});
					}
				} else {
					// With no pending item, ShowTrackErrorRunnable is posted instead.
					if (handler != null) {
						handler.post(new ShowTrackErrorRunnable(Audio320868.this));
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved preferences, so the menu
	 * agrees with the buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu submenu;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int selectedSubMenuItemResId;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				shuffleMode = getSavedShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					selectedSubMenuItemResId = R.id.shuffle_mode_off;
				} else {
					selectedSubMenuItemResId = R.id.shuffle_mode_on;
				}
				menuItem = submenu.findItem(selectedSubMenuItemResId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				repeatMode = getSavedRepeatMode();

				switch (repeatMode) {
					case OFF:
						selectedSubMenuItemResId = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						selectedSubMenuItemResId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						selectedSubMenuItemResId = R.id.repeat_mode_single;
						break;

					default:
						selectedSubMenuItemResId = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(selectedSubMenuItemResId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes the storage permission step for codes 1 to 3 when the first result is granted,
	 * using the stored track. The pending values are cleared afterwards for every code, granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Coming back from the stopped state: an EXPANDED status from the manager leads to
	 * expandPlaylist, a SAVED status loads the file with a one-day limit, and any other status
	 * changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			// Pick up a finished expansion, or reload the saved playlist.
			PlaylistStatus status =
					Audio320868_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key onCreate reads back. The scroll position comes from the live dialog view,
	 * so it is refreshed only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player with the START action unless a bind is done or in flight, and registers
	 * each of the three local receivers once; onStop undoes both. refreshPlaybackUi may show the
	 * reset state until onServiceConnected refreshes again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the player to the activity if it's not already.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver to get service updates.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register broadcast receiver to get ringtone service updates.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register broadcast receiver to get playlist manager updates.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Mirror of onStart. The playlist is saved unless the manager is already saving or expanding;
	 * then the player is unbound, receivers removed, blinking and the refresh animation stopped,
	 * and cached views dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Persist the playlist unless the playlist manager is already busy with it.
		if (playlistExpandable) {
			if (!Audio320868_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the player service.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister receiver for audio service.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister receiver for ringtone service.
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister receiver for playlist manager.
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopTimeBlinking();
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A color of -1 means no toolbar color, so the control bar background is kept; the accent
	 * always goes to applyThemeColors, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
			if (buttons != null) {
				buttons.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Receives the playlist manager's results. LOADED and EXPANDED take the manager's current
	 * playlist, impose the saved modes and hand it to the player; NOT_LOADED falls back to
	 * expanding; an ERROR with ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingPlaylist;
			Playlist newPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service
				// with the previous list; a service without a list counts as playing it.
				playingPlaylist = audioService != null &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// Always ensure the prefs are honored.
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();

				newPlaylist = Audio320868_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(Audio320868.this, playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Saving right after loading writes the list back with the imposed modes.
					savePlaylist();
					// The service gets the new instance only if it was on the old list or had
					// none.
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					// Paused on this list: the blinking time is restarted here, since
					// refreshPlaybackUi does not start it.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so expand it again.
				expandPlaylist();
			} else if ("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playingPlaylist = audioService != null &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// Always ensure the prefs are honored.
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();

				newPlaylist = Audio320868_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(Audio320868.this, playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager had no playlist, so the animation never stays on.
				stopRefreshAnimation();
			} else if ("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evnelia.moba.ml.yuassana.Audio320868.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus errorStatus =
							PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns player broadcasts into UI updates, but only while the service plays this activity's
	 * list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore updates for other playlists.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(state);

				// Preparing shows the new title, the pause button and a zeroed time; Stopped
				// zeroes everything and blanks the title; Playing refreshes the whole UI; Paused
				// shows play and starts the blinking time.
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlinking();

						// Blank the track name unless it already shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;

					default:
						break;
				}

				// Update list UI items (if there are any).
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change so their contents follow the new
				// state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored until the seek bar has been looked up, for example by refreshPlaybackUi.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; after a stop, a real title is blanked
				// rather than replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// Don't show an old track name after the service has stopped.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitleText(text);
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
				// Show the message generated by the service.
				String msg = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitleText(msg);
				}
			}
		}
	}

	/*
	 * Brings the cache states of the playlist's items in line with the cached files
	 * and the player's state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; every step reads the playlist and both services through
		 * it.
		 */
		Audio320868 activity;

		/**
		 * Walks the playlist on a background thread, corrects each cached item's flag and state,
		 * and returns whether anything changed. With a player service it also resumes queued
		 * downloads, stops items no longer playing and copies the player's state onto the playing
		 * item; without one it only corrects flags and downloaded states. The loops end early once
		 * the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean refreshUI = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// When caching is not allowed every file check below comes out false, so cached
				// flags are cleared and downloaded items reset to NONE.
				boolean showPinnedFilesNotInCache = NetworkUtils.isCacheAllowed();
				boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in as the current item when another list plays, so
					// playable is false for every row then.
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean playable = item.matches(currentItem);
						if (activity.cacheService.isItemReady(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								// A file counts as present only with a non-empty file name whose
								// path from getItemPath exists.
								boolean inCacheDir = (showPinnedFilesNotInCache && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

								// The pinned file is gone from the cache.
								if (!inCacheDir) {
									activity.cacheService.setItemFlag(uri, false);
									refreshUI = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean inCacheDir = (showPinnedFilesNotInCache && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

								if (inCacheDir) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								refreshUI = true;
							}

							// Resume queued downloads, and stop items that are no longer playing.
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads resume only when downloads are allowed and the item
							// is downloadable and not live.
							if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.source.isLive()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisList || !playable)) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								refreshUI = true;
							}
						}

						// Mirror the player's state on its current item.
						if (playingThisList && playable) {
							// Only the player's current item on this list is marked; a stopped
							// player leaves it unchanged and does not count as a change.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							refreshUI = true;
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (activity.cacheService.isItemReady(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							boolean inCacheDir = (showPinnedFilesNotInCache && activity.cacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
							// Without a player, an item already flagged with its file present, or
							// one not in the DOWNLOADED state, is skipped.
							if (cacheItem.cached) {
								if (inCacheDir) {
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (inCacheDir) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							refreshUI = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(refreshUI);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; redraws the rows only when the pass changed something and was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshUI = (Boolean) result;
			if (!isCancelled() && refreshUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
