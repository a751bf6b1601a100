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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as the row click and row context-menu
 * listener for PlaylistAdapter; updatePlaylistView passes this activity into the adapter's
 * constructor for these roles.
 */
public class Audio320048 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of the activity; isParentReachable asks it, with the fixed key
     * "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Ids for activity-managed dialogs: showDialog builds each one once through onCreateDialog,
     * onPrepareDialog refills it before every showing, and removeDialog discards it so the next
     * showDialog builds it again.
     */
    private static final int dialogIdTrackInfo = 2;
    private static final int dialogIdProgress = 3;

    private static boolean enabled = true;

    /**
     * Each type doubles as the request code passed to requestPermissions and matched in
     * onRequestPermissionsResult, and is held in pendingRequestCode while the write-settings
     * screen is open, so the three values must stay distinct.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_TYPE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_TYPE = 2;
    private static final int ALARM_PERMISSION_REQUEST_TYPE = 3;
    /**
     * The tone request waiting on a permission answer or on the settings screen, with -1 meaning
     * none; both permission entry points set these, and they are cleared once the request is
     * answered, declined or cancelled so a late answer cannot apply to an old track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set by playbackConnection; every use below checks it for null first, since clicks and
     * broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * serviceBinding marks that bindService has been called. onStart binds only when both are
     * false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The playlist this screen shows. After binding it may be replaced by the service's own
     * running playlist object when the two are the same, so later changes to it then act on the
     * very object the service holds.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast for every short message.
     */
    private Toast toast = null;

    /**
     * Views looked up lazily by the helper setters and cached here; onStop and playTrackAt set
     * some back to null so the next use searches the layout again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved with the instance state and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Starts at -1; onCreate fills it from AppInfo.getAccentColor, and the share actions pass it
     * to AppInfo.getAppName when they build the fallback text.
     */
    int appLabelId = -1;

    /**
     * Color.WHITE masked with 0xdfffffff keeps the colour channels and lowers alpha to 0xdf (223
     * of 255); both colours start equal until applyControlColors derives them from the toolbar
     * theme.
     */
    private int activeColor = Color.WHITE & 0xdfffffff;
    private int inactiveColor = Color.WHITE & 0xdfffffff;

    // Menu options
    private boolean showRingtoneOption = true;
    /**
     * Each flag gates both the adding of a context-menu entry in onCreateItemContextMenu and its
     * handling in onContextItemSelected; showShareAction decides whether the share item stays in
     * the options menu.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // Menu actions
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found. needRefreshAction, kept across
     * recreation, decides whether the refresh item stays in the menu at all.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    // Cache stuff
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection; when no cache service is bound, most cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private CacheSession pendingCacheBinding;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resources call for expansion by the playlist manager; it decides whether
     * onStop saves and onRestart reloads, and it is kept across recreation.
     */
    private boolean playlistExpandable;

    // Track info
    private int toolbarColor;
    /**
     * Track-info texts written by setTrackInfo, saved and restored with the instance state, and
     * read by onPrepareDialog, which hides each section whose text is null or empty.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoShoutcast;
    /**
     * The item whose info is being fetched; it is saved with the instance state, and onCreate
     * counts a restored one as track info in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * The text last given to the title view, kept separately so it survives titleView being
     * dropped and can be saved; refreshPlaybackUi and the receiver compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * Visibility applied on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * True while the track-info dialog is open; the dialog's OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * URL compared by hasNewStatusUrl; volatile so a write on one thread is seen by reads on
     * another. Saved with the instance state under the key LastBad7Html.
     */
    volatile String lastStatusHtml;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo and onPrepareDialog use it to run dialog work after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none, while
     * autoPlayPending asks for track 0 instead; both are consumed by onServiceConnected or
     * updatePlaylistView, whichever first finds both a playlist and a service, and are then reset.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    /**
     * Set when the platform asks for a retained instance during recreation, cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers any that is
     * null, and onStop unregisters and clears it, so registrations do not pile up.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Assigned in onCreate and used without null checks in several methods, which therefore rely
     * on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Receives the AudioService once a bindService call from onStart or playTrackAt succeeds.
        // It fills audioService, redraws the controls, reconciles the local playlist with the
        // service's running one, runs any deferred auto-play and redraws the mode indicators, in
        // that order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's serviceRef; the steps below test
            // audioService for null before use.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            shouldLogUiState();

            // While paused, keep the current time flashing.
            if (audioService != null) {
                // A screen that connects to a service already paused on this playlist starts the
                // time label blinking at once, without waiting for a new state broadcast.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the running playlist matches the local copy, use the running copy instead.
            // If nothing is running (or the running playlist is empty), hand over the local one.
            if (playlist != null && audioService != null) {

                Playlist runningPlaylist = audioService.getPlaylist();
                if (runningPlaylist != null && runningPlaylist.size() != 0) {
                    if (playlist.isSameAs(runningPlaylist)) {
                        // Use the running playlist.
                        playlist = runningPlaylist;

                        // startIndex is reset to 0 at every place this activity gives or adopts a
                        // playlist: here, in playTrackAt, onClick, syncServicePlaylist and the
                        // playlist receiver.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();

                        // Force an UI update after changing the playlist.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter exists only after updatePlaylistView has run, so a
                        // connection that arrives while the playlist manager is still loading
                        // finds none.
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(runningPlaylist);
                        }
                    }
                } else {
                    // With no running playlist, or an empty one, the service gets the local
                    // playlist; with a different non-empty running playlist neither branch runs
                    // and the service keeps its own.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                isAutoStartEnabled();

                // An explicit index wins over autoPlayPending, and both are reset afterwards so
                // updatePlaylistView does not start the track a second time; unlike
                // updatePlaylistView, this path plays without checking whether the service is
                // stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    // A track selection was deferred until the service became available. Do it now.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn after connecting because getShuffleMode and getRepeatMode may fall back to
            // the service when no preferences object is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at audio_cache.dat and then loads this screen's own
     * cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio320048_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheBinding = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it, so starting from false the first tick
     * hides the current time and the second shows it; stopBlinking makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTime, so a tick can come before it
            // exists.
            if (currentTimeView == null) {
                return;
            }

            currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Copies the service position into the seek bar and time label and re-posts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop and
     * needs refreshPlaybackUi to start again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                shouldLogUiState();
                return;
            }

            int position = audioService.getPosition();

            // A position of -1 means the service has none; setProgress(-1) is clamped by
            // ProgressBar to its minimum and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Builds the text shared for a track and wraps it in the listening_to string. With a title,
     * the present details follow in parentheses in artist, album, year order, comma separated:
     * title Intro with artist Band and album Live gives "Intro (Band, Live)", and with only a year
     * the year stands alone in the parentheses. A remote item then adds a space and its URI; an
     * item without a title uses its URI alone, and a null item formats an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item == null) {
            return getString(R.string.listening_to, trackLabel);
        }

        if (item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String info = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                info += " (";
                if (hasArtist) {
                    info += artist;
                    if (hasAlbum) {
                        info += ", " + album;
                    }
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasAlbum) {
                    info += album;
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasYear) {
                    info += year;
                }
                info += ")";
            }

            if (item.isRemote()) {
                if (info.length() > 0) {
                    info += " ";
                }
                info += item.uri;
            }

            trackLabel = info;
        } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                trackLabel = item.uri;
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * The storage step of the tone flow, reached once writing system settings is allowed. It
     * records the request and checks WRITE_EXTERNAL_STORAGE: when missing, the system prompt is
     * shown, preceded by an explanation dialog when the platform says one is due, and the answer
     * lands in onRequestPermissionsResult; when already granted, the tone is set at once and the
     * pending values are cleared.
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both dialog buttons; only the positive
                                // button goes on to the system prompt, the negative one drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio320048.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Each request type maps to its RingtoneManager tone type; an unknown type does
            // nothing.
            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST_TYPE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_TYPE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_TYPE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; callers pass 86400000 (24 hours) or 0. The answer returns as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist from
     * resources instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.action.LOAD", null, this,
                Audio320048_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320048_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the fields read by onPrepareDialog. The metadata is compared by reference with
     * TrackMetadata.empty(), the value onPrepareDialog passes when it skips a fetch; with real
     * metadata a non-empty stream title is appended after two line separators, and the status text
     * lists online state, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are emptied every time, so those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata itemInfo) {
        String shoutcastInfo;
        if (itemInfo != null && itemInfo != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = itemInfo.getStreamTitle().length() > 0
                    ? item.title + separator + separator + itemInfo.getStreamTitle()
                    : item.title;
            // A non-zero online value selects the online string, zero the offline one.
            shoutcastInfo = getString(itemInfo.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners,
                    itemInfo.currentListeners, itemInfo.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners,
                    itemInfo.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners,
                    itemInfo.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, itemInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task bookkeeping at once, then posts the dialog switch to the main-thread
     * handler: the progress dialog is removed rather than dismissed, so it is rebuilt next time,
     * the info texts are filled, the scroll offset is reset and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata itemInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(dialogIdProgress);
                    setTrackInfo(item, itemInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(dialogIdTrackInfo);
                    hasNewStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive colour; SHUFFLE keeps whatever
     * icon is set and tints it active; any other value falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when shuffle is turned on, then to
     * the service's running playlist, which is reshuffled only if its order now differs from the
     * local one: when both are the same object the first shuffle already reordered it, and a
     * second would reorder it again. Then the indicator is redrawn, the mode is stored and an
     * optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist runningPlaylist;
        if (audioService != null) {
            runningPlaylist = audioService.getPlaylist();
        } else {
            runningPlaylist = null;
        }
        if (runningPlaylist != null) {
            runningPlaylist.shuffleMode = shuffleMode;
            // A null local playlist counts as a mismatch, so the running playlist is shuffled on
            // its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !runningPlaylist.hasSameOrder(playlist) : true)) {
                runningPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode parses it back with valueOf, which throws
                // for a name that no longer exists, so renaming the constants breaks saved values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour and ALL_TRACKS the plain icon in the active colour; unknown values fall back
     * to the inactive look. The setColorFilter call after the switch decides the tint that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same sequence as setShuffleMode: service, local playlist, indicator, the REPEAT_MODE
     * preference and an optional toast; the service here gets the mode through its own
     * setRepeatMode rather than through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both buttons report to clickListener, which tells them apart by its which argument; leaving
     * with back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when the service is playing and holds this screen's playlist; otherwise
     * play shows, so when both buttons exist exactly one is visible. The buttons are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    /**
     * Resolves a cache file name through the cache service and checks that the file exists; false
     * with no cache service or an empty name.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from lastStatusHtml; onPrepareDialog fetches
     * live-stream metadata only in that case and otherwise shows the dialog with empty metadata.
     */
    private boolean hasNewStatusUrl(String url) {
        return url != null && !url.equals(lastStatusHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of the tone flow when the app may not yet write system settings. After
     * confirmation it opens the system screen that manages this app's write-settings access with
     * request code 50; onActivityResult continues from there with the pending values stored here,
     * and declining or cancelling the dialog drops them.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Static helpers that take the activity as an argument; showTrackInfo forwards, and the other
     * three each clear one field and return the value they stored.
     */
    static void showTrackInfo(Audio320048 audio, AudioItem item, TrackMetadata itemInfo) {
        audio.showTrackInfo(item, itemInfo);
    }

    static int resetTrackInfoScrollY(Audio320048 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio320048 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearInfoTask(Audio320048 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * Hands newPlaylist to the service while carrying over where the service currently is. The
     * index step runs only when the running playlist does not match the playlist field, which the
     * receiver has already set to newPlaylist before calling, and then only if the running
     * playlist is the same as newPlaylist; any other running playlist makes the method return
     * without handing over. The playback state is copied whenever a running playlist exists, and
     * with none the new playlist is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null) {
                Playlist.checkState();
                if (!runningPlaylist.matches(playlist)) {
                    if (!runningPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 4 and the new list has an extra track
                    // before it, so newPlaylist.getItem(4) is a different item; the search then
                    // finds the service's item with indexOf, or failing that by its URI, at index
                    // 5, which becomes current. With no current service item the index stays -1,
                    // isValidIndex rejects it, and the new playlist keeps its own index.
                    int index = runningPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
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
     * Reuses one Toast, so a quick series of messages replaces the shown text instead of queuing
     * several toasts.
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

    private static boolean shouldLogUiState() {
        return false;
    }

    /**
     * A colour of -1 makes the active colour come from the text colour of the toolbar theme, when
     * that theme attribute resolves. The inactive colour is derived from the active one through
     * the same theme, or equals it when no theme resolves. Play, pause, previous, next, title and
     * times take the active colour; shuffle and repeat start inactive until their indicators are
     * redrawn. Opaque white is also -1 as an int, so passing it takes the theme path.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the index
     * yields an item, that the item is not a live stream and, for ringtones only, that the device
     * has telephony; the first failing check shows a long toast and stops. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the tone type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total-time label up on first use; missing from the layout, the text is dropped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    /**
     * Marks the index current on the local playlist first, so the list reflects the choice even
     * without a service. Playback starts only when the adapter has an item there and the service
     * exists: the playlist is handed over with auto-play off and a play action with TRACK_INDEX is
     * sent through startService, so the service keeps running beyond the binding. If not yet
     * bound, the same intent is used to bind; otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping titleView makes refreshPlaybackUi replace the title with the service's
            // now-playing text, since it does so whenever titleView is null.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time label that the blink timer also
     * toggles.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static boolean isAutoStartEnabled() {
        return false;
    }

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager tone types to display names; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can be saved and
     * reapplied later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Registers a seed playlist with the manager carrying key, modes and this class's name as id,
     * then sends EXPAND with the ids of the four track resource arrays, the file name and
     * SAVE_AFTER_EXPANDING; the refresh progress runs until the receiver sees PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio320048_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio320048/playlist_771580_688754_320048";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // setCurrentPlaylist runs before startService, so the seed is in place before the EXPAND
        // intent is sent; the receiver reads the finished list back through getCurrentPlaylist.
        Audio320048_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320048_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320048_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320048_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320048_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320048_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and swaps the playlist in on later calls, scrolls to the
     * saved list position, then applies any deferred auto-play. With no RecyclerView nothing
     * happens.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320048));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A deferred track plays only if the service is stopped, or paused on a different
            // playlist, as && binds tighter than ||. Example: with the service paused on this same
            // playlist nothing starts and its paused position is kept, yet the index is still
            // cleared. Without a playlist or a service the request waits for onServiceConnected.
            if (autoPlayTrackIndex >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a deferred index, autoPlayPending asks for track 0 under the same
                // conditions; with neither, the method returns here.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A SharedPreferences file with a fixed name rather than getPreferences, so shuffle and repeat
     * settings are shared with any other code that opens that name, while the list position stays
     * private to this activity.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; the playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, and with a playlist its
     * playback state name and current index; updatePlaylistView scrolls back to listIndex. Called
     * from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Gate for most playback-driven UI: true only with a service whose playlist isSameAs the local
     * one, whatever the playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) write-settings access is checked at run time; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none. The
     * result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator; before the menu
     * exists the request is remembered in progressWhenReady.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Show the progress once the menu item exists.
            progressWhenReady = true;
        }
    }

    /**
     * Finds the seek bar on first use and zeroes it along with the current-time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clears progressWhenReady as well, so a request made before the menu existed is dropped too.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and redraws all controls from the service. When the service holds this
     * playlist it enables seeking, sets max, position and both times, replaces the title with
     * now-playing text when the title view is unknown or the status is null or no_track, starts
     * the progress loop if playing and installs the seek listener. Otherwise the controls go to a
     * disabled idle state with the no_track title and the list is redrawn. Without a seek bar
     * nothing changes.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known, shown as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, so the progress loop's own setProgress calls never
                        // seek the service; a drag while another playlist plays only moves the
                        // label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle path: used when there is no service or it holds a different playlist.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the local playlist with the manager and asks it to write the playlist file;
     * completion returns as PLAYLIST_SAVED, which the receiver does not act on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.action.SAVE", null, this,
                Audio320048_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320048_playlist.json");
        Audio320048_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the label visible whichever phase the blink was in; with no time view the timer is
     * not stopped.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes are ignored; any other index starts that row through playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share. The track-info entry is added only for a non-null item, and the ringtone entry only
     * on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320048_activity_title);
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

    /**
     * Delegates to the shared parentChecker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, the flow continues with the
     * storage-permission step; if not, the pending request is dropped. The base class receives
     * every result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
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
     * Play hands the playlist to the service and starts its current track, or track 0 without a
     * playlist; pause and stop send the matching actions, and all three do nothing without a
     * service. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move the local current index and redraw the list, or report a missing playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is a track index and the group id selects the action, as set by
     * onCreateItemContextMenu; -1 goes to the base class. Group 6 stores the item and shows the
     * progress dialog, whose onPrepareDialog starts the info fetch; groups 1 to 3 set tones
     * through one or two permission steps, 4 shares, and 11 to 19 control playback and the
     * download cache. A plain break in the inner switch logs analytics and returns true; break
     * menuSwitch skips analytics but still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                menuSwitch:
                switch (groupId) {
                    case 1:
                        // When writing system settings is already allowed the flow goes straight
                        // to the storage permission; otherwise it starts with the settings screen,
                        // which leads back to the storage step through onActivityResult.
                        if (showRingtoneOption) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_TYPE, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_TYPE, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (showNotificationOption) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST_TYPE, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_TYPE, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (showAlarmOption) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(ALARM_PERMISSION_REQUEST_TYPE, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_TYPE, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (showShareOption) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String label = buildTrackLabel(selected);
                                    // Uses the same label as the options-menu share when the item
                                    // yields one, else the app name inside listening_to.
                                    String shareText = label.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId))
                                            : label;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Group 11 downloads the track and then plays it: the play request is
                            // a PendingIntent for AudioService carrying the track index, player
                            // type, playlist id, the manager's action prefix, the title and a
                            // second PendingIntent that reloads the playlist file, handed to the
                            // cache service together with the download.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator, because PendingIntent.getService hands back
                                        // an existing PendingIntent when request code and intent
                                        // match, and extras take no part in that match; shared
                                        // codes would reuse stale extras.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio320048_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio320048_PlaylistManager.createLoadIntent(this,
                                                "Audio320048_playlist.json");
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // With a bound cache service the download is requested
                                            // directly; otherwise AudioCacheService is started
                                            // with a DOWNLOAD intent carrying the URI, AUTOPLAY
                                            // true and the play PendingIntent.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri, false, true,
                                                        playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Group 12 downloads only, with AUTOPLAY false in the intent fallback;
                            // like group 11 it skips items that are not downloadable or are live
                            // streams.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Group 13 cancels a download and needs a bound cache service, having
                            // no intent fallback.
                            case 13:
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Groups 14 and 15 both play the track and then log analytics.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Groups 16 and 17 pause or stop only when the track is the current
                            // item of the playlist the service holds; auto-play is switched off
                            // before the action is sent.
                            case 16:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            // Group 18 resets progress: the service's current track is also sought
                            // to 0, while any other track only has its cached progress set to 0,
                            // which needs the cache service. The list is redrawn when something
                            // changed.
                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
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
                                break menuSwitch;
                            // Group 19 deletes the cached copy, directly through a bound cache
                            // service or through a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                                selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Group 6: the fetch itself starts in onPrepareDialog once the progress dialog is
                // shown for this stored item.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.source.isLive();
                    pendingItem = selected;
                    showDialog(dialogIdProgress);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Controls are inflated and wired, the RecyclerView gets its layout manager and saved state is
     * restored before the playlist is obtained, because updatePlaylistView needs the RecyclerView
     * and the playlist load depends on the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio320048_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id it has in its own layout.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAccentColor(this);
        }
        boolean trackInfoPending;
        // A restored pendingItem means an info fetch was under way, which counts as track info in
        // progress for the playlist load below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastStatusHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start; after recreation the bundle is
        // non-null and the request is not repeated.
        if (intent != null && bundle == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file with a maximum age of 86400000 ms (24 hours), or 0 while track info is showing or
        // pending; a non-expandable one is built at once from the four resource arrays. If the
        // manager is busy, the result arrives later through PlaylistManagerReceiver and only the
        // refresh flags and progress are set here.
        if (!Audio320048_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320048_track_types,
                    R.array.Audio320048_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio320048/playlist_771580_688754_320048";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio320048_track_files,
                        R.array.Audio320048_track_titles,
                        R.array.Audio320048_track_descriptions,
                        R.array.Audio320048_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                // Recomputed only on a fresh start; after recreation both flags were already
                // restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320048_track_types, R.array.Audio320048_track_files);
            }
            if (Audio320048_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies a swatch text colour.
        applyControlColors(-1);
    }

    /**
     * Builds each managed dialog once per id. The info dialog's OK button and cancel only clear
     * showingTrackInfo; cancelling the progress dialog stops a running task, forgets the item and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case dialogIdTrackInfo:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case dialogIdProgress: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(dialogIdProgress);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only when needRefreshAction is set, and a progress request made before this point
     * starts now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding; the repeat items need a playlist; the
     * shuffle items report unhandled, so the base class also receives them. Any unhandled item
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text comes from the service's now-playing text when it has a track, with a
                // remote item's URI appended; otherwise from the local current item through
                // buildTrackLabel; with nothing, the app name inside listening_to.
                String label = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }
                        label = label + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareText = label.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId))
                        : label;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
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
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * List position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For the info dialog it fills the title, or a no-title text, and
     * shows each of artist, album, year, stream status and description with heading and divider
     * only when its text is non-empty. For the progress dialog it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == dialogIdTrackInfo) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        // The scroll is applied in a posted runnable so it runs after layout, when
                        // the content has height; it is restored only when the description section
                        // is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == dialogIdProgress) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live items fetch metadata only for a status URL not seen before; otherwise the
                // dialog opens at once with empty metadata.
                if (item.source.isLive()) {
                    if (hasNewStatusUrl(item.uri)) {
                        this.pendingItem = item;
                        Audio320048MetadataDownloadCallback callback = new Audio320048MetadataDownloadCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                Audio320048TrackInfoLoadedCallback callback = new Audio320048TrackInfoLoadedCallback(this, item);
                // Assets are opened with the playlist folder as prefix: folder tracks and uri
                // a.mp3 give tracks/a.mp3, and a null or empty folder gives a.mp3. If opening
                // fails, the info dialog is shown through a posted runnable without a fetch.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio320048ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is examined by FileInfoTask from its URI.
                FileInfoTask task = new FileInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item a posted runnable reports that no track info could be fetched.
            if (handler != null) {
                handler.post(new Audio320048UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Only one permission is requested, so grantResults[0] is the answer; an empty array, which
     * the platform sends for an interrupted request, counts as denial. The pending values are
     * cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen refreshes an expandable playlist by manager status: EXPANDED
     * expands again, SAVED reloads with a 24-hour maximum age, and other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio320048_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

    /**
     * Marks that the instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those onCreate reads. The scroll offset is written only
     * while the info dialog is showing, read from its live view; otherwise onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastStatusHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds with the START action unless already bound or binding,
     * registers the three receivers with LocalBroadcastManager, which delivers only broadcasts
     * sent inside this process, and redraws the controls, which stay idle until onServiceConnected
     * redraws them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all receivers, stops blinking, drops the cached views so
     * they are looked up again, and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio320048_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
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
        stopBlinking();
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch colour of -1 leaves the controls' background as it is; the text colour goes to
     * applyControlColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Handles the manager's answers: LOADED adopts the loaded playlist, NOT_LOADED starts an
     * expansion, EXPANDED adopts the expanded playlist and ends the refresh progress, and ERROR
     * inspects the reported status; PLAYLIST_SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean handOver = true;
            if (loaded) {
                // handOver is decided against the playlist still in the field, before it is
                // replaced: it stays true only with a service that holds no playlist or one
                // isSameAs this screen's, so a service busy with another playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    handOver = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio320048_PlaylistManager.getCurrentPlaylist();
                // Modes stored in preferences override whatever the loaded file carried.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // Asks the manager to save the playlist again, now with the modes just
                    // applied.
                    savePlaylist();
                    if (handOver) {
                        // handOver can only be true when audioService was non-null at the check
                        // above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshOnPlay();
                    refreshPlaybackUi();
                    shouldLogUiState();
                    // A paused service on this playlist restarts the blink after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoStartEnabled();
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as LOADED without the save, since expandPlaylist already asked for
            // SAVE_AFTER_EXPANDING.
            if ("com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    handOver = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio320048_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoStartEnabled();
                }
                stopRefreshProgress();
                return;
            }
            // The status extra is parsed with valueOf, which throws for an unknown name; only
            // ERROR_EXPANDING has an effect, ending the refresh progress.
            if (!"com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.Audio320048.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            isAutoStartEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist, so playback started
     * elsewhere does not change these controls. It handles state changes, position updates,
     * now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown STATE extra, so the sender must include
                // a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button and zeroes the
                    // progress before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing: {
                        shouldRefreshOnPlay();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                shouldLogUiState();
                return;
            }
            // Empty or missing text becomes no_track; while the service is stopped and the title
            // shows some other text, the new text becomes an empty string instead.
            if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String nowPlaying = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // An ERROR broadcast puts its message in the title; TRACK_CHANGED needs no action
            // here.
            if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of each playlist track with storage and playback state on a
     * background thread and returns whether anything changed, so onPostExecute redraws the list.
     * activity must be assigned before execute, since doInBackground reads it. The loop checks
     * isCancelled before each track, so the cancel in onStop stops it between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320048 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheAllowed();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            // For each track the cache knows: a cached flag is cleared when
                            // caching is not allowed or the file is gone, and a DOWNLOADED record
                            // without the flag gets it if the file exists, or goes back to NONE if
                            // not.
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED tracks start downloading when downloads are allowed and
                                // the track is downloadable and not live; PLAYING or STREAMING
                                // marks on tracks other than the service's current item of this
                                // playlist become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track of this playlist becomes STREAMING or
                            // PLAYING while playing and PAUSED while paused; in any other state
                            // its record is left alone.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file-presence checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the task was not cancelled and something changed.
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
