/*
 * Drives an audio playlist screen. It lists a Playlist's tracks in a RecyclerView, binds to
 * AudioService for playback, and mirrors the service's state through local broadcasts. It starts
 * Audio320051_PlaylistManager as a service to load, expand and save the playlist, and hears the
 * results by broadcast. onCreate either builds the playlist from resource arrays or asks the
 * manager to load it; onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters. When the service connects, the two sides settle on one playlist object. Shuffle and
 * repeat modes live in shared preferences, and the context menu offers track info, ringtone-type
 * sounds behind permission prompts, sharing and cache actions.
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
 * PlaylistAdapter is built with this activity as its context, its row-click listener and its
 * context-menu listener, and the transport buttons in the control bar use it as their click
 * listener.
 */
public class Audio320051 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Starts at -1 and is filled in onCreate from AppInfo.getAccentColor. It is later passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int sourceId = -1;
    private int toolbarColor;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Colour filters for the control icons and the text colour for the time and title views.
     * applyThemeColors overwrites both from the toolbar theme or the swatch text colour, and the
     * shuffle and repeat icons switch between them to show which mode is active.
     */
    private int primaryTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;
    /**
     * Last text given to the title view. It is kept even when the view cannot be found, so it can
     * be saved, restored and compared with the no_track placeholder.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * isNewHtml compares a live item's uri with this value. When they are equal, dialog 3 skips
     * the metadata download and shows the info without metadata. The value is saved and restored
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) should be visible. Its OK button and its cancel both
     * clear it, and it is saved across recreation so the dialog can be refilled.
     */
    boolean showingTrackInfo;
    /**
     * Set by updateRefreshAction when the refresh menu item did not exist yet. onCreateOptionsMenu
     * then starts the refresh animation once it has found the item.
     */
    private boolean startProgressWhenReady;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, written by fillTrackInfo and carried through the saved
     * instance state so that onPrepareDialog can rebuild the dialog after recreation.
     * trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is set once the connection arrives. bindingRequested stops a second bindService
     * while the first is still pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean bindingRequested = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio320051.CacheSyncTask cacheTask;
    /**
     * True when the playlist is expandable. It decides whether onCreateOptionsMenu keeps the
     * refresh item, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Gates for the context-menu entries and the toolbar share action. All of them start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private CacheSession pendingCacheHandle;

    private MenuItem refreshItem;

    /**
     * Item whose details dialog 3 is fetching. It is saved as a Parcelable, so after recreation
     * onCreate treats the info dialog as being restored. It is cleared when the info arrives or
     * the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Track index and sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission
     * answer. Both hold -1 when nothing is pending, and every path that ends a request puts them
     * back to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Background task fetching the metadata for dialog 3. It is cancelled in onDestroy and when
     * the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A single Toast that showToast reuses, so quick successive mode changes replace its text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Flipped on each blink tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. The track info
     * results are shown through it.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connect, it takes the AudioService from the binder's serviceRef and refreshes the
     * controls. It then reconciles playlists: if the service already holds a non-empty playlist
     * that isSameAs ours, the activity adopts the service's object so both sides share one state;
     * if the service's playlist is null or empty, ours is handed to it. Finally any pending
     * autoplay request runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. Any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            isDebugEnabled();

            // Resumes the blinking time display when the connection arrives while the service is
            // paused on this playlist.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is not isSameAs ours is left untouched, and
                // this screen's controls then stay idle because isPlaylistPlaying is false.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has this playlist; share its object
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        // The adapter has to show the service's object as well. Otherwise the rows
                        // would read the current index and playback state from the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // A track index from the launching intent takes priority over autoPlayFirst. Both
                // flags are cleared after use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; onDestroy nulls the audioService reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, it stores the AudioCacheService, switches it to the shared audio_cache.dat file
     * and loads this screen's own cache file. On disconnect, it drops the bound flag and any
     * pending cache handle.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio320051_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheHandle = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, and blinkVisible holds
     * the state the next tick applies. Nothing happens until the view has been looked up and
     * cached.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays, reposting itself through the seek
     * bar. Polling ends on its own after a pause or stop because the callback is not reposted
     * then. A position of -1 means no known position, and the time text then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio320051.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * These static helpers give the separate callback classes access to private state.
     * showTrackInfo forwards to the private method, and each clearing helper returns the value it
     * stored.
     */
    static void showTrackInfo(Audio320051 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio320051 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio320051 activity) {
        activity.pendingTrackItem = null;
        return null;
    }


    static TrackInfoTask clearTrackInfoTask(Audio320051 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    private static boolean shouldRefreshUi() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    /**
     * Returns false, so every setAutoPlay(isCacheEnabled()) call in this class passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Sets up the controls and then obtains the playlist in one of two ways. An expandable
     * playlist, as judged from the track type and file arrays, is requested from the manager
     * service and arrives later through PlaylistManagerReceiver. Any other playlist is built here
     * synchronously from resource arrays. When the manager is already loading, only the refresh
     * flags and animation are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio320051_activity_title);

        // Replaces the stub with the music control bar. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields. updatePlaybackButtons looks them up the same way when
        // the fields are still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // menuButton is reused for the prev, next, shuffle and repeat buttons, and each one only
        // gets this activity as its click listener.
        ImageButton menuButton = (ImageButton)findViewById(R.id.prev);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        menuButton = (ImageButton)findViewById(R.id.next);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        menuButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }
        menuButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without a null check here and in several methods below, so
        // the layout has to contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getAccentColor(this);
        }

        // True when a track info dialog was showing or being prepared
        boolean restoringTrackInfo;
        // Reads back the keys that onSaveInstanceState writes; the key strings in the two methods
        // have to match.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means dialog 3 was still fetching, so the info dialog counts as
            // being restored and the initial load is forced fresh.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // Only a non-null saved title is pushed to the view, and setTrackTitleText stores it
            // back into statusText.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after a rotation does not
        // replay AutoPlayTrack.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager reports that it is already loading, no new request is sent; the
        // playlist will arrive by broadcast.
        if (!Audio320051_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio320051_track_types,
                R.array.Audio320051_track_files);

            // The max age passed to the manager is 86400000 ms (24 × 60 × 60 × 1000, one day)
            // normally, and 0 when a track info dialog is showing or being restored.
            if (playlistExpandable) {
                needRefreshAction = true;

                // A restored track info dialog forces a fresh load
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes. Its key and class-name id are the same
                // values that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio320051/playlist_771580_688754_320051";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio320051_track_files,
                        R.array.Audio320051_track_titles,
                        R.array.Audio320051_track_descriptions,
                        R.array.Audio320051_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                // Besides attaching the list, refreshPlaylistAdapter restores the scroll position
                // and may start autoplay if the service is already bound.
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start while the manager is loading, the expandable flags are recomputed
            // from the arrays; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320051_track_types,
                    R.array.Audio320051_track_files);
            }

            // An expand is still running, so the refresh animation is restarted or deferred until
            // the menu exists.
            if (Audio320051_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, and remembers the
     * refresh item so updateRefreshAction and stopRefreshAnimation can act on it. If an animation
     * was requested before the menu existed, it is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320051_activity_title);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem baseShuffleItem = menu.findItem(R.id.shuffle_mode);
        if (baseShuffleItem != null) {
            SubMenu shuffleMenu = baseShuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem baseRepeatItem = menu.findItem(R.id.repeat_mode);
        if (baseRepeatItem != null) {
            SubMenu repeatMenu = baseRepeatItem.getSubMenu();
            if (repeatMenu != null) {
                // repeat_mode_off covers OFF and any value not listed below.
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;

            // The share text prefers the service's now-playing title, unless that is the no_track
            // placeholder, plus the item URI for remote items. Without a service track it uses the
            // playlist's current item, and failing that, "listening to" the app name. For example,
            // title "Song A" and a remote uri U give listening_to("Song A") + " " + U.
            case R.id.share:
                String subjectText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        subjectText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (subjectText.length() > 0) { subjectText += " "; }
                        subjectText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subjectText = describeTrack(playlist.getCurrentItem());
                }

                if (subjectText.length() == 0) {
                    subjectText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);

                startActivity(shareIntent);
                itemSelected = true;
                break;

            // itemSelected stays false for both shuffle entries, so after the mode changes the
            // item is also passed to super and its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;

            // Saves the scroll position and playback state first, then asks the manager to expand
            // the playlist afresh and starts the refresh animation.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;

            // Asks the service to stop through its stop action. With no service nothing is sent,
            // but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(playIntent);
                }
                itemSelected = true;
                break;

            default:
                break;
        }

        if (!itemSelected) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The transport buttons become intents to AudioService. Prev and next go to the service only
     * while it plays this playlist; otherwise they just move the playlist's own current index and
     * redraw the rows. A missing playlist shows a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands our playlist to the service and asks it to start at the playlist's current
        // index, or 0 without a playlist. PLAYER_TYPE 0 matches the value sent when binding in
        // onStart.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // isPlaylistPlaying is true only with a non-null audioService, so the service calls in
            // this branch are safe from null.
            if (isPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast for the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index means no row and is ignored.
        if (index < 0) { return; }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action, so the playlist is in place when the intent is handled. The JSON file name matches
     * the one that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        final String FILENAME = "Audio320051_playlist.json";

        Intent managerIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.action.SAVE",
            null, this, Audio320051_PlaylistManager.class);

        managerIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", FILENAME);

        Audio320051_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Persists the list position, playback state and current track to preferences every time the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes the keys that onCreate reads. The scroll offset is captured only while the info
     * dialog is showing; otherwise no offset is written and it comes back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Looks the view up on first use and caches it; if the layout lacks the view, the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Binds the service once per start and registers the three local receivers, each only if it is
     * not registered yet. refreshPlaybackUi runs at once; before the connection arrives it shows
     * the idle state, and onServiceConnected refreshes again later.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // PLAYER_TYPE extra travel with the bind intent.
            Intent bindIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio320051.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio320051.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache task, unbinds, unregisters the receivers, stops blinking,
     * and drops the cached title view and seek bar so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio320051_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is needed even when the connection never arrived, because bindService was
        // already called and the connection must be released.
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindingRequested = false;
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

        stopBlinking();
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running track-info fetch so its callback cannot reach this activity, then drops
     * the pending item and the service reference.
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
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers may only pass the ringtone, notification and alarm types.
     */
    private String getSetTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * True when no TelephonyManager is available or the phone type is not NONE. A device without
     * telephony returns false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of setting a sound: it records the request and then needs
     * WRITE_EXTERNAL_STORAGE. When the permission is granted, the sound is set at once. Otherwise
     * it asks for the permission, first through a confirmation dialog when the platform says a
     * rationale should be shown. The answer comes back to onRequestPermissionsResult with the same
     * code: 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestStorageThenSet(final int requestCode, final int index) {
        pendingRequestCode = requestCode; pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int result) {
                            switch (result) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio320051.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                // Cancel, or any other button, drops the pending request so a
                                // later result cannot act on it.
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
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, requestCode);
            }
        } else {
            // Permission already granted: set the sound right away
            switch (requestCode) {
                // With the permission already held, the request is finished here and the pending
                // fields are cleared just below.
                case 1:
                    setAsRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when the app may not write system settings. After the user confirms, it opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * re-checks the permission and moves on to the storage step.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int index) {
        pendingRequestCode = requestCode; pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int result) {
                    switch (result) {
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
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument:
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String question,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * For request 50 the result code is ignored and canWriteSettings is checked instead. If
     * permission is still missing, the pending request is dropped; otherwise the storage step runs
     * with the saved code and index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound for the pending track when the first result is a grant, for codes 1 to 3.
     * Unknown codes go to super. The pending state is cleared in every case, so a later answer
     * cannot reuse it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions have no runtime
     * write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canSetRingtone = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSetRingtone = Settings.System.canWrite(this);
        }
        return canSetRingtone;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index holding an item, not a
     * live stream, and telephony when the type is a ringtone. Each failure shows a long toast and
     * stops. Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setAsRingtoneOfType(final int index, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        Playlist foundPlaylist = playlist;
        AudioItem audioItem = null;

        if (foundPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (foundPlaylist.isValidIndex(index)) {
            audioItem = foundPlaylist.getItem(index);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no file to use as a sound
        if (audioItem.source.isLive()) {
            // The label in the message comes from getSetTypeLabel, so ringtoneType has to be one
            // of the three RingtoneManager types.
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", foundPlaylist.folder);
        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, or swaps
     * the playlist into the existing one. It then restores the saved scroll row and runs any
     * pending autoplay if the service is bound. Autoplay starts only when the service is stopped,
     * or paused on a different playlist, so it never interrupts a paused session of this playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio320051));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistState; the default 0 scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when playback was not started, so it fires at most
                // once.
                autoPlayTrack = -1;
            }
            else {
                // Without autoPlayFirst there is nothing to do; the return skips the reset below.
                if (!autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Builds a fresh expander playlist with the same key, id and modes and hands it to the manager
     * through its static setter. It then starts EXPAND with the resource array ids and the JSON
     * file name, and SAVE_AFTER_EXPANDING asks the manager to write the result. PLAYLIST_EXPANDED
     * later swaps the result in here. The intent uses the application context.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio320051_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio320051/playlist_771580_688754_320051";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio320051_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320051_track_files);
        managerIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320051_track_titles);
        managerIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320051_track_descriptions);
        managerIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320051_track_types);
        managerIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320051_playlist.json");
        managerIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);
        updateRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON, passing the maximum age in milliseconds. The answer
     * comes to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long expirationAge) {
        final String FILENAME = "Audio320051_playlist.json";

        Intent managerIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.action.LOAD",
            null, this, Audio320051_PlaylistManager.class);

        managerIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", FILENAME);
        managerIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationAge);

        startService(managerIntent);
    }

    /**
     * Each entry's item id is the row index and its group id is the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes them the same way. An invalid
     * index or a missing playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony, matching the check in
        // setAsRingtoneOfType.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row index from the item id and dispatches on the group id. A case that breaks
     * because its check failed still reaches the final return true, so super only sees id -1 and
     * unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // showDialog(3) runs onPrepareDialog, which starts the fetch for
                    // pendingTrackItem.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // The three sound groups take the write-settings step first when that permission is
        // missing; otherwise they go straight to the storage step.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, index);
                    }
                    else {
                        requestWriteSettingsThenSet(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, index);
                    }
                    else {
                        requestWriteSettingsThenSet(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, index);
                    }
                    else {
                        requestWriteSettingsThenSet(3, index);
                    }
                    return true;
                }
                break;

            // Builds the same kind of share text as the options menu, but for the chosen row. A
            // missing item or playlist only shows a toast.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String subjectText = describeTrack(audioItem);
                            if (subjectText.length() == 0) {
                                subjectText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download the track and play it once cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Builds a PendingIntent that plays this index through AudioService,
                        // carrying the playlist id, the manager prefix, the title and a nested
                        // PendingIntent that reloads the saved JSON. IdGenerator.next() gives each
                        // PendingIntent its own request code, so they do not replace one another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio320051_PlaylistManager.getPlaylistPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio320051_PlaylistManager.createLoadIntent(this,
                                "Audio320051_playlist.json");
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playerAction = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playerAction == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets a direct call. Otherwise the same download is
                        // requested by intent, with AUTOPLAY true and the play PendingIntent
                        // attached.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playerAction);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", playerAction);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Downloads without autoplay, through the bound service or else by intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent playIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent playIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                    return true;
                }
                break;

            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    // For the playing track, seek to 0 and zero its stored progress. For any other
                    // track only the stored progress is zeroed, which needs the cache service. The
                    // rows are then redrawn to show the change.
                    boolean restart = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        restart = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        restart = true;
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Clears the task and pending item at once, then, on the handler's thread, swaps the progress
     * dialog for the info dialog. removeDialog(3) discards the progress dialog, so a later fetch
     * gets a fresh one.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // A newly opened info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, meaning anything other than the object TrackMetadata.empty() returns, a
     * non-empty stream title is added after a blank line and the stream statistics become five
     * lines. For example, title "Radio X" with stream title "Song" gives "Radio X", two line
     * separators, then "Song". Artist, album and year are always emptied, so onPrepareDialog hides
     * those rows.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
                    item.title + newLine + newLine + metadata.getStreamTitle() : item.title;

            // metadata.online != 0 selects the online label; the next four lines add the listener
            // counts and the bitrate.
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine +
                getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine +
                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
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
     * False for null, or for a value equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Formats "Title (Artist, Album, Year)", leaving out absent parts, and drops the parentheses
     * when all three are absent. For remote items it appends a space and the uri, and without a
     * title it falls back to the uri. The result is wrapped in listening_to. For example, title
     * "Song", artist "Band", album "LP" and no year give "Song (Band, LP)".
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += itemAlbum;
                            if (hasYear) {
                                itemTitle += ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                itemTitle += itemYear;
                            }
                        }
                    }
                    itemTitle += ")";
                }

                // itemTitle is non-empty here, so a remote item always becomes title, space, uri.
                trackTitle = !item.isRemote() ? itemTitle : ((itemTitle.length() > 0) ? itemTitle + " " : itemTitle) + item.uri;
            } else {
                // Without a title the uri is used; a null or empty uri leaves trackTitle empty.
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Moves the playlist to index. If the adapter has an item there and a service reference
     * exists, it hands this playlist to the service with autoplay off and sends PLAY with the
     * index. Setting titleView to null makes the next refreshPlaybackUi replace the title with the
     * service's now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);

            startService(playIntent);

            titleView = null;

            // Bind now if the service connection isn't up yet
            if (!serviceBound) {
                // The play intent doubles as the bind intent. onServiceConnected refreshes the UI,
                // so the method returns here.
                bindingRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when the service holds a playlist that isSameAs ours, whatever its playback state. The
     * receivers and controls use it to decide whether the service's state belongs to this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on every call. With no service, or another playlist in it, the
     * controls go idle: a disabled bar, the play button, 0:00 times and the no_track title.
     * Otherwise the bar's max is the track duration and the position and times come from the
     * service. For example, duration 185000 and position 62000 set max 185000 and progress 62000,
     * and the texts come from TimeFormatter.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlaybackButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when the view was dropped or the text is unknown or still
            // the placeholder, so a newer NOW_PLAYING_TEXT_CHANGED text is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the once-a-second poll in progressUpdater.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // Only a user drag seeks, and only while the service plays this playlist; the time text
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch) {
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlaybackButtons(audioService.isPlaying());
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Pause is shown only when asked for and the service plays this playlist. Play and pause are
     * never visible together.
     */
    private void updatePlaybackButtons(boolean showPause) {
        showPause = showPause && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * ONE_TRACK gets the repeat-one icon. ALL_TRACKS and ONE_TRACK use primaryTint and OFF uses
     * the accent tint, so an active mode stands out. The final tint filter replaces the
     * colorPrimary filter set for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }

        int tint;
        switch (repeatMode) {
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tint = primaryTint;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = primaryTint;
                break;

            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = accentTint;
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryTint; SEQUENTIAL resets to the
     * shuffle icon with the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) {
            return;
        }

        int tint;
        switch (shuffleMode) {
            case SHUFFLE:
                tint = primaryTint;
                break;

            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = accentTint;
                break;

            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A colour of -1 leaves the control bar background alone, but the tints are reapplied with the
     * given text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int selectedColor, int textColor) {
        if (selectedColor != -1) {
            this.toolbarColor = selectedColor;

            LinearLayout backgroundCtlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (backgroundCtlLayout != null) {
                backgroundCtlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // -1 means: take the text color from the toolbar theme
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
                // If the toolbar theme attribute is missing, primaryTint keeps its earlier value.
                primaryTint = textColor;
            }
        }
        else {
            primaryTint = textColor;
        }

        // accentTint is the theme's secondary colour derived from primaryTint, or simply
        // primaryTint when there is no toolbar theme.
        accentTint = primaryTint;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), primaryTint);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryTint);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryTint);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryTint);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * False without a cache service or with a blank name; otherwise it checks whether the file at
     * the service's path for that name exists.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. Callers
     * assign the new playlist to the field first, so matches compares the service's playlist with
     * the new one. A service playlist that neither matches nor isSameAs the new one makes the
     * method return unchanged. Otherwise the current index is kept if the item there is the same,
     * and is otherwise found by item and then by URI. For example, service item at old index 4 and
     * now at 5 gives current index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int audioIndex = servicePlaylist.getCurrentIndex();
                    if (audioIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            audioIndex = newPlaylist.indexOf(serviceItem);
                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                // The service's playback state is copied so the new object shows the same play or
                // pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates the
     * buttons, blinking and seek bar for the new state and redraws the rows; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts its message in the title.
     * TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlaybackButtons(false);
                        stopBlinking();

                        // A real track title is blanked, while the no_track placeholder is left as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        shouldRefreshUi();
                        refreshPlaybackUi();
                        updatePlaybackButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the time text blink until the next
                    // state change.
                    case Paused:
                        updatePlaybackButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                isDebugEnabled();
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Text that arrives while the service is
                // stopped and a real title is shown blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            }
            else if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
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
     * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored modes, sync it
     * into the service and refresh the list. LOADED also saves it again and refreshes the
     * controls, while EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding,
     * and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one. A service without a playlist counts as the same.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio320051_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored preference modes override whatever modes the new playlist came
                    // with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();

                    // samePlaylist implies audioService is non-null, so the service has to receive
                    // the new object too.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldRefreshUi();
                    refreshPlaybackUi();
                    isDebugEnabled();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the LOADED branch, this is computed against the playlist that is about to
                // be replaced.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio320051_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if (!"com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.Audio320051.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a STATUS extra that is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Stores the first fully visible row, or 0 when there is none, which refreshPlaylistAdapter
     * reads back. With a playlist it also stores the playback state name and the current index.
     * commit() writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Shuffle and repeat modes are kept here under a fixed file name, separate from the
     * per-activity getPreferences store used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling each one when turning
     * shuffle on. The service copy is reshuffled only when ours is missing or its order differs,
     * so a shared object is not shuffled twice. The mode is then persisted and the message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf returns a constant or throws, so the
     * fallbacks below apply only when getAppPreferences returns null; a stored name that matches
     * no constant throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Updates the service first, then our playlist, the icon and the REPEAT_MODE preference, and
     * shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast through setText, so quick changes replace the visible message instead of
     * queueing more.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Collapses the refresh item's action view and clears any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh item's action view while an expand runs; stopRefreshAnimation undoes it.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu item isn't available yet; onCreateOptionsMenu starts the animation
            startProgressWhenReady = true;
        }
    }

    /**
     * Runs only for expandable playlists when the screen comes back from stopped. It re-expands
     * when the manager's last status is EXPANDED, and reloads the saved file with a one-day
     * maximum age when it is SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdHelper.refresh();

        PlaylistStatus playlistStatus = Audio320051_PlaylistManager.getStatus(this);

        if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Acts only once the time view is known, and leaves it visible so that stopping during the
     * invisible phase does not hide it.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; both ways of closing it clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel also cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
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
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled, and the pending item is cleared so
                        // that recreation does not start the fetch again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills each section from the
     * trackInfo fields, hides the heading, divider and text of any empty section, and restores the
     * description scroll. For dialog 3 it starts the fetch for pendingTrackItem, with the task
     * chosen by the item's kind. Each task reports to a callback built from this activity and the
     * item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Nothing is filled unless the dialog is meant to be showing.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView != null) {
                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    trackTitleView.setText(text);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) { artistHeader.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) { artistHeader.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) { albumHeader.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) { albumHeader.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) { yearHeader.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) { yearHeader.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeader != null) { shoutCastHeader.setVisibility(View.VISIBLE); }
                    if (shoutCastLine != null) { shoutCastLine.setVisibility(View.VISIBLE); }
                    if (shoutCastView != null) {
                        shoutCastView.setText(trackInfoShoutcast);
                        shoutCastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutCastHeader != null) { shoutCastHeader.setVisibility(View.GONE); }
                    if (shoutCastLine != null) { shoutCastLine.setVisibility(View.GONE); }
                    if (shoutCastView != null) {
                        shoutCastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) { descriptionHeader.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. trackInfoScrollY is 0 for a fresh dialog, or the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeader != null) { descriptionHeader.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams download stream metadata with MetadataTask, unless the uri equals
                // lastBadHtml.
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        // Keep the item so the progress dialog survives a restart
                        pendingTrackItem = item;

                        Audio320051MetadataDownloadCallback listener = new Audio320051MetadataDownloadCallback(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // When the uri equals lastBadHtml, no download happens and the dialog shows
                    // with no metadata.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                Audio320051TrackInfoLoadedCallback listener = new Audio320051TrackInfoLoadedCallback(this, item);

                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);

                    trackInfoTask = assetTask;

                    try {
                        String src = item.uri;
                        String folderKey = playlist != null ? playlist.folder : null;

                        // The asset path is the folder, a slash and the uri when the playlist
                        // folder is non-empty. For example, folder "tracks" and uri "a.mp3" give
                        // "tracks/a.mp3".
                        src = folderKey != null && !"".equals(folderKey) ? folderKey + "/" + src : src;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(src)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio320051ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live nor assets are read by FileInfoTask from their uri.
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so
            // Audio320051UnableToGetTrackInfoRunnable is posted.
            if (handler != null) {
                handler.post(new Audio320051UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on disk
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before execute, because doInBackground dereferences it without a check.
         */
        Audio320051 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage and network availability are sampled once for the whole pass.
                boolean storageAvailable = NetworkUtils.isCacheAllowed();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();
                // With a service, each item is also compared with the service's current item, and
                // the playing states of items that are not current become STOPPED. Without a
                // service, only the cached flag and the DOWNLOADED state are checked against disk.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty().
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag without a file, or without usable storage, is
                                // cleared. A DOWNLOADED item becomes cached when its file exists
                                // and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when the network allows, as long
                                // as they are downloadable and not live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the item is
                            // left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any cache state changed during the pass.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
