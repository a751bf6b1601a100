/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to AudioService through a bound connection plus started-service intents that
 * carry a track index. Loading, expanding and saving of expandable playlists run in
 * Audio325134_PlaylistManager, and the results come back as local broadcasts.
 * PlaylistManagerReceiver handles those broadcasts: it swaps in the new list and carries the
 * service's current track and playback state into it. AudioServiceReceiver and a one-second
 * progress loop keep the seek bar, times, title and play/pause buttons in step with the service.
 * onStart binds and registers receivers, and onStop undoes both, so they pair up per visible
 * session; shuffle and repeat modes persist in shared preferences and are applied to both the
 * local and the service's playlist.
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
 * Serves as the click listener for the transport buttons and as the playlist adapter's item-click
 * and context-menu listener, so taps, long-presses and buttons all end in the methods below.
 */
public class Audio325134 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
		{

	private static boolean defaultFlag = true;
	/**
	 * Shared by all instances; only used to answer whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Tint for the play, pause, prev and next buttons and the title and time texts; onCreate
	 * replaces it through applyColors(-1), which takes the toolbar theme's text color when that
	 * theme resolves.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyColors derives it
	 * from primaryColor and the toolbar theme.
	 */
	private int secondaryColor = -536870913;

	private View infoView;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; saved across
	 * recreation and compared with the no-track string to decide whether a new title may overwrite
	 * it.
	 */
	private String statusText;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refresh action item, null before the menu is created or when needRefresh is false;
	 * startRefresh then records the request in startProgressWhenReady instead of expanding the
	 * item.
	 */
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu starts
	 * it and startRefresh clears the flag once the spinner is shown.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True when the track resources have to be expanded by the playlist manager instead of being
	 * built in place; gates the save in onStop and the reload or re-expand in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play index 0 once both a playlist and the service exist; whichever of
	 * onServiceConnected or refreshList sees that first plays it and clears the flag.
	 */
	private boolean autoPlayPending;

	private Playlist playlist;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes
	 * precedence over autoPlayPending and is reset to -1 after use so the track plays only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Context-menu action kept while a permission prompt or the write-settings screen is open: 1
	 * ringtone, 2 notification, 3 alarm. Paired with pendingTrack; -1 in either means nothing is
	 * pending.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
	 * first connection, so each use checks it.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call whose connection may not have arrived yet. Together with
	 * serviceBound it stops onStart and playTrack from binding twice and tells onStop that an
	 * unbind is needed.
	 */
	private boolean bindRequested = false;

	/**
	 * Visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean blinkOn = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread; the track-info results use it to change dialogs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Feature switches for the context menu and the share action. Each option is offered when its
	 * switch is on and its other checks pass, such as telephony for ringtones.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Rotation of the default display when the activity was created; -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Filled on the first create from AppInfo.getAccentColor; later passed to AppInfo.getAppName
	 * to build the fallback share text.
	 */
	private int appId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cancelled and dropped in onStop so a cache pass does not keep running after the screen is
	 * hidden.
	 */
	private CacheSyncTask cacheSyncTask;

	private TrackInfoTask trackInfoTask;
	/**
	 * Item whose metadata the progress dialog is fetching, with trackInfoTask as the fetch. Both
	 * are cleared when the result is shown or the dialog is cancelled; pendingItem is also saved
	 * in the instance state so a fetch can restart after recreation.
	 */
	private AudioItem pendingItem;
	/**
	 * Saved and restored with the instance state; isChangedHtml compares a live item's URI with it
	 * to decide whether stream metadata is fetched. Being volatile, writes to it become visible to
	 * other threads at once.
	 */
	volatile String lastErrorHtml;
	/**
	 * True while the track-info dialog is showing; cleared by either of that dialog's dismiss
	 * paths.
	 */
	boolean showingTrackInfo;
	/**
	 * Track-info dialog contents. They are kept in fields so onSaveInstanceState can store them
	 * and onPrepareDialog can refill the dialog after recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Vertical scroll offset of the track-info text, restored after the dialog lays out; 0 shows
	 * the top.
	 */
	int infoScrollY;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Reconciles the local playlist with the service's once connected. An empty service list
		// adopts ours, and an equivalent one replaces ours so both sides share one object. A
		// different list is left playing untouched. Pending auto-play runs only after that, so its
		// index refers to the settled playlist.
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A session of this playlist that was paused when the screen returns shows the
			// blinking time at once.
			if (audioService != null && isCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Use the service's playlist if it is the same one
					if (playlist.isSameAs(servicePlaylist)) {
						// From here on both sides hold the same object, so changes to the current
						// index or state made by either are seen by the other without copying.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							// The adapter is pointed at the shared instance too, otherwise its
							// rows would read the list that was just dropped.
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit track wins over autoPlayPending; both are cleared so a later
				// reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are refreshed last because the mode getters may fall back to the playlist or
			// service that were just settled.
			updateModeIcons();
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared here; audioService and bindRequested keep their values.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Loads the cache state once the cache service connects. Until then cacheService is null,
		// and the download and delete menu actions start AudioCacheService with intents instead.
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadCache("Audio325134_cache.dat");
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache session is dropped together with the connection.
			cacheSession = null;
		}
	};
	private CacheSession cacheSession;

	private Toast toast = null;

	/**
	 * Set while the base class retains a non-configuration instance and cleared in onPause.
	 */
	private boolean retaining;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick toggles the current-time view, so two ticks make one blink cycle; nothing
		// happens until that view has been looked up.
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ?
						View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		// Copies the service position into the seek bar and time text, then reschedules itself
		// after 1000 ms only while the service is playing, so a pause or stop ends the loop
		// without removing callbacks. A position of -1 means none is known: the bar gets -1, which
		// SeekBar clamps to its lower bound, and the text reads 0:00.
		@Override public void run() {
			if (audioService != null) {
				// onStop nulls seekBar, so the loop also stops once the screen is hidden.
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Static helpers give the callback and runnable classes created in onPrepareDialog access to
	 * private state; each clearing helper returns the value it stored.
	 */
	static int clearAutoPlayTrack(Audio325134 audio) {
		audio.autoPlayTrack = -1;
		return -1;
	}

	static boolean clearAutoPlayPending(Audio325134 audio) {
		audio.autoPlayPending = false;
		return false;
	}

	static CacheSession clearCacheSession(Audio325134 audio) {
		audio.cacheSession = null;
		return null;
	}

	/**
	 * Forwards to the private fillTrackInfo so the metadata callbacks can fill the dialog fields.
	 */
	static void fillTrackInfo(Audio325134 audio, AudioItem item, TrackMetadata metadata) {
		audio.fillTrackInfo(item, metadata);
	}

	static boolean access$2800() {
		return true;
	}

	static boolean cacheFileExists(Audio325134 audio, String path) {
		return audio.cacheFileExists(path);
	}

	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Forwards to the private showTrackInfo; the callbacks reach the dialog through it.
	 */
	static void showTrackInfo(Audio325134 audio, AudioItem item, TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Lets outside helpers run the same service sync that PlaylistManagerReceiver uses.
	 */
	static void syncServicePlaylist(Audio325134 audio, Playlist playlist) {
		audio.syncServicePlaylist(playlist);
	}

	static boolean access$3600() {
		return false;
	}

	static boolean access$4000() {
		return true;
	}

	static boolean access$4400() {
		return false;
	}

	static int clearPendingType(Audio325134 audio) {
		audio.pendingType = -1;
		return -1;
	}

	static int clearPendingTrack(Audio325134 audio) {
		audio.pendingTrack = -1;
		return -1;
	}

	static int resetInfoScrollY(Audio325134 audio) {
		audio.infoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio325134 audio) {
		audio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio325134 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	static void resetSeekBar(Audio325134 audio) {
		audio.resetSeekBar();
	}

	static void startBlink(Audio325134 audio) {
		audio.startBlink();
	}

	static void updateModeIcons(Audio325134 audio) {
		audio.updateModeIcons();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio325134_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen is reachable from this one.
		return activityHelper.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {	return false; }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad is loaded into the content ad layout after the base class's delayed-load hook has
		// run.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the share text: the title plus a parenthesised list of the non-empty album, artist
	 * and year, then the URI for remote items, all wrapped in the listening_to string. For title
	 * Song, album A and year 1999 the argument is "Song (A, 1999)". With an empty title only the
	 * URI is used, and a null item passes an empty argument.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				// If we have any non-empty album, artist, or year,
				// then we append them to the title
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					// Album leads when present, then artist, then year, joined by ", "; an item
					// with only an artist B gives "Song (B)", and one with only a year gives "Song
					// (1999)".
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", ";
							title += artist;
						}
						if (haveYear) {
							title += ", ";
							title += year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", ";
							title += year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				// Remote items get their URI after a space, so the shared text also names where
				// the audio comes from.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) { return; }
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) { return; }
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only where hasTelephony reports a phone radio.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Before API 23 system settings are writable without a runtime grant, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE counts
	 * as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			// Assume we have a telephony
			return true;
		} else {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio325134_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPause toggles their visibility
		// later; the other buttons only need the click listener.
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
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// Recycler view handling
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on its contents, so adapter changes need no
		// full relayout of the view itself.
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means a metadata fetch was under way when the activity was
			// recreated.
			gettingTrackInfo = pendingItem != null;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, never after recreation, so a
		// rotation does not restart playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the playlist manager is not loading the playlist
		// or expanding it, then we'll check to see if we need to start loading.
		if (!Audio325134_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists come from the manager and arrive later through a broadcast; the
			// others are built synchronously from four parallel resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio325134_track_types, R.array.Audio325134_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; while the track-info dialog is showing or being
				// fetched, maxAge is 0 instead.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ?
						86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio325134/playlist_771580_688754_325134";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this,
						R.array.Audio325134_track_files,
						R.array.Audio325134_track_titles,
						R.array.Audio325134_track_descriptions,
						R.array.Audio325134_track_types);

				// Modes come from preferences so a rebuilt list keeps the user's shuffle and
				// repeat choices.
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();

				playlist = trackExpander.build();
				// With the list built in place, the adapter can be attached now rather than after
				// a broadcast.
				refreshList();
			}
		} else {
			// After recreation these flags were restored from the bundle, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio325134_track_types, R.array.Audio325134_track_files);
				needRefresh = playlistExpandable;
			}
			// If expansion is under way, the spinner is shown now, or deferred until the menu
			// exists.
			if (Audio325134_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color; onToolbarSwatchReady supplies a real color
		// later.
		applyColors(-1);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio325134_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending is undone too. Clearing bindRequested lets onStart bind again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopBlink();
		// Clearing titleView and seekBar makes later updates look the views up again and lets the
		// progress loop stop.
		titleView = null;
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retaining = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist may need expanding, reload or re-expand it
		// depending on its stored status.
		if (playlistExpandable) {
			AdHelper.refresh();
			// EXPANDED status triggers a fresh expansion and SAVED a load with a 24-hour maxAge;
			// any other status leaves the current list as it is.
			PlaylistStatus status = Audio325134_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && infoView != null) {
			View v = infoView.findViewById(R.id.scrollview);
			if (v != null) {
				infoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		// The info strings are written even when null; getString returns null for them again on
		// restore.
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		// Decodes the group id into an action and the item id into a track position. Ringtone,
		// notification and alarm first check write-settings access: with it, the
		// storage-permission path runs at once; without it, the settings screen is requested and
		// the action resumes in onActivityResult.
		int position = item.getItemId();
		// Items whose id is NO_POSITION belong to other menus and go to the base class.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Show track info for the selected item
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.source.isLive();
					pendingItem = audioItem;
					// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
					// pendingItem when it is shown.
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlayingText = formatNowPlaying(audioItem);
							// When the formatted track text comes out empty, the share text names
							// the app instead.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Each click gets a fresh request code. Android matches PendingIntents by
						// request code and intent, ignoring extras, and with flags 0 a match
						// returns the earlier one, so reusing a code would carry an old track
						// index.
						int requestCode = IdGenerator.next();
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
								Audio325134_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent that starts a playlist load
						// from the saved JSON file.
						Intent loadIntent = Audio325134_PlaylistManager.createLoadIntent(this,
								"Audio325134_playlist.json");
						playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// With the cache service connected the download goes straight to it;
							// otherwise a DOWNLOAD intent to AudioCacheService carries the same
							// autoplay PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
										pendingPlay);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// A null PendingIntent is reported as a failure to start the service, but
						// the menu event still counts as handled.
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				// Download file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Same split as the autoplay download: direct call when connected,
						// started-service intent with AUTOPLAY false otherwise.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
							return true;
						}
						intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Both ids simply play the long-pressed row.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 18:
				// Reset the saved play position
				if (audioService != null && playlist != null) {
					// For the playing row the service also seeks to 0. In either branch the cached
					// progress for the row's URI is zeroed when the cache service is connected,
					// and rows are redrawn only if something was done.
					boolean processed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						processed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						processed = true;
					}
					if (processed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete the item from the cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
							return true;
						}
						intent = new Intent(
								"com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Actions whose switch is off or whose item is missing leave the switch and are still
		// reported as handled.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				// Stop the playback.
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// While the service has a track, its now-playing text is shared unless it equals
				// the no-track string, followed by the URI of a remote item. Otherwise the
				// playlist's current item is formatted locally.
				if (audioService != null && audioService.hasTrack()) {
					String serviceText = audioService.getNowPlayingText();
					if (serviceText != null && serviceText.length() > 0 &&
							!serviceText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to,
								serviceText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						// If we're not playing, then we'll just send the current item
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlayingText = formatNowPlaying(audioItem);
					}
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppInfo.getAppName(this, appId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/** Called when a dialog is about to be shown. */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2:
				// Track info dialog
				if (showingTrackInfo && infoView != null) {
					TextView tv = (TextView)infoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or missing title shows the track_has_no_title text instead.
						tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
								: getString(R.string.track_has_no_title));
					}
					View hv = infoView.findViewById(R.id.artist_heading);
					View lv = infoView.findViewById(R.id.artist_line);
					tv = (TextView)infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					hv = infoView.findViewById(R.id.album_heading);
					lv = infoView.findViewById(R.id.album_line);
					tv = (TextView)infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					hv = infoView.findViewById(R.id.year_heading);
					lv = infoView.findViewById(R.id.year_line);
					tv = (TextView)infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					hv = infoView.findViewById(R.id.shoutcast_heading);
					lv = infoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					hv = infoView.findViewById(R.id.description_heading);
					lv = infoView.findViewById(R.id.description_line);
					tv = (TextView)infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
									infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the new text is laid out;
								// an immediate scrollTo would be clamped to the old content
								// height.
								scrollView.post(new Runnable() {
									@Override public void run() {
										scrollView.scrollTo(
												0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Progress dialog shown while track info is fetched
				AudioItem item = pendingItem;
				if (item != null) {
					// Live streams fetch stream metadata only when their URI differs from
					// lastErrorHtml; otherwise the info dialog opens with empty metadata. Files
					// use an asset reader or a file reader task depending on where the item lives.
					if (item.source.isLive()) {
						if (isChangedHtml(item.uri)) {
							pendingItem = item;
							Audio325134MetadataDownloadCallback liveReceiver = new Audio325134MetadataDownloadCallback(this, item);
							MetadataTask metadataTask = new MetadataTask(liveReceiver);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						Audio325134TrackInfoLoadedCallback fileReceiver = new Audio325134TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(
									fileReceiver);
							trackInfoTask = assetMetadataTask;
							try {
								String trackPath = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								// Assets sit under the playlist's folder when it has one; folder
								// audio and uri a.mp3 open audio/a.mp3.
								if (audioFolder != null && !"".equals(audioFolder)) {
									trackPath = audioFolder + "/" + trackPath;
								}
								assetMetadataTask.execute(
										new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio325134ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							FileInfoTask fileInfoTask = new FileInfoTask(fileReceiver);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without a pending item no fetch is started; a runnable reporting that track
					// info is unavailable is posted instead.
					if (handler != null) {
						handler.post(new Audio325134UnableToGetTrackInfoRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mi = sub.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				mi = sub.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingTrack = -1;
	}

	private void setAsWithPermission(int type, int track) {
		// Records the request, then sets the sound at once if storage writing is already granted.
		// Otherwise it asks for WRITE_EXTERNAL_STORAGE with the type as request code, first
		// showing a rationale dialog when the platform says one is due. Each declining path resets
		// the pending pair.
		pendingType = type;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										String[] permissions = new String[1];
										permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
										ActivityCompat.requestPermissions(
												Audio325134.this,
												permissions,
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrack = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				String[] permissions = new String[1];
				permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(
						this,
						permissions,
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					setAs(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAs(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAs(track, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingTrack = -1;
		}
	}

	private void requestWriteSettings(int type, int track) {
		// Opens the system page for changing system settings for this package with request code
		// 50; onActivityResult resumes from the stored pending pair.
		pendingType = type;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Write access is checked again on return. If it was granted, setAsWithPermission
		// re-enters with the stored pair; otherwise the pair is discarded.
		switch (requestCode) {
			case 50:
				// Returned from the write settings screen
				if (canWriteSettings()) {
					// Complete the pending request
					if (pendingType != -1 && pendingTrack != -1) {
						setAsWithPermission(pendingType, pendingTrack);
					}
				} else {
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the text is saved and
		// re-applied after recreation.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void savePosition() {
		// Stores the first fully visible row, or 0 when none is, plus the playlist's playback
		// state and current index in the activity's private preferences; refreshList scrolls back
		// to listIndex. commit writes synchronously.
		if (this.layoutManager == null) {
			return;
		}

		int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) { return; }

		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) { return; }

		edit.putInt("listIndex", index);
		if (playlist != null) {
			edit.putString("playerState", playlist.playbackState.name());
			edit.putInt("currentTrack", playlist.getCurrentIndex());
		}

		edit.commit();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Play hands over our playlist first so the TRACK_INDEX extra, the current
						// index or 0 without a playlist, refers to it.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(
								audioService.getPlayAction(), null, this,
								audioService.getClass());
						intent.putExtra(
								"com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra(
								"com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE",
								0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isCurrentPlaylist()) {
						Intent intent = new Intent(
								audioService.getRewindAction(), null, this,
								audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isCurrentPlaylist()) {
						Intent intent = new Intent(
								audioService.getSkipAction(), null, this,
								audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK,
					// ALL_TRACKS and back to OFF. Each change shows a toast.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode =
						getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	private void setAs(int trackPosition, int type) {
		// Starts SetRingtoneService with the item, its playlist folder and the RingtoneManager
		// type. Before that it rejects unmounted external storage, a missing playlist or item,
		// live streams, and ringtones on devices without telephony, each with a toast; an
		// out-of-range position counts as a missing item.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackPosition)) {
					audioItem = playlist.getItem(trackPosition);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
								getTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra(
							"com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra(
							"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String timeString) {
		// Looks the view up once and caches it; a missing view makes the call do nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void updatePlayPause(boolean playing) {
		// Playing counts only when the service holds this playlist, so another list's playback
		// shows the play button here. With both buttons present, exactly one is visible.
		boolean actuallyPlaying = playing && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCurrentPlaylist() {
		// True only when the service is connected and holds a playlist equivalent to ours.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private void playTrack(int trackPosition) {
		// Marks the track current, then sends the service a play intent with its index. If no
		// connection exists the same intent is used to bind, otherwise the controls refresh now.
		// Nothing is sent while the service is not connected or when the adapter has no item at
		// that position.
		if (playlist != null) {
			playlist.setCurrentIndex(trackPosition);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackPosition) :
				null;
		if (audioItem == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackPosition);
			startService(intent);
			// Clearing titleView makes the next title update look the view up again.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeName(int type) {
		// Maps a RingtoneManager type to its display string for toasts; any type other than
		// ringtone, notification or alarm throws IllegalArgumentException.
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void updateControls() {
		// Re-reads the seek bar. If the service does not hold this playlist, the controls are
		// blanked to 0:00 times and the no-track title. Otherwise the bar is sized to the
		// duration, position and total time are filled (-1 shows 0:00), an existing title is kept
		// unless it is missing or the no-track text, the progress loop restarts while playing, and
		// a seek listener is installed.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int result = audioService.getPosition();
					String timeString = "0:00";
					if (result != -1) {
						seekBar.setProgress(result);
						timeString = TimeFormatter.format(result);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeString);
					result = audioService.getDuration();
					timeString = "0:00";
					if (result != -1) {
						timeString = TimeFormatter.format(result);
					}
					setTotalTime(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						// setProgress calls from code arrive with fromUser false and are ignored,
						// so the updater's own writes never seek.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylist()) {
									// Drags while another list plays only move the time text, not
									// the service.
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar sb) {}
					@Override
					public void onStopTrackingTouch(SeekBar sb) {}
				} );
				updatePlayPause(audioService.isPlaying());
			}
		}
	}

	private void resetSeekBar() {
		// Zeroes the bar and time text; used when playback stops.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		// Does nothing if the timer is missing; each tick runs the blink runnable above.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Also forces the time visible, since stopping mid-cycle could leave it hidden; it does
		// nothing until the time view has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		// Icons follow the stored modes, not a particular playlist's fields.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved JSON file, passing maxAge in
		// milliseconds; the outcome arrives as a broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.action.LOAD", null,
				this, Audio325134_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325134_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		// Publishes a playlist built without resources, carrying the current modes, as the
		// manager's current playlist, then asks the manager to expand the four resource arrays
		// into it and save the result afterwards. The spinner runs until PLAYLIST_EXPANDED or an
		// expanding error stops it.
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio325134_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio325134/playlist_771580_688754_325134";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio325134_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio325134_track_files);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio325134_track_titles);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio325134_track_descriptions);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio325134_track_types);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325134_playlist.json");
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	private void startRefresh() {
		// Expands the refresh item's action view, or remembers the request until the menu is
		// created.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefresh() {
		// Also clears a deferred request, so a menu built later shows no spinner.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void savePlaylistState() {
		// The playlist reaches the manager through its static current-playlist slot, not through
		// the intent, so the slot is set before the service is started.
		Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.action.SAVE", null,
				this, Audio325134_PlaylistManager.class);
		intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325134_playlist.json");
		Audio325134_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private boolean cacheFileExists(String path) {
		// False without a cache service or with an empty path; otherwise checks the file the cache
		// service maps that name to.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Prepares a newly loaded list before it replaces the service's. When the service's list
		// does not match the activity's current one, it must be equivalent to the new list or
		// nothing changes; then the service's current track is located in the new list. The
		// service's playback state is copied in and the new list handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// If the service's index does not match its current item in the new list, the
					// item is searched there, first by item and then by URI. -1 is kept when the
					// item is not found.
					if (serviceIndex == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(serviceIndex),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							serviceIndex = newPlaylist.indexOf(audioItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}

					// An index still -1 or out of range leaves the new list's own current index
					// alone.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// Transfer the service's state to the new playlist
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Background pass that brings each playlist item's cache record in line with the files:
		 * cached entries whose file is gone or whose caching is disallowed lose the flag,
		 * downloaded entries gain it or fall back to NONE, and queued items download when auto
		 * download is allowed. PLAYING or STREAMING marks on rows that are not the current track
		 * become STOPPED, and the current track's record gets PLAYING, STREAMING or PAUSED. It
		 * returns whether anything changed; activity must be set before it runs.
		 */
		Audio325134 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both network permissions are read once per pass, not once per item.
				boolean cacheAllowed = NetworkUtils.isCacheAllowed();
				boolean autoAllowed = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isSameList = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					AudioItem currentItem = isSameList ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						// Cancellation is checked per item, so onStop's cancel(true) ends the loop
						// at the next item.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String itemUri = audioItem.uri;
						boolean isCurrentTrack = audioItem.matches(currentItem);
						if (activity.cacheService.isItemReady(itemUri)) {
							// Clear the pinned flag only if the file is gone
							CacheItem cacheItem =
								activity.cacheService.getItem(itemUri);
							if (cacheItem.cached) {
								if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(itemUri, false);
									changed = true;
								}
							} else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(itemUri, true);
								} else {
									activity.cacheService.setItemState(itemUri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// The state is read from the record fetched before the flag updates
							// above.
							CacheItem.CacheState state = cacheItem.state;
							if (autoAllowed &&
									state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
									activity.cacheService.downloadFile(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!isSameList || !isCurrentTrack)) {
								activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track is marked only when the service holds this list; a
						// stopped service leaves its record as it was.
						if (isSameList && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(
											itemUri,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(
											itemUri,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(
										itemUri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the cached flags are reconciled; play states are
					// left alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String itemUri = audioItem.uri;
						if (activity.cacheService.isItemReady(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							if (cacheItem.cached) {
								if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(itemUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(itemUri, true);
								} else {
									activity.cacheService.setItemState(itemUri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's broadcasts. A loaded or expanded list replaces ours, takes the
		 * stored modes, and is synced into the service; a failed load falls back to expanding from
		 * resources, and an expanding error stops the spinner.
		 */
		@Override public void onReceive(Context context,
		        Intent intent) {
			final String action = intent.getAction();

			if ("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old playlist before it is replaced: if the service had no
				// list or held ours, it is given the new one below.
				boolean wasEqual = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(Audio325134.this.playlist));

				// Get the starting repeat/shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the newly-loaded playlist
				Playlist loadedPlaylist = Audio325134_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio325134.this.playlist = loadedPlaylist;
					Audio325134.this.playlist.repeatMode = repeatMode;
					Audio325134.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio325134.this.playlist);
					refreshList();
					updateModeIcons();
					// Loaded lists are saved right back; expanded ones are not saved here, because
					// expandPlaylist's request already asks the manager to save after expanding.
					savePlaylistState();

					if (wasEqual) {
						audioService.setPlaylist(Audio325134.this.playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					// A paused session of the new list blinks at once, as in onServiceConnected.
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasEqual = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(Audio325134.this.playlist));

				// Get the starting repeat/shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the newly-expanded playlist
				Playlist loadedPlaylist = Audio325134_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio325134.this.playlist = loadedPlaylist;
					Audio325134.this.playlist.repeatMode = repeatMode;
					Audio325134.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio325134.this.playlist);
					refreshList();
					updateModeIcons();

					if (wasEqual) {
						audioService.setPlaylist(Audio325134.this.playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefresh();
			} else if ("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
				if (status == null) {
					return;
				}
				// valueOf throws IllegalArgumentException for a string that is not a
				// PlaylistStatus constant.
				PlaylistStatus playlistStatus =
						PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					default:
						break;
				}
			}
		}
	}

	private void refreshList() {
		// Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls
		// back to the saved listIndex and consumes any pending auto-play. Auto-play runs only if
		// the service is stopped, or paused on a different list, so a running session of this list
		// is not restarted.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio325134));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean wasEqual = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on another list.
				if (audioService.isStopped() ||
						audioService.isPaused() && !wasEqual) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean wasEqual = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !wasEqual) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Reads PLAYLIST_MODE from the shared audio preferences, defaulting to SEQUENTIAL. The
		// playlist and service fallbacks apply only when no preferences object is returned, since
		// valueOf never returns null and throws on an unknown name.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode with the REPEAT_MODE key and OFF as default.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Applies the mode to our list and the service's, reshuffling each when shuffle is turned
		// on. The service's list is reshuffled only if we have none or its order differs from
		// ours, so a shared instance is shuffled once. The choice is then persisted and an
		// optional toast shown.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null ||
					!servicePlaylist.hasSameOrder(playlist))) {
				// Only shuffle if the service's playlist is not a clone of ours
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Off resets the plain icon with the secondary tint; on keeps the current drawable and
		// switches to the primary tint.
		ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			int colorId;
			switch (shuffleMode) {
				case SEQUENTIAL:
					// Shuffle mode is "off"
					b.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = secondaryColor;
					break;
				case SHUFFLE:
					// Shuffle mode is "on"
					colorId = primaryColor;
					break;
				default:
					b.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			b.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Repeat goes through the service's setter rather than its playlist field, then updates
		// our list, the icon and the preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	private void applyColors(int color) {
		// Primary comes from the argument or, for -1, from the toolbar theme's text color; without
		// a resolvable theme the previous primary stays. Secondary defaults to primary and is
		// derived from the theme when possible. Transport controls and texts get primary, and
		// shuffle and repeat get secondary until their mode icons recolor them.
		if (color != -1) {
			// The caller supplied a good color
			primaryColor = color;
		} else {
			// The fall back color is to use the toolbar theme's color
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
			}
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF shows the plain icon in the secondary tint; ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both ending in the primary tint.
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int colorId;
			switch (repeatMode) {
				case OFF:
					// Repeat mode is "off"
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = secondaryColor;
					break;
				case ONE_TRACK:
					// Repeat mode is "one"
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = primaryColor;
					break;
				case ALL_TRACKS:
					// Repeat mode is "all"
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					colorId = primaryColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every playback broadcast unless the service holds this playlist, so another
		 * list's playback leaves this screen's controls alone. State changes switch play/pause,
		 * blinking and the title, then redraw the rows; position changes move the seek bar; text
		 * changes set the title; errors replace it with the message.
		 */
		@Override public void onReceive(Context context,
		        Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylist()) { return; }
			if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
				intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
				// A missing state string makes valueOf throw NullPointerException, and an unknown
				// one IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows pause, and the bar and time restart from zero
						// for the new track.
						updatePlayPause(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					break;
					case Stopped:
						resetSeekBar();
						updatePlayPause(false);
						stopBlink();
						// After a stop the title is blanked unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					break;
					case Playing:
						updateControls();
						updatePlayPause(true);
						stopBlink();
					break;
					case Paused:
						updatePlayPause(false);
						startBlink();
					break;
					default:
				}
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// While stopped, a new text gives an empty title when a title other than the
					// no-track text is already shown, matching the Stopped branch.
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context,
		        Intent intent) {
			final String action = intent.getAction();
			if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private void showToast(String message) {
		// Reuses one Toast so rapid mode changes replace the visible text instead of queueing
		// several toasts.
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the retain before the base class hands back its instance; onPause clears the flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private SharedPreferences getPrefs() {
		// Mode preferences live in one named file, separate from the activity-private file that
		// savePosition uses, so any screen reading that name sees the same modes.
		return getSharedPreferences(
				"com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evnelia.moba.ml.yuassana.Audio325134.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	@Override protected Dialog onCreateDialog(int dialogId) {
		// Dialog 2 inflates the track-info view and keeps it in infoView for onPrepareDialog to
		// fill; dismissing it either way clears showingTrackInfo. Dialog 3 is an indeterminate
		// progress dialog whose cancel aborts the fetch and removes the dialog, so the next
		// request builds a fresh one.
		switch (dialogId) {
			case 2:
				// Track info dialog
				infoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
	                    null);
				return new android.support.v7.app.AlertDialog.Builder(this)
	                    .setView(infoView)
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	showingTrackInfo = false;
	                        }
	                    })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
	                    	@Override
	                    	public void onCancel(DialogInterface dialog) {
	                    		showingTrackInfo = false;
	                    	}
	                    }).create();
			case 3:
				// Progress dialog shown while track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);

		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialogInterface) {
		            	if (trackInfoTask != null) {
		            		trackInfoTask.cancel(true);
		            		trackInfoTask = null;
		            		pendingItem = null;
		            		removeDialog(3);
		            	}
		            }
		        });
		        return progressDialog;
		}
		return super.onCreateDialog(dialogId);
	}

	private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		// Without metadata the title is the item's own. With it, a non-empty stream title is
		// appended after a blank line, and the stream section gets status (online when the flag is
		// non-zero), current and unique listeners, peak, max and bitrate on separate lines.
		// Artist, album and year are emptied so those sections hide.
		String separator = System.getProperty("line.separator");
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			if (metadata.getStreamTitle().length() > 0) {
				infoTitle = audioItem.title + separator +
					separator + metadata.getStreamTitle();
			} else {
				infoTitle = audioItem.title;
			}
			shoutcastText =
				getString(metadata.online != 0 ?
						R.string.metadata_status_online :
						R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)) + separator +
					getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)) + separator +
					getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)) + separator +
					getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate));
		} else {
			infoTitle = audioItem.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = audioItem.description;
	}

	private void showTrackInfo(final AudioItem audioItem,
	        		final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() { @Override
			public void run() {
				removeDialog(3);
				fillTrackInfo(audioItem, metadata);
				infoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);
				isChangedHtml(audioItem.uri);
			} });
		}
	}

	private boolean isChangedHtml(String html) {
		// True for a non-null string that differs from lastErrorHtml; while lastErrorHtml is null,
		// every non-null string counts as changed.
		return html != null && !html.equals(lastErrorHtml);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context,
		        Intent intent) {
		}
	}
}
