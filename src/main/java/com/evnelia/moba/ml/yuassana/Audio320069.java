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
 * The activity registers itself as the click listener for every control button and as the
 * item-click and context-menu listener of the PlaylistAdapter rows, so onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected all run on this one instance and share its
 * playlist and service fields.
 */
public class Audio320069 
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    // Constants
    private static boolean defaultReady = true;

    // Request codes
    protected static final int REQUEST_WRITE_SETTINGS = 50;

    // Permissions request codes
    protected static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * The three storage request codes double as switch keys in checkPermissionAndSet and
     * onRequestPermissionsResult. Each maps to one RingtoneManager type: 1 is the ringtone, 2 the
     * notification sound and 3 the alarm sound. The same code is also kept in
     * permissionRequestCode while a settings or permission round trip is in flight.
     */
    protected static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    protected static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    // Dialog IDs
    private static final int SHOW_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog. GET_TRACK_INFO is the indeterminate progress dialog, and
     * its onPrepareDialog starts the metadata load. SHOW_TRACK_INFO is the result dialog, which
     * onPrepareDialog fills from the track fields.
     */
    private static final int GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * Each group id selects an action in onContextItemSelected, while the menu item id carries the
     * playlist position. onCreateItemContextMenu adds only the ringtone, notification, alarm,
     * share and track-info groups; the other groups are still handled if a menu item arrives with
     * their id.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_GROUP = 11;
    private static final int PERM_DOWNLOAD_GROUP = 12;
    private static final int CANCEL_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int GOTO_TRACK_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int ZERO_PLAYBACK_COUNT_GROUP = 18;
    private static final int DELETE_FROM_CACHE_GROUP = 19;

    // Fields
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * Last text handed to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection. It is null until the connection arrives and again
     * after onDestroy, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a reconciliation pass never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose metadata is being fetched. It goes into the saved-state bundle so that a
     * recreated activity knows a track-info load was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a stream URI and restored from the saved bundle. Marked
     * volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastHtml;

    protected RecyclerView recyclerView;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoader;

    /**
     * True while the SHOW_TRACK_INFO dialog is meant to be on screen. showTrackInfo sets it, the
     * dialog's OK and cancel listeners clear it, and it is saved so onPrepareDialog repopulates
     * the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in the track-info dialog. onSaveInstanceState captures it
     * from the view, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo only in that case. It is also
     * passed to AppInfo.getAppName when building fallback share text.
     */
    int accentColor = -1;
    /**
     * Starting value, replaced by applyColorTheme, which runs from onCreate and again from
     * onToolbarSwatchReady. Buttons and the time texts are tinted with activeColor, and the
     * shuffle and repeat indicators with inactiveColor while off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // The current state of the refresh menu item or action
    private boolean refreshPending;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. refreshPending
     * records a progress request made before that item existed, so the menu can apply it when it
     * is built. Both are saved across recreation.
     */
    private boolean needRefresh;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called. onStop unbinds when either is set, so a bind still in flight is
     * released too.
     */
    private boolean serviceBound = false;    // has it been bound?
    private boolean bindRequested = false;   // was binding requested?

    /**
     * Whether the playlist comes from Audio320069_PlaylistManager rather than straight from
     * resources. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Which visibility the next onBlinkTimer tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Held only while the menu keeps the refresh action. It is null before the menu is built and
     * when needRefresh is false, and updateRefreshIcon and stopRefreshAnimation branch on that.
     */
    private MenuItem refreshItem;

    /**
     * -1 means no request in flight. The request type and playlist position are stored here before
     * a dialog, the settings screen or the system permission prompt, because those paths return
     * only a request code and not the track position.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestExtra = -1;

    private boolean showShareAction = true;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * either when the service connects or when refreshAdapter runs with a service present, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no specific track is pending, the first track is played once the service is
     * available. onCreate sets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Binding to AudioService lands here. This is where the activity and the service agree on one
     * playlist, and where an auto-play request from the launching intent is finally carried out,
     * because playTrack needs a connected service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. The checks that follow re-test
            // audioService because get may yield null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Sync the seek bar, time texts, title and play/pause buttons with the service now
            // that its state can be read.
            refreshPlaybackUi();  // update play/pause buttons

            // A track left paused in this playlist resumes the blinking time display, the same as
            // a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Set playlist in audio service
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist that isSameAs the local one,
                // the activity adopts the service's instance so both share its current index and
                // state. Otherwise the local playlist is given to the service.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Start index 0 with auto-play off, so handing the playlist over does not
                        // start playback by itself. Only playTrack below starts it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A specific track from the launch intent wins over the generic pending flag,
                // which plays track 0. Both flags are cleared so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending == true) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // The indicators reflect the saved preference values, not the playlist fields, which
            // onCreate or the receiver may have set earlier.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. bindRequested keeps its value, and onStop unbinds
            // when either flag is set.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Cache service reference from its binder; onContextItemSelected calls it directly
            // when set and otherwise starts AudioCacheService with an intent.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The database file is selected before the cache contents are loaded from the
            // activity-specific file, as loadCache relies on that order.
            cacheService.switchFile("audio_cache.dat");

            // Start loading the database after the database file is set
            cacheService.loadCache("Audio320069_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the loader along with the binding so nothing keeps pointing into the gone
            // service.
            pendingLoader = null;
        }
    };
    private boolean cacheBound;  // has it been bound?

    /**
     * Each BlinkTimer tick calls onBlinkTimer, which toggles the current-time view. It is started
     * when playback pauses and halted by stopBlinking.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            onBlinkTimer();
        }
    });

    /**
     * Polls the service while it reports playing. Each run copies the position into the seek bar
     * and time text, then reposts itself after 1000 ms through the seek bar. The loop ends on its
     * own once isPlaying is false or onStop has nulled seekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 from getPosition means there is no position; the text then reads 0:00
                    // rather than a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String text = TimeFormatter.format(position);

                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static helpers take the activity as a parameter, so code holding only an Audio320069
     * reference can reach its state. Each returns the value it just stored (0 or null), letting a
     * caller use it in an expression.
     */
    static void showTrackInfo(Audio320069 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio320069 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Audio320069 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearInfoTask(Audio320069 activity) {
        activity.infoTask = null;
        return null;
    }

    /**
     * Builds the share line from a playlist item. The result is the title plus a parenthesised,
     * comma-joined list of the non-empty artist, album and year, then a space and the URI for
     * remote items. An item with no title falls back to its bare URI. Example: title Song, artist
     * A, no album, year 1999 gives Song (A, 1999). A null item gives an empty inner text. The
     * result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean showArtist = trackArtist != null && trackArtist.length() > 0;
                boolean showAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean showYear = trackYear != null && trackYear.length() > 0;

                // The parentheses appear only when at least one extra field is non-empty, so a
                // title alone stays bare.
                if (showArtist || showAlbum || showYear) {
                    trackTitle += " (";

                    if (showArtist) {
                        trackTitle += trackArtist;

                        if (showAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (showYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (showAlbum) {
                        trackTitle += trackAlbum;

                        if (showYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (showYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                shareText = trackTitle;

                // For a remote item the URI is appended so the recipient can open the stream.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }
            } else {
                // With no title the URI stands alone, and an empty URI leaves the inner text
                // empty.
                String trackUri = item.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the request type and position first, so the asynchronous result paths can resume. If
     * storage write is granted the sound is set at once. If the platform says a rationale is due,
     * a confirm dialog runs first. Otherwise the system prompt is requested with requestType as
     * its code. The pending fields are reset here on every outcome except the system request,
     * whose result handler resets them.
     */
    private void checkPermissionAndSet(int requestType, int position) {
        boolean haveWritePermission;

        // Get the permission to write to external storage
        permissionRequestCode = requestType;
        permissionRequestExtra = position;

        haveWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!haveWritePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button asks for the permission using the stored code, so
                        // onRequestPermissionsResult can read back the position. Negative or any
                        // other button abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio320069.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale dialog abandons the request just like the
                        // negative button.
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dialogCallback, cancelCallback);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission is granted
            switch (requestType) {
                // Request types map to RingtoneManager types. An unknown type sets nothing, but
                // the pending fields are still cleared below.
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestExtra = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The max-age extra is
     * passed through unchanged; callers give either 86400000 ms (one day) or 0. The result comes
     * back as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylistIfStale(long elapsedTime) {
        // Load playlist in background
        Intent pmIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.action.LOAD", null, this, Audio320069_PlaylistManager.class);
        pmIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320069_playlist.json");
        pmIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", elapsedTime);

        startService(pmIntent);
    }

    /**
     * Reached from the metadata callbacks. It clears the task references immediately and posts the
     * UI work to handler, so the dialog is built on the main thread whatever thread the callback
     * used. The posted work dismisses the progress dialog, rebuilds every track field, and shows
     * SHOW_TRACK_INFO, whose onPrepareDialog reads those fields.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;

        // handler is a final field created with the activity, so this check only matters if that
        // field is left unset.
        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata finalMetadata = metadata;

            handler.post(new Runnable() {
                public void run() {
                    // removeDialog discards the managed progress dialog rather than merely hiding
                    // it.
                    removeDialog(GET_TRACK_INFO);

                    trackTitle = finalItem.title;
                    // Artist, album and year are reset to empty here and not filled below, so
                    // onPrepareDialog hides those rows for every track.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = "";

                    String newline = System.getProperty("line.separator");

                    // Compared by reference: only null or the exact TrackMetadata.empty() instance
                    // counts as no metadata, and the dialog then shows the plain title with no
                    // stream section.
                    if (finalMetadata == null || finalMetadata == TrackMetadata.empty()) {
                        trackTitle = finalItem.title;
                        trackShoutcast = "";
                    } else {
                        // The stream title follows a blank line. Example: title Station with
                        // stream title Live Show becomes Station, two line separators, then Live
                        // Show.
                        if (finalMetadata.getStreamTitle().length() > 0) {
                            trackTitle += newline + newline + finalMetadata.getStreamTitle();
                        }

                        // online is an int flag, and any non-zero value selects the online status
                        // string.
                        String metaTitle = getString(finalMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, each filled through its format string. The last line has no
                        // trailing separator.
                        trackShoutcast = metaTitle + newline;

                        trackShoutcast += getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + newline;
                        trackShoutcast += getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + newline;
                        trackShoutcast += getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + newline;
                        trackShoutcast += getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    }

                    trackDescription = finalItem.description;

                    // A new dialog always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);

                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * True when html is non-null and differs from lastHtml. A null value is never new, and while
     * lastHtml is null every non-null value is new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. Any other mode, including
     * null, resets the shuffle icon and tints it with inactiveColor, so the icon itself never
     * changes between modes; only its tint does.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * the mode is SHUFFLE. The service copy is reshuffled only when its order differs from the
     * local one after the local shuffle, so a service playlist already in the local order is left
     * as it is. The mode is then shown, persisted under PLAYLIST_MODE and optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist there is nothing to compare against, so the service copy
                // is treated as differing and is shuffled.
                boolean differentTrackOrder = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;

                if (differentTrackOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle state
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the indicator button passes a message.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * activeColor. In the ALL_TRACKS branch the second setColorFilter replaces the first, so
     * activeColor is what shows. OFF and any other value show the plain icon tinted inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (repeatMode == Playlist.RepeatMode.OFF) {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, persists it
     * under REPEAT_MODE for getSavedRepeatMode, and shows the message if there is one. The service
     * is updated even when there is no local playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // Update audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save repeat state
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this activity's playlist, so playback of another playlist still shows
     * play here. The views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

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

        // Pause button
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
     * Hands a freshly loaded playlist to the service while keeping its current track. If the
     * service playlist no longer matches the activity's but isSameAs the new one, the service's
     * index is reused when the new list holds the same item there; otherwise the item is searched
     * by identity, then by URI. Example: the service is at index 3 playing X, and the new list has
     * X at 5, so index 5 becomes current. A service playlist that neither matches nor isSameAs the
     * new one makes the method return without handing anything over.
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

                    // Carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // -1 means the service has no current index. A differing item at that index
                    // means the new list was reordered, so a search follows.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // Without a current item there is nothing to follow, and the invalid
                            // index below leaves the new list's own current index untouched.
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so the list can show the right play or pause
                // markers, once a service playlist exists and the early return was not taken.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist at all, which then simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and with what the
     * player is doing, on a worker thread that reads activity fields directly. The activity field
     * must be set before execute, since doInBackground dereferences it. The result says whether
     * any entry changed, and onPostExecute then refreshes the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320069 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // When caching is not allowed the file check below is skipped and itemCached is
                // false, so pinned entries lose their flag and downloaded entries drop to NONE.
                boolean deleteOutdatedFiles = NetworkUtils.isCacheAllowed();
                boolean downloadQueueEnabled = NetworkUtils.isDownloadAllowed();

                // Check file status and URI vs. currently playing or paused item
                if (activity.audioService != null) {
                    // The current item is compared only when the service plays this same playlist.
                    // Otherwise AudioItem.empty() stands in, and that is taken to match no real
                    // item.
                    boolean fromSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = fromSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count =  activity.playlist.size();

                    // The loop re-checks cancellation on every item, so cancelling from onStop
                    // stops it between items.
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            boolean itemReady = activity.cacheService.isItemReady(itemUri);

                            if (itemReady) {
                                CacheItem entry = activity.cacheService.getItem(itemUri);

                                // A pinned entry whose file is gone, or could not be checked,
                                // loses its pinned flag.
                                if (entry.cached) {
                                    boolean itemCached;

                                    // Check if cached file exists
                                    if (deleteOutdatedFiles && activity.cacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getItemPath(entry.fileName));

                                        itemCached = f.exists();
                                    } else {
                                        itemCached = false;
                                    }

                                    // If not, remove pinned flag
                                    if (itemCached == false) {
                                        activity.cacheService.setItemFlag(itemUri, false);

                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemCached;

                                    // Check if cached file exists
                                    if (deleteOutdatedFiles && activity.cacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getItemPath(entry.fileName));

                                        itemCached = f.exists();
                                    } else {
                                        itemCached = false;
                                    }

                                    if (itemCached) {
                                        activity.cacheService.setItemFlag(itemUri, true);  // set pinned flag
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState itemState = entry.state;

                                // Queued downloads resume only when downloading is allowed and the
                                // item is a downloadable non-live source.
                                if (downloadQueueEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    // Tell cache to resume queued download item
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(itemUri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (fromSamePlaylist == false || currentTrack == false) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets its live state: STREAMING or PLAYING while
                            // playing, PAUSED when paused. In any other service state continue
                            // leaves the entry untouched and changed unset.
                            if (fromSamePlaylist && currentTrack) {
                                CacheItem.CacheState playState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemState(itemUri, playState);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service the player-state steps are skipped, and only the file checks
                    // for pinned and downloaded entries run.
                    int count =  activity.playlist.size();

                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemReady = activity.cacheService.isItemReady(itemUri);

                            if (itemReady) {
                                CacheItem entry = activity.cacheService.getItem(itemUri);

                                if (entry.cached) {
                                    boolean itemCached;

                                    // Check if cached file exists
                                    if (deleteOutdatedFiles && activity.cacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getItemPath(entry.fileName));

                                        itemCached = f.exists();
                                    } else {
                                        itemCached = false;
                                    }

                                    // If not, remove pinned flag
                                    if (itemCached == false) {
                                        activity.cacheService.setItemFlag(itemUri, false);

                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemCached;

                                    // Check if cached file exists
                                    if (deleteOutdatedFiles && activity.cacheService != null && entry.fileName != null && entry.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getItemPath(entry.fileName));

                                        itemCached = f.exists();
                                    } else {
                                        itemCached = false;
                                    }

                                    if (itemCached) {
                                        activity.cacheService.setItemFlag(itemUri, true);  // set pinned flag
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // AsyncTask here is raw, so the flag travels as a boxed Boolean and is unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // The list is redrawn only for a finished, uncancelled pass that changed something and
            // while the list view exists.
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, position valid with a
     * non-null item, source not live, and for the ringtone type a phone radio present. Each
     * failure shows a long toast naming the problem. On success SetRingtoneService is started with
     * the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int pos, int type) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        // getRingtoneTypeName throws IllegalArgumentException for any type other
                        // than the three RingtoneManager types; the callers here pass only those
                        // three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasGsmPhone() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Before Android M no runtime grant is needed, so this returns true and
     * requestWriteSettingsFor is reached only on M and later.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when the telephony service is unavailable or reports any phone type other than
     * PHONE_TYPE_NONE. A device without a radio therefore gets false, which hides the ringtone
     * menu entry and refuses ringtone requests.
     */
    private boolean hasGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request type and position, then asks for confirmation. The positive button opens
     * the system write-settings screen for this package, and onActivityResult later resumes
     * through checkPermissionAndSet with the stored values. Negative, cancel or any other button
     * clears them.
     */
    private void requestWriteSettingsFor(int requestType, int index) {
        // Get permission to manage system settings
        permissionRequestCode = requestType;
        permissionRequestExtra = index;

        DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestExtra = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogCallback, cancelCallback);
    }

    /**
     * One Toast is reused, so rapid toggles replace the shown text instead of queuing a toast for
     * each click.
     */
    private Toast toast = null;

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
     * -1 asks for theme defaults: activeColor becomes the text colour matching the toolbar theme,
     * and keeps its old value when no toolbar theme attribute resolves. Any other value is used as
     * activeColor directly. inactiveColor starts equal to activeColor and, when a toolbar theme
     * exists, becomes the theme's secondary colour for that active colour. The playback controls
     * and time texts get activeColor, and the shuffle and repeat indicators get inactiveColor.
     */
    private void applyColorTheme(int iconColor) {
        if (iconColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme == 0) {
                // Do nothing
            } else {
                int defaultColor = ThemeUtils.resolveTheme(this, theme);
                int defaultStatusColor = ThemeUtils.getTextColor(defaultColor);

                activeColor = defaultStatusColor;
            }
        } else {
            activeColor = iconColor;
        }
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme == 0) {
            // Do nothing
        } else {
            int defaultColor = ThemeUtils.resolveTheme(this, theme);

            inactiveColor = ThemeUtils.getSecondaryColor(defaultColor, activeColor);
        }

        // Update music controls colors
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView= (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators are tinted inactive here whatever the mode; the next
        // updateShuffleIndicator or updateRepeatIndicator call re-tints them for the saved mode.
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
     * anything else.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Looks up the view once and caches it; if the layout has no such view the text is silently
     * dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the position as current in the local playlist. Then, only when the adapter yields an
     * item and the service is connected, hands the playlist over with auto-play off and starts the
     * service with the play action and the track index. The cached title view is dropped so the
     * next setTitleText finds it again. If the service is not yet marked bound it is bound with
     * the same intent; otherwise the UI is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned in onCreate before any click or connection can reach this.
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = a != null ? (AudioItem)a.getItem(position) : null;
        boolean ready = item != null;

        if (ready && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);

            startService(intent);

            titleView = null;

            // bind if service hasn't yet been bound
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();  // update play/pause buttons
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, which RecyclerView reports for a row no longer in the adapter, is
        // ignored.
        if (position < 0) return;

        playTrack(position);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, storing the row position as each item's id. Nothing
     * is added for an invalid position. A null item still gets the sound and share entries under a
     * generic header, but no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);  // note: item may be null

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track Info menu item
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the refusal in
            // setRingtoneFromItem.
            if (ringtoneEnabled && hasGsmPhone()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist position. An id of -1 and
     * unknown groups go to the superclass. Every known group returns true even when its action was
     * skipped.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Downloads the item and plays it when the download finishes. A PLAY intent for
            // AudioService, carrying this track's index, the playlist id, the manager action
            // prefix, the title and a nested PendingIntent that reloads the saved playlist, is
            // wrapped in a PendingIntent and handed to the cache service. Live sources and
            // non-downloadable items are skipped.
            case DOWNLOAD_GROUP: {
                boolean ready = false;

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct. Two getService calls for the same component and action
                            // with equal request codes would yield the same PendingIntent, because
                            // extras do not count in that comparison.
                            int actionId = IdGenerator.next();

                            // Load and play this playlist, then play the selected track
                            Playlist actionPlaylist = playlist;
                            int playIndex = itemId;

                            String title = audioItem.title;

                            Intent playTrackIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);

                            playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playIndex);
                            playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                            if (actionPlaylist != null) {
                                playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", actionPlaylist.id);
                            }

                            playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio320069_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                            }

                            Intent playlistIntent = Audio320069_PlaylistManager.createLoadIntent(this, "Audio320069_playlist.json");

                            playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, actionId, playTrackIntent, 0);

                            if (playIntent != null) {
                                // With a cache reference the download is requested directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the URI, the auto-play flag and the playback
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    // Use pending intent to start playback after downloading completes
                                    Intent startIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(startIntent);
                                }

                                ready = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                return true;
                            }
                        }
                    }
                }

                if (ready) {
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }

                return true;
            }
            // Same checks as above, but the file is only added to the cache, with auto-play off
            // and no playback intent.
            case PERM_DOWNLOAD_GROUP: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Add to cache without auto-playing
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                }

                return true;
            }
            // Cancelling needs the cache reference; without it there is no intent fallback and
            // nothing happens.
            case CANCEL_GROUP: {
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }
            case PLAY_GROUP:
            case GOTO_TRACK_GROUP: {
                // Playing a track and going to it share one path: playTrack makes it current and
                // starts playback.
                playTrack(itemId);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();

                return true;
            }
            // Pause and stop apply only when the selected row is the current track of the playlist
            // the service is playing; for any other row the action is ignored.
            case PAUSE_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = fromSamePlaylist && playlist.isCurrentIndex(itemId);

                    if (fromSamePlaylist && currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Pause audio service here
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                return true;
            }
            case STOP_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = fromSamePlaylist && playlist.isCurrentIndex(itemId);

                    if (fromSamePlaylist && currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                return true;
            }
            // For the current track being played, the service seeks to 0 and the cached progress
            // is zeroed. For any other row only the cached progress is zeroed, which needs the
            // cache reference. The list is redrawn whenever a reset happened.
            case ZERO_PLAYBACK_COUNT_GROUP: {
                boolean resetPlaybackTime = false;

                if (audioService != null && playlist != null) {
                    boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = fromSamePlaylist && playlist.isCurrentIndex(itemId);

                    if (fromSamePlaylist && currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }

                        resetPlaybackTime = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);

                            resetPlaybackTime = true;
                        }
                    }

                    if (resetPlaybackTime) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            // Deletes the item's cached file, directly or through a DELETE intent to
            // AudioCacheService when there is no cache reference.
            case DELETE_FROM_CACHE_GROUP: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }

                return true;
            }
            case TRACK_INFO_GROUP: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        boolean isStream = audioItem.source.isLive();

                        // Recording the item and showing GET_TRACK_INFO is enough: that dialog's
                        // onPrepareDialog picks the loader from trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO);
                    }
                }

                return true;
            }
            case RINGTONE_GROUP:
                // The write-settings grant is obtained first, then the storage permission; each
                // step resumes the next through the stored request code and position. The
                // notification and alarm groups follow the same order.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsFor(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                    }
                }

                return true;

            case NOTIFICATION_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsFor(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                }

                return true;

            case ALARM_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(REQUEST_WRITE_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettingsFor(REQUEST_WRITE_STORAGE_ALARM, itemId);
                    }
                }

                return true;

            // Shares the selected row, not the playing track. An unreadable item shows a toast and
            // no share sheet; an empty description falls back to the app name.
            case SHARE_GROUP: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        boolean itemReady = currentItem != null;

                        if (!itemReady) {
                            int msgId = R.string.error_could_not_get_selected_item;

                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        } else {
                            // Initialize share text
                            String shareText = describeTrack(currentItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the controls, wires listeners and restores the saved fields, then obtains the
     * playlist in one of three ways. If the manager is busy loading, the activity waits for its
     * broadcast. If the playlist is expandable, a background load is requested. Otherwise the
     * playlist is built synchronously from resources and shown. Binding to the player service is
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers registered in onStart go through this local manager, so only
        // in-process broadcasts reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio320069_activity_title);

        ViewStub stub;

        // Inflates the music controls into the stub. Every later lookup of the play, pause, seek
        // and time views depends on this happening first.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated layout, so
            // findViewById(R.id.music_controls) still finds it.
            stub.setInflatedId(View.NO_ID);

            // If nothing was inflated, the stub is hidden and the control lookups below simply
            // find nothing.
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        // Rows do not change the list's own size, which lets RecyclerView skip relayout of the
        // whole view on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore state variables
        boolean isShowingTrackInfo;

        // Restores every key written by onSaveInstanceState, including the dialog text and the
        // refresh flags, so a rotated activity shows the same state.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track-info load was under way; that counts as showing track
            // info when choosing the reload age below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // setTitleText also re-stores statusText, so the restored status text is shown as
                // soon as the title view exists.
                setTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        // Check for auto-play intent data
        Intent intent = getIntent();

        // Intent extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, nothing new is started; the result arrives as a
        // PlaylistManagerReceiver broadcast.
        if (!Audio320069_PlaylistManager.isBusyLoading(this)) {
            // Decided from the track type and file resources; an expandable playlist goes through
            // the manager so that it can be loaded, expanded and saved in the background.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320069_track_types, R.array.Audio320069_track_files);

            if (playlistExpandable) {
                // The refresh menu item is kept only for expandable playlists.
                needRefresh = true;

                // Reload at once when restoring, otherwise only if older than a day
                loadPlaylistIfStale(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from resources with the saved
                // shuffle and repeat modes. It uses the same key and the class name as id that
                // expandPlaylist uses, so both builds describe one playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = "Audio320069/playlist_771580_688754_320069";

                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio320069_track_files,
                        R.array.Audio320069_track_titles, R.array.Audio320069_track_descriptions,
                        R.array.Audio320069_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                // Installs the adapter, restores the scroll position and attempts auto-play, which
                // needs the service and so usually waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; on recreation the restored values stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320069_track_types, R.array.Audio320069_track_files);
            }

            // If an expansion is under way the refresh item shows progress, or records
            // refreshPending for when the menu is built.
            if (Audio320069_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }

        // Hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The rotation is stored only when the window manager returns a display.
            displayRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme; onToolbarSwatchReady may apply a different
        // colour later.
        applyColorTheme(-1);
    }

    /**
     * SHOW_TRACK_INFO inflates a view kept in trackInfoView, where onPrepareDialog and
     * onSaveInstanceState reach it, and both closing paths clear showingTrackInfo. GET_TRACK_INFO
     * is an indeterminate progress dialog whose cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;

        switch (id) {
            case SHOW_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

                break;
            }

            case GET_TRACK_INFO: {
                // Show wait dialog to prevent user interaction
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));

                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a task is recorded. Cancelling the task and
                        // clearing both references keeps a late callback from reopening track info
                        // against an abandoned request.
                        if (infoTask != null) {
                            infoTask.cancel(true);

                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });

                result = progress;

                break;
            }

            default:
                result = super.onCreateDialog(id);

                break;
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending metadata task so it does not report to a destroyed activity, and drops
        // the item and the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);

            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Created with the activity on the main thread, so every post from showTrackInfo and
     * onPrepareDialog runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The share item is always shown as an action with its icon. The refresh item survives only
     * when needRefresh is set, and a progress request recorded before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                // Show progress instead of the Refresh button
                updateRefreshIcon();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu. Shuffle items always fall through to the superclass as well.
     * Repeat items are handled here only when a playlist exists, and fall through otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            // Shares what the service is playing when it has a track, ignoring the no_track
            // placeholder and appending the URI for remote items. Without a service track it falls
            // back to the local current item through describeTrack, and finally to the app name.
            case R.id.share: {
                String shareText = "";
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;
            }

            case R.id.stop: {
                // Cancel playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);

                handled = false;

                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);

                handled = false;

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.refresh: {
                // The list position and playback state are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();

                break;
            }

            default:
                handled = false;

                break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list scroll position and playback state each time the activity leaves the
     * foreground, so refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For SHOW_TRACK_INFO the rows are filled from the track fields, each heading, divider and
     * text shown together only when its field is non-empty. For GET_TRACK_INFO the matching loader
     * is started: stream metadata, asset file info or plain file info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView;

                // Title
                titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;

                    // A missing or empty title shows the track_has_no_title string rather than a
                    // blank line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                // Artist
                View artistHeadingView;
                View artistLineView;

                artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                artistLineView = trackInfoView.findViewById(R.id.artist_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider line and text toggle together, so an empty section leaves no
                // stray heading. The same pattern repeats for album, year, stream data and
                // description.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackArtist);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView;
                View albumLineView;

                albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                albumLineView = trackInfoView.findViewById(R.id.album_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackAlbum);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView;
                View yearLineView;

                yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                yearLineView = trackInfoView.findViewById(R.id.year_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackYear);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                // SHOUTcast metadata
                View shoutcastHeadingView;
                View shoutcastLineView;

                shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackShoutcast);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView;
                View descriptionLineView;

                descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                titleView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackDescription);
                        titleView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;

                            // Scrolling is posted so it runs after the dialog lays out, when the
                            // scroll view has a height to scroll within.
                            sv.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO) {
            // Without a recorded item, an unable-to-get-track-info runnable is posted instead of
            // starting a load.
            AudioItem item = trackInfoItem;

            if (item != null) {
                boolean isStream = item.source.isLive();

                // Live streams fetch metadata from their URI only when isNewHtml reports it new.
                // Otherwise the dialog shows immediately with empty metadata, that is the title
                // alone.
                if (isStream) {
                    boolean ready;

                    ready = isNewHtml(item.uri);

                    if (ready) {
                        trackInfoItem = item;

                        Audio320069MetadataDownloadCallback callback = new Audio320069MetadataDownloadCallback(this, item);

                        MetadataTask task = new MetadataTask(callback);

                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    Audio320069TrackInfoLoadedCallback callback = new Audio320069TrackInfoLoadedCallback(this, item);

                    // Asset tracks are opened under the playlist folder. Example: folder audio
                    // with URI a.mp3 opens audio/a.mp3, and a null or empty folder uses the URI as
                    // is.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);

                        infoTask = task;

                        try {
                            String trackFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(trackFile);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio320069ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);

                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio320069UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is shown. Any
     * shuffle mode other than SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle_mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                MenuItem itemSelected;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                itemSelected = sub.findItem(id);
                if (itemSelected != null) {
                    itemSelected.setChecked(true);
                }
            }
        }

        // repeat_mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Starts at the off entry, so a mode outside the three cases still checks a valid
                // item.
                int id = R.id.repeat_mode_off;

                switch (mode) {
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

                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request using the position stored beforehand. An empty grantResults array
     * means the prompt was cancelled. The pending fields are cleared on every outcome, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_WRITE_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the result code is ignored and the grant is checked
        // directly. If it was granted and a request is pending, the storage step runs next;
        // otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestExtra != -1) {
                    checkPermissionAndSet(permissionRequestCode, permissionRequestExtra);
                }
            } else {
                // User didn't grant the permission
                permissionRequestCode = -1;
                permissionRequestExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning to a stopped activity refreshes an expandable playlist. An EXPANDED status
     * triggers a fresh expansion, and a SAVED status triggers a load when the saved copy is older
     * than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio320069_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist in background if older than a day
                loadPlaylistIfStale(86400000L);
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
        // Flags that the instance is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate restores. The dialog's scroll offset is read from the live
     * view only while track info is showing; otherwise the TrackInfoScrollY key is not written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent unless a bind is done or pending, registers
     * each receiver once with its action filter, and refreshes the controls from whatever state is
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;

            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; playerConnection receives it
            // asynchronously.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");

            // Filters on the default category as well as the action.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");

            audioFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.PLAYLIST_LOADED");

            audioFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, audioFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cache reconciliation, unbinds, unregisters every receiver and stops the blink and refresh
     * animations.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save playlist to the disk asynchronously
            if (Audio320069_PlaylistManager.isBusySaving(this) == false) {
                savePlaylistToDisk();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Unbinds after a connection completed and also releases a pending bind.
        if (serviceBound || bindRequested) {
            // unbindService is called when a bind was only requested too, which releases a
            // connection that had not arrived yet.
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlinking();
        titleView = null;
        // Clearing seekBar makes the next positionUpdater run do nothing and not repost, ending
        // the polling loop.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 leaves the control bar background unchanged. The status bar colour
     * goes to applyColorTheme, where -1 again means theme defaults.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(statusBarColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the material key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320069_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Routes the control buttons. Play, pause and stop need a connected service. Previous and next
     * go through the service only when it holds this playlist, and otherwise just move the local
     * current index and redraw the list. The shuffle and repeat indicators cycle the saved modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play current song
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Plays the local current index, or 0 without a playlist, after handing the
                    // playlist to the service.
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause current song (button changes to play)
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Cancel playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Play previous song
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // Only the highlighted row moves; no playback starts until play is pressed.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Play next song
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, with a
                // toast naming the new state.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;

                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;

                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(mode, getString(R.string.repeating_current_song));

                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(mode, getString(R.string.repeating_all_songs));

                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;

                        setRepeatMode(mode, getString(R.string.repeat_is_off));

                        break;
                    }
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so a later refreshPlaybackUi or save
     * still sees it.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when the service is connected and holds a playlist that isSameAs the activity's.
     * Playback state is not checked, so a paused or stopped service still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());

        return playing;
    }

    /**
     * Alternates the current-time view between visible and invisible on each tick; ticks arriving
     * before the view is cached do nothing.
     */
    private void onBlinkTimer() {
        if (currentTimeView != null) {
            int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;

            currentTimeView.setVisibility(visibility);

            blinkVisible = !blinkVisible;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the position savePlaybackState stored. With both a playlist and a service, it plays the
     * requested track, or track 0 when auto-play is pending, only if the service is stopped, or
     * paused on a different playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320069));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last activity item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play track here
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so the test reads stopped, or paused with a different
                // playlist; a paused track in this same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending request it returns before autoPlayPending is reset, which
                // leaves that flag as it was.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Turns service broadcasts into UI updates. All of them are ignored unless the service holds
     * this activity's playlist, so another playlist's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; Enum.valueOf throws on null
                // or unknown text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops blinking,
                    // and zeroes the bar and the time.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }

                    // Paused shows the play button and blinks the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;
                    }

                    // Stopped zeroes the bar and time, shows play, stops blinking, and blanks a
                    // real track title; the no_track placeholder is left as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                    }
                }

                // Every state change redraws the list so the rows' play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is applied only while the seek bar is
                    // cached.
                    int progress = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);

                    String timeText = TimeFormatter.format(progress);

                    setCurrentTimeText(timeText);
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");

                // An empty message shows no_track. While the service is stopped and a real title
                // is displayed, an incoming text blanks the title instead of replacing it.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }

                setTitleText(message);
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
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

            if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with the saved modes, sync it into the service and redraw the list; LOADED
     * also saves it to disk and resumes blinking for a paused track. NOT_LOADED starts an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean changePlaylist = true;

                // Checked before the playlist is replaced, so it compares the service against the
                // old local playlist. It is false without a service or when the service holds a
                // different playlist, and true when the service has none.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    changePlaylist = false;
                }

                // Update repeat mode
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded playlist is handed over through a static holder on the manager, not
                // through the broadcast intent.
                Playlist loaded = Audio320069_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Reset recyclerView
                    refreshAdapter();

                    // Set shuffle and repeat indicators
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save playlist in background
                    savePlaylistToDisk();

                    // Only when the service was already on this playlist, or had none, is the new
                    // instance set again after the sync, so playback of an unrelated playlist is
                    // not replaced.
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();  // update play/pause buttons

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and show playlist
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changePlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    changePlaylist = false;
                }

                // Update repeat mode
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio320069_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Reset recyclerView
                    refreshAdapter();

                    // Set shuffle and repeat indicators
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when no playlist could be read back.
                stopRefreshAnimation();
            } else if ("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    // The status extra must name a PlaylistStatus constant; Enum.valueOf throws on
                    // unknown text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh indicator
                            stopRefreshAnimation();

                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static holder and asks it to write the JSON file.
     * The playlist itself never travels in the intent.
     */
    private void savePlaylistToDisk() {
        Intent pmIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.action.SAVE", null, this, Audio320069_PlaylistManager.class);
        pmIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320069_playlist.json");

        Audio320069_PlaylistManager.setCurrentPlaylist(playlist);

        startService(pmIntent);
    }

    /**
     * Seeds the manager with a resource-built playlist carrying the saved modes, passes the
     * resource ids it expands from, and asks it to save the result. The refresh item shows
     * progress until the EXPANDED broadcast or an error stops it.
     */
    private void expandPlaylist() {
        Intent pmIntent;

        // Reload playlist in background
        pmIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320069.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320069_PlaylistManager.class);

        Playlist.PlaylistExpander expand = new Playlist.PlaylistExpander(this);

        expand.key = "Audio320069/playlist_771580_688754_320069";
        expand.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expand.shuffleMode = getSavedShuffleMode();
        expand.repeatMode = getSavedRepeatMode();
        expand.id = getClass().getName();

        // The static holder must be set before the service starts, since the intent carries only
        // resource ids and the file name.
        Audio320069_PlaylistManager.setCurrentPlaylist(expand.build());

        pmIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320069_track_files);
        pmIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320069_track_titles);
        pmIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320069_track_descriptions);
        pmIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320069_track_types);
        pmIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320069_playlist.json");
        pmIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pmIntent);

        updateRefreshIcon();
    }

    /**
     * Re-finds the seek bar on every call. With the service playing this playlist it sets the
     * maximum, position, time texts and title, starts polling if playing, and installs the seek
     * listener. Otherwise it disables the bar, resets the texts to 0:00 and no_track, shows play
     * and stops blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A cached title view already showing real text keeps it, so a now-playing
                    // message received earlier is not overwritten.
                    if (titleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Keep the current status text
                    } else {
                        String text = audioService.getNowPlayingText();

                        setTitleText(text);
                    }

                    // Set current position
                    int position = audioService.getPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);

                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);

                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    // Set total time
                    int total = audioService.getDuration();

                    // -1 means no known duration, shown as 0:00.
                    if (total != -1) {
                        text = TimeFormatter.format(total);
                    } else {
                        text = "0:00";
                    }

                    setTotalTimeText(text);

                    // Starts polling a second from now while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it holds this playlist,
                        // but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            // Update current playback position
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);

                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                });

                if (audioService.isPlaying()) {
                    updatePlayPauseButtons(true);
                } else {
                    updatePlayPauseButtons(false);
                }
            } else {
                // Service not bound or playlists differ
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // Reset current time display
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 for an empty or partial view stored as 0, plus
     * the playlist's playback state and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is stored. The fallback chain of
     * local playlist, then service, then SEQUENTIAL is used only when no preferences object is
     * returned. A stored value that names no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(storedMode);
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Same scheme as the shuffle mode: REPEAT_MODE, default OFF, with the fallback chain used only
     * without a preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            String storedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(storedMode);
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * A named preferences file, unlike getPreferences used for listIndex, which is keyed by the
     * activity class.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With the refresh item present, its action view is expanded to show progress; otherwise the
     * request is remembered in refreshPending for onCreateOptionsMenu.
     */
    private void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Acts only once the current-time view is cached, and then forces the text visible, since the
     * timer may have stopped on an invisible tick.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the progress view if the item exists and always clears refreshPending, so a
     * rebuilt menu shows no progress.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);  // stop refresh button
        }

        refreshPending = false;
    }
}
