/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, drives a bound AudioService
 * for playback and an AudioCacheService for downloads, and lets the user set a track as ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays or loaded
 * and expanded by Audio318254_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The activity's playlist field is the shared state: it is handed to the
 * service whenever a track is played or a new copy arrives, and the service's copy is adopted when
 * both describe the same list. onStart binds the player and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so service state only reaches the UI between those two
 * calls. Shuffle and repeat modes live in named shared preferences, while list position and player
 * state go to the activity's private preferences.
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

import com.evnelia.moba.ml.yuassana.AudioService.PlaybackState;
import com.evnelia.moba.ml.yuassana.CacheItem.CacheState;
import com.evnelia.moba.ml.yuassana.Playlist.RepeatMode;
import com.evnelia.moba.ml.yuassana.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the item-click and the
 * context-menu listener that refreshPlaylistView passes to PlaylistAdapter, so row taps and
 * long-presses arrive in onItemClick and onCreateItemContextMenu below.
 */
public class Audio318254 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so one helper is shared by every instance; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Named preferences holding the repeat and shuffle modes; they differ from getPreferences, the
     * activity-private store used for list position, player state and current track.
     */
    private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.AudioActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * One file name is passed to the playlist manager for load, save and expand, so all three act
     * on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio318254_playlist.json";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request stored in pendingRequestCode and pendingTrackIndex.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; showing the progress
     * dialog is what starts the track-info fetch in onPrepareDialog, and the info dialog displays
     * the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Group ids for context-menu items; onContextItemSelected switches on the group to pick the
     * action and reads the track position from the item id.
     */
    private static final int MENU_GROUP_CAT_TRACK_INFO = 6;
    private static final int MENU_GROUP_CAT_LOCALIZED_CACHE_DELETE = 19;
    private static final int MENU_GROUP_CAT_LOCALIZED_CACHE_RESET = 18;
    private static final int MENU_GROUP_CAT_LOCALIZED_CACHE_STOP_PLAY = 17;
    private static final int MENU_GROUP_CAT_LOCALIZED_CACHE_PAUSE_PLAY = 16;
    private static final int MENU_GROUP_CAT_LOCALIZED_CACHE_START_PLAY = 15;
    private static final int MENU_GROUP_CAT_LOCALIZED_CACHE_PLAY = 14;
    private static final int MENU_GROUP_CAT_LOCALIZED_CACHE_QUEUE = 13;
    private static final int MENU_GROUP_CAT_LOCALIZED_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CAT_LOCALIZED_CACHE_CACHE = 11;
    private static final int MENU_GROUP_CAT_SHARE = 4;
    private static final int MENU_GROUP_CAT_ALARM = 3;
    private static final int MENU_GROUP_CAT_NOTIFICATION = 2;
    /**
     * The ringtone, notification and alarm groups, 1 to 3, also serve as permission request codes:
     * setRingtoneWithPermission and onRequestPermissionsResult switch on 1, 2 and 3 to choose the
     * RingtoneManager type.
     */
    private static final int MENU_GROUP_CAT_RINGTONE = 1;

    /**
     * Last toolbar primary colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is compared with
     * the no_track string to decide whether a new title may replace it, and it is saved across
     * recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so its loop ends while the activity is not visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved while the dialog is up and applied
     * again after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog, set by fillTrackInfo and saved and restored across
     * recreation so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only while a fetch is pending, and saved as a
     * parcelable so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * A URI that isNewHtml rejects, so a live track whose URI equals it skips the metadata
     * request; it is restored from saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded as a busy animation; null before the menu
     * exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the animation was requested before the menu existed, so onCreateOptionsMenu
     * can start it; it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for playlists the manager
     * expands.
     */
    private boolean needRefresh;
    /**
     * True from showing the info dialog until it is dismissed; it decides what onPrepareDialog
     * fills and whether the scroll position is saved.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it may be replaced by the service's own copy or by one the playlist
     * manager loaded or expanded.
     */
    private Playlist playlist;
    private CacheSession pendingHandle;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAccentColor and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int appId = -1;
    /**
     * Request code and track index of a ringtone request waiting for a permission answer; -1 means
     * none, and every path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick successive messages replace each other rather
     * than queueing.
     */
    private Toast toast = null;
    /**
     * Active and inactive tints for the controls; applyThemeColors recomputes both from the
     * toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Bound means connected; binding means bindService was called and no connection has come yet.
     * Checking both in onStart avoids a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Flipped on each blink tick to alternate the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on its thread; track-info results are posted
     * through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
     * once and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service from the binder, refreshes the UI and reconciles playlists:
     * when the service already holds a non-empty playlist describing ours, ours is replaced by the
     * service's object so both share one current index and state; when the service holds none or
     * an empty one, ours is given to it; when it holds a different non-empty list, both stay as
     * they are.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; audioService is null-checked below
            // before each use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist swap, so the first refresh reflects whether the service
            // already plays our list.
            updatePlayerUi();
            // start blinking timer if we're paused
            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object rather than ours keeps the current index and
                    // playback state the service already tracks, and the adapter is pointed at it
                    // so rows show that state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // the service is already reading this playlist
                        playlist = servicePlaylist;

                        // The same startIndex and auto-play reset is applied each time the
                        // activity hands or adopts a playlist for the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // refresh the playlist view, using the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the launching intent wins over the generic auto-play of track 0,
                // and both flags are cleared after one play so a later reconnection does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons are read back from preferences, not from the service, after the
            // reconciliation above.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service and calls switchFile before loadCache, so the
     * per-activity cache file is loaded after the shared one is selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio318254_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The pending session handle belongs to the lost connection, so it is dropped with it.
            cacheBound = false;
            pendingHandle = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and hidden, so BlinkTimer's repeated
     * calls make it flash while playback is paused; with blinkVisible false the label is hidden
     * and the flag becomes true for the next tick.
     */
    class BlinkRunnable implements Runnable {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    }
    /**
     * Started when our playlist is paused in the service and stopped on other states; stopBlinking
     * also forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new BlinkRunnable());

    /**
     * Polls the service position once a second; it reposts itself only while the service is
     * playing, so a pause ends the loop and updatePlayerUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int actualPosition = audioService.getPosition();
                // -1 means the service has no position; the value is passed to the bar as is and
                // the label shows 0:00.
                if (actualPosition != -1) {
                    progressBar.setProgress(actualPosition);
                    setCurrentTime(formatTime(actualPosition));
                } else {
                    progressBar.setProgress(actualPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds a share line as "title (artist, album, year)" using only the non-empty parts with
     * commas between them; remote items get their URI appended after a space, an item without a
     * title falls back to its URI, and the result always passes through the listening_to format.
     * Example: title Song, no artist, album A, year 1999 gives "Song (A, 1999)".
     */
    private String describeTrack(AudioItem audioItem) {
        String describeTrack = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                // This local carries the item's year.
                String subtitle = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveSubtitle = subtitle != null && subtitle.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // present, so a bare title stays as it is.
                if (haveArtist ||
                        haveAlbum ||
                        haveSubtitle) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveSubtitle) {
                            title = title + ", " + subtitle;
                        }
                    } else {
                        if (haveAlbum) {
                            title = title + album;
                            if (haveSubtitle) {
                                title = title + ", " + subtitle;
                            }
                        } else if (haveSubtitle) {
                            title = title + subtitle;
                        }
                    }
                    title = title + ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + audioItem.uri;
                }
                describeTrack = title;
            } else {
                // Without a title the URI alone is used, and with neither the format gets an empty
                // argument.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    describeTrack = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, describeTrack);
    }

    /**
     * Stores the request first so later callbacks can resume it. Without storage permission it
     * either shows a rationale dialog whose OK asks for the permission, or asks at once, and
     * returns; the answer arrives in onRequestPermissionsResult, which starts the ringtone
     * service. With the permission already granted it maps the code to a RingtoneManager type here
     * and clears the pending request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is only shown when the system reports that an explanation is
            // due; its OK requests the permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        // user clicked 'Cancel'
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // user clicked 'Ok'
                                        ActivityCompat.requestPermissions(Audio318254.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code doubles as the ringtone type marker, so onRequestPermissionsResult
            // can tell which type to set.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // permission has been granted
        switch (requestCode) {
            case 1:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing here stops onActivityResult or a later permission answer from repeating a
        // request that already ran.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored playlist file with the given maximum
     * age; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate
     * passes 24 hours or 0 while track info is being restored, and onRestart passes 86400000, the
     * same 24 hours.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.action.LOAD",
                null,
                this,
                Audio318254_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * With real metadata the title becomes the item title, a blank line and the stream title when
     * there is one, and a stats block lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Without it only the item title is used and the stats are
     * empty. Artist, album and year are always blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem trackInfoItem, TrackMetadata metadata) {
        String shoutcast;
        // The comparison with TrackMetadata.empty() is by reference.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");

            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? trackInfoItem.title + lineBreak + lineBreak + metadata.getStreamTitle()
                    : trackInfoItem.title;

            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = trackInfoItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfoItem.description;
    }

    /**
     * Clears the task and pending item at once so no other fetch state survives, then posts the
     * dialog change to the handler: the progress dialog is removed, fields filled, the scroll
     * reset and the info dialog shown.
     */
    private void onTrackInfoLoaded(final AudioItem trackInfoItem, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the cached progress dialog, so the next showDialog for
                    // it builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                    fillTrackInfo(trackInfoItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Static entry point that forwards to the private instance method for callers holding an
     * activity reference.
     */
    static void onTrackInfoLoaded(Audio318254 activity, AudioItem item, TrackMetadata metadata) {
        activity.onTrackInfoLoaded(item, metadata);
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive; SHUFFLE keeps the current drawable
     * and tints it active; any other value resets it with the inactive tint and returns early.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist at once, reshuffling it for SHUFFLE, then to the service's
     * playlist, then updates the icon, saves the mode and shows the toast.
     */
    private void setShuffleMode(ShuffleMode playlistMode, String toastText) {
        // update our playlist object immediately, we may use
        //   it before we get notification that the new playlist
        //   has been loaded
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist is changed separately because it may be a different object from
        // ours.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            // get a new sequence for shuffling, unless the service
            //   has the same playlist as ours
            if (playlistMode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                // When the service already holds our object, the shuffle just done locally makes
                // hasSameOrder true, so the list is not shuffled a second time; a different or
                // unmatched service list gets its own new order, and with no local playlist it is
                // always reshuffled.
                servicePlaylist.shuffle();
            }
        }

        // The icon follows the requested mode even when neither playlist exists.
        updateShuffleIcon(playlistMode);

        // save the mode to our prefs
        SharedPreferences pref = getAppPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously, so getShuffleMode read right after returns the new
                // mode.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain one, both ending with the active tint; any other value resets the
     * icon with the inactive tint and returns early.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color;
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to our playlist, updates the icon and saves the name
     * under KEY_REPEAT_MODE; a toast is shown only for non-empty text, so menu callers pass null
     * to stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // save the mode to our prefs
        SharedPreferences pref = getAppPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener, so every way out of the dialog reaches one of the
     * two.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and the playlist in it is ours;
     * otherwise the play button shows. Views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean usePlaying = playing && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (usePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (usePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the cache
     * service gives for it exists on disk.
     */
    private boolean hasLocalFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Milliseconds are passed straight to TimeFormatter.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Stores the request and explains the need; OK opens the system write-settings screen for this
     * package with REQUEST_CODE_WRITE_PERMISSION, and onActivityResult then re-checks the
     * permission and resumes through setRingtoneWithPermission, which may still ask for storage
     * access. Cancel, back or any other button clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                // user clicked 'Cancel'
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // user clicked 'Ok'
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen for this app directly.
                                intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_PERMISSION);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // keeps the service's playlist in step with a newly loaded copy of ours
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist neither matches ours nor describes the new one, the method
        // returns and the service keeps its list. Otherwise the current track is carried over: the
        // service's index is kept when the new list has the same item there, else the item is
        // searched by object and then by URI, and the index is set only when valid. Example: the
        // service is on index 3 but the new list has that item at 5, so indexOf yields 5. With no
        // service playlist, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // -1 means the service has no current track.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new list reaches the service whenever the early return above did not happen.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A blank or null text shows nothing; otherwise the shared toast gets the text and is shown
     * again.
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
     * A swatch of -1 means derive the colour from the toolbar theme's text colour; when no theme
     * attribute resolves, activeColor keeps its previous value. The inactive colour is the theme's
     * secondary colour for the active one, or the active colour when no theme is found. Play,
     * pause, previous, next and the time and title texts take the active colour, and the shuffle
     * and repeat indicators take the inactive one.
     */
    private void applyThemeColors(int toolbarSwatch) {
        if (toolbarSwatch == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
                activeColor = toolbarSwatch;
            }
        } else {
            activeColor = toolbarSwatch;
        }

        // The fallback makes inactive equal to active when no toolbar theme is found.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }

        // update controls with new color
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, that the device has a phone; the
     * first failure shows a long toast and stops. Success starts SetRingtoneService with the item,
     * the playlist folder and the type, whose answer is broadcast as RINGTONE_SET or ERROR.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams have no fixed file to install, so they are refused with the
                    // type's name in the message.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs phone hardware; notification and alarm sounds
                    // pass this check.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index current, reads the item through the adapter and, when both it and the
     * service exist, hands our playlist to the service and starts the play action with the index.
     * If the service is not bound it binds with the same intent and lets onServiceConnected
     * refresh the UI; otherwise it refreshes now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        // The item is taken from the adapter, so the index must be valid for the adapter's list.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updatePlayerUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            // The play intent doubles as the bind intent, so the started service is the one bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * The text is recorded in statusText even when the view cannot be found yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets an expander-built playlist carrying the key, the stored modes and the class name as the
     * manager's current playlist, then starts the EXPAND action with the track resource arrays and
     * a request to save afterwards; the result arrives as PLAYLIST_EXPANDED, which stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio318254_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio318254/playlist_771580_688754_318254";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The playlist is set on the manager before startService, so it is in place when the
        // service handles the intent.
        Audio318254_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio318254_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio318254_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio318254_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio318254_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once with this activity as its listeners, or gives the existing adapter
     * the new playlist, then scrolls to the row saved by savePlaybackState. Auto-play runs only
     * when both the playlist and the service exist, and then only when the service is stopped, or
     * paused on a different playlist, so a paused session on ours is not restarted.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return; // not ready yet

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio318254));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }

        // now attempt to position it
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // listIndex defaults to 0, so a first run starts at the top.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is cleared whether or not it played, so it is tried only once
                // here.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            } else return;

            // Reached only when one of the two auto-play branches ran.
            autoPlayPending = false;
        }
    }

    /**
     * Named, private preferences shared by every instance of this activity.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode with OFF as default; valueOf throws on a stored name that is
     * not a RepeatMode constant and never returns null, so the playlist and service fallbacks run
     * only when getAppPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences pref = getAppPrefs();
        RepeatMode defaultMode = null;
        if (pref != null) {
            defaultMode = RepeatMode.valueOf(
                    pref.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (defaultMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            defaultMode = RepeatMode.OFF;
        }
        return defaultMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences pref = getAppPrefs();
        ShuffleMode defaultMode = null;
        if (pref != null) {
            defaultMode = ShuffleMode.valueOf(
                    pref.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (defaultMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            defaultMode = ShuffleMode.SEQUENTIAL;
        }
        return defaultMode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * to the activity's private preferences; nothing is saved when there is no layout manager.
     * onPause and the refresh action call it.
     */
    protected void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, as for an empty list, is stored as row 0.
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == RecyclerView.NO_POSITION) lastVisible = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisible);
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
     * True when the service holds our playlist, whether playing, paused or stopped; UI updates and
     * service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions grant
     * it with the manifest.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a phone type of NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the animation; when the menu is not built yet the
     * request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // we can't animate until the action is ready
        boolean waitForAction;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForAction = false;
        } else {
            waitForAction = true;
        }
        progressWhenReady = waitForAction;
    }

    /**
     * Looks the seek bar up if needed, then zeroes it and the current-time label.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clearing progressWhenReady keeps a later onCreateOptionsMenu from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call. When the service holds our playlist the bar is
     * enabled, sized to the track, positioned and, while playing, polled each second; a listener
     * sends user drags to the service. Otherwise the controls are reset to no_track, blinking
     * stops and the rows are redrawn.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never shown, is missing or still
                    // reads no_track, so a message set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? formatTime(duration) : "0:00");

                    // The one-second poll is started only while playing; progressUpdater itself
                    // stops when playback stops.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds our playlist;
                        // programmatic setProgress calls are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            progressBar.setEnabled(false);
            progressBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Gives our playlist to the manager and starts its SAVE action for the shared file name; the
     * result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.action.SAVE",
                null,
                this,
                Audio318254_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist is set before startService so the manager has it when the intent runs.
        Audio318254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the flashing of the current-time label.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only stops when the label exists, and then forces it visible so playback never continues
     * with the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored preferences rather than the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, as for a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds menu entries only for a valid row; each entry's group picks the action and its item
     * id carries the row position back to onContextItemSelected. The info entry needs a non-null
     * item, and the ringtone entry also needs phone hardware.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_CAT_TRACK_INFO, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_CAT_RINGTONE, position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_CAT_NOTIFICATION, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_CAT_ALARM, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_CAT_SHARE, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio318254_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the fixed "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the stored request
     * through setRingtoneWithPermission, which may still ask for storage access; a refusal clears
     * it. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_PERMISSION) {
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
     * Play hands our playlist to the service and starts it at our current index, or 0 without a
     * playlist. Pause and stop send those actions. Previous and next go to the service when it
     * holds our playlist; otherwise they only move our cursor and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // restore the playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist, index 0 is requested.
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service on our list, previous only moves the highlighted row and
                    // nothing plays.
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu; -1 means no row and goes to
     * the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuPosition = item.getItemId();

        if (menuPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the track and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case MENU_GROUP_CAT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            case MENU_GROUP_CAT_RINGTONE:
            case MENU_GROUP_CAT_NOTIFICATION:
            case MENU_GROUP_CAT_ALARM:
                // The feature flags are checked again, so a disabled type is consumed without
                // action.
                if ((item.getGroupId() == MENU_GROUP_CAT_RINGTONE && !ringtoneEnabled) ||
                        (item.getGroupId() == MENU_GROUP_CAT_NOTIFICATION && !notificationEnabled) ||
                        (item.getGroupId() == MENU_GROUP_CAT_ALARM && !alarmEnabled)) {
                    return true;
                }
                // check permission to write settings
                if (canWriteSettings()) {
                    // Write-settings access is checked first; storage permission is then handled
                    // inside setRingtoneWithPermission.
                    setRingtoneWithPermission(item.getGroupId(), menuPosition);
                } else {
                    requestWriteSettingsPermission(item.getGroupId(), menuPosition);
                }
                return true;
            case MENU_GROUP_CAT_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    int errorString = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);

                            // An empty description falls back to the app name in the listening_to
                            // format.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else errorString = R.string.error_could_not_get_selected_item;
                    } else errorString = R.string.error_no_playlist;

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    } else {
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Builds a PendingIntent that replays this row through AudioService PLAY, carrying
            // index, player type, playlist id, manager prefix, title and a nested PendingIntent
            // that reloads the playlist, then asks the cache service to download the track with
            // that auto-play intent. When the cache service is not bound, a DOWNLOAD intent with
            // the same auto-play data is started instead.
            case MENU_GROUP_CAT_LOCALIZED_CACHE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Fresh request codes from IdGenerator keep PendingIntents apart, since
                        // intents differing only in extras would otherwise match an existing one.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", menuPosition);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio318254_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio318254_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // A null PendingIntent stops here with an error toast and no download.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Same checks as caching, but the download has no auto-play intent.
            case MENU_GROUP_CAT_LOCALIZED_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            // Cancels a queued download; it needs the bound cache service.
            case MENU_GROUP_CAT_LOCALIZED_CACHE_QUEUE:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case MENU_GROUP_CAT_LOCALIZED_CACHE_PLAY:
            case MENU_GROUP_CAT_LOCALIZED_CACHE_START_PLAY:
                playTrack(menuPosition);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when the row is the current track of our playlist in the service;
            // other rows are ignored.
            case MENU_GROUP_CAT_LOCALIZED_CACHE_PAUSE_PLAY:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                return true;
            case MENU_GROUP_CAT_LOCALIZED_CACHE_STOP_PLAY:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                return true;
            // For the current track of our playlist in the service it seeks to 0 and, with the
            // cache service, zeroes the stored progress; for other rows it only zeroes the stored
            // progress, which needs the cache service. Rows are redrawn only when something
            // changed.
            case MENU_GROUP_CAT_LOCALIZED_CACHE_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(menuPosition), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(menuPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case MENU_GROUP_CAT_LOCALIZED_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores saved state and reads auto-play only on a fresh
     * start. If the manager is idle, an expandable playlist is loaded from its file, while a fixed
     * one is built at once from the resource arrays and shown. If the manager is busy, the refresh
     * animation resumes for an expansion. Volume, ad, rotation and colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio318254_activity_title);

        // The controls are inflated from the stub; NO_ID leaves the inflated root's own id in
        // place, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // The list is looked up without a null check, so the layout must contain it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Set only while still at its -1 default.
        if (appId == -1) appId = AppInfo.getAccentColor(this);

        // true when track info was showing or being fetched before recreation
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was up or a fetch was pending
        // before recreation.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        // Read only on a fresh start, so a rotation does not replay the requested track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A manager already loading or expanding would send its own broadcast, so no second
        // request is made.
        if (!Audio318254_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio318254_track_types, R.array.Audio318254_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same age onRestart passes.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;

                // While track info is being restored the age passed is 0 instead of a day.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? maxAgeMillisecs : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio318254/playlist_771580_688754_318254";
                expander = expander.withResources(this, R.array.Audio318254_track_files, R.array.Audio318254_track_titles,
                        R.array.Audio318254_track_descriptions, R.array.Audio318254_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment gives both flags the same value, so the refresh item follows
                // expandability.
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio318254_track_types, R.array.Audio318254_track_files);
            }
            // Only an expansion restarts the animation; a plain load does not.
            if (Audio318254_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colours derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both OK
     * and cancel clear showingTrackInfo. The progress dialog's cancel stops the running fetch and
     * removes the dialog so the next showDialog builds it again.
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
            case DIALOG_GETTING_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing when no task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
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
     * The share item is forced into the action bar with its icon, or removed. The refresh item is
     * kept only when needRefresh, and a deferred animation starts once it exists. The
     * three-argument superclass overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        // Without a refresh item, startRefreshAnimation has nothing to expand and only sets the
        // deferred flag.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
     * Stops any fetch and drops the pending track and the service reference before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list state and re-expands the playlist. The repeat items need a playlist
     * and report false otherwise. Share prefers the service's now-playing text plus the URI of a
     * remote item, then our last selected track, then the app name. Items reporting false here are
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share: {
                String shareText = "";
                // A current service track wins over our selection, even when the service plays
                // another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describe the most recent track selected by the user
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // The app name is the fallback when no track text was found.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
            }
            // Shuffle items report false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (!result) result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on each pause so the list position survives leaving the screen.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Prepares a managed dialog each time it is shown. For the info dialog each section's heading,
     * rule and text are shown only when that text is non-empty. For the progress dialog it starts
     * the fetch matching the track's source, or posts a failure notice when no track is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The fields are filled only while showingTrackInfo is set and the view was inflated.
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // The same heading, rule and text pattern repeats for artist, album, year,
                    // stats and description.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View ruleView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    ruleView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    ruleView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    ruleView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out, otherwise the saved offset could exceed the content height.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams get a MetadataTask on the URI, assets an AssetMetadataTask on an asset
            // descriptor, and other tracks a FileInfoTask on the URI; each result reaches
            // onTrackInfoLoaded through the callback.
            case DIALOG_GETTING_TRACK_INFO_PROGRESS: {
                AudioItem currentTrack = pendingTrack;
                if (currentTrack != null) {
                    if (currentTrack.source.isLive()) {
                        // skip the request if this url already failed
                        if (isNewHtml(currentTrack.uri)) {
                            // A live URI equal to lastBadHtml skips the request and shows the info
                            // with empty metadata.
                            pendingTrack = currentTrack;
                            Audio318254MetadataDownloadCallback metadataListener = new Audio318254MetadataDownloadCallback(this, currentTrack);
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{currentTrack.uri});
                        } else {
                            onTrackInfoLoaded(currentTrack, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = currentTrack;

                        Audio318254TrackInfoLoadedCallback callback = new Audio318254TrackInfoLoadedCallback(this, currentTrack);
                        if (currentTrack.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;

                            try {
                                String filename = currentTrack.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A folder of "audio" and a URI of "a.mp3" give "audio/a.mp3"; a
                                // missing or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio318254ShowTrackInfoRunnable(this, currentTrack));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;

                            fileTask.execute(new String[]{currentTrack.uri});
                        }
                    }
                } else {
                    // No pending track means there is nothing to fetch, so a failure notice is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Audio318254UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus from the stored modes, so the menu
     * shows what preferences hold.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any non-SEQUENTIAL mode checks the on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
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
                // Modes other than ONE_TRACK and ALL_TRACKS check the off item.
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For codes 1 to 3 a granted permission starts the matching ringtone type for the stored
     * track; a refusal or empty result does nothing. Other codes go to the superclass. The stored
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * For expandable playlists it refreshes ads and then follows the manager's status: EXPANDED
     * triggers a new expansion and SAVED a reload with a one-day age; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio318254_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is recorded only while the info
     * dialog is up and its scroll view can be found.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrack != null) state.putParcelable("GettingTrackInfo", pendingTrack);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view here so the restored dialog reopens at the same
        // spot.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player service unless bound or already binding, registers
     * the three local receivers only if not yet registered, then refreshes the UI so it reflects
     * the service when it is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag prevents a second bindService while a connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, since onStop unregisters and
        // nulls them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = this.new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = this.new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The five playlist manager actions all go to one receiver, which tells them apart by
        // action.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = this.new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and stops blinking and the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio318254_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even during a pending bind so the connection does not outlive the visible
        // activity.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        stopBlinking();
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;

        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * A primary colour of -1 leaves the controls' background unchanged; the theme colour is passed
     * on, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The superclass calls this to install the screen layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the manager's results: a loaded or expanded playlist replaces ours with stored
     * modes, is synced to the service and shown; a missing file triggers an expansion; an error
     * with ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // False when there is no service, or when the service holds a non-null playlist other
            // than ours; it is computed before our playlist is replaced.
            boolean wasServiceReading = true;

            // After the swap the loaded list is saved again so the stored file carries the current
            // repeat and shuffle settings.
            if ("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasServiceReading = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio318254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // refreshPlaylistView may start auto-play, so the service is synced before it
                    // runs.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // save the playlist with the current repeat/shuffle settings
                    savePlaylist();

                    // When the service was reading our old list, it now gets the new object.
                    if (wasServiceReading) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // start blinking timer if we're paused
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // With no stored file the list is built by expansion instead, which ends with
            // PLAYLIST_EXPANDED.
            if ("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist file isn't available, expand it instead
                expandPlaylist();
                return;
            }
            // Same handling as a load but without saving or refreshing the player; the animation
            // stops even when no playlist came back.
            if ("com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasServiceReading = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio318254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (wasServiceReading) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts are examined; the STATUS extra must be a PlaylistStatus
            // constant name, since valueOf throws otherwise.
            if (!"com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.Audio318254.PlaylistManager.broadcast.ERROR".equals(action)) {
                String serr = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (serr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(serr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service holds our playlist;
     * other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // updates only apply while the service plays our playlist
                return;
            }

            // STATE_CHANGED carries a PlaybackState name that valueOf must recognise; after the
            // state-specific update the rows are redrawn so their state marks follow.
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            // The position defaults to 0 when the extra is missing.
            if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }
            // Empty text shows no_track; while stopped, new text replaces an existing title with a
            // blank.
            if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // don't display anything if we're stopped
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR shows its message as the title; other actions end here without effect.
            if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background to reconcile each ready cache item with local files and
     * the player, returning TRUE when any item changed so onPostExecute redraws the rows. The loop
     * ends early when cancelled. With the service present it also starts queued downloads and sets
     * playing, streaming, paused or stopped states; without it only the cached flags and
     * downloaded states are fixed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio318254 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Each flag is used as named: cacheWifiOnly from NetworkUtils.isCacheAllowed and
                // allowCache from NetworkUtils.isDownloadAllowed.
                boolean cacheWifiOnly = NetworkUtils.isCacheAllowed();
                boolean allowCache = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() stands for the
                    // current item, so no row here matches as current.
                    boolean allowPlay =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playItem =
                            allowPlay ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(playItem);
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached item keeps its flag only when cacheWifiOnly is set and
                                // its file exists; a downloaded item gains the flag under the same
                                // test, or is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheWifiOnly && activity.hasLocalFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheWifiOnly && activity.hasLocalFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued items download only when allowed and when downloadable
                                // and not live.
                                if (allowCache && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) &&
                                        (!allowPlay || !isCurrent)) {
                                    // A row marked playing or streaming that is not the service's
                                    // current track of our list is set to STOPPED.
                                    activity.cacheService.setItemState(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (allowPlay && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // we aren't playing anything, simply clear flags, etc.
                    int count = activity.playlist.size();
                    // Without a service only the cached flag and downloaded state are reconciled,
                    // using the same file test as above.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheWifiOnly && activity.hasLocalFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheWifiOnly && activity.hasLocalFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only for a result that is not cancelled, reports a change and still has
         * a list view.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed &&
                    activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
