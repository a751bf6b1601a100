/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * drives a bound AudioService with intents for play, pause, stop, skip and rewind, while reading
 * position and state back from that service. Loading, expanding and saving the playlist are handed
 * to a separate playlist-manager service, which returns results through a static loaded-playlist
 * slot and local broadcasts caught by PlaylistManagerReceiver. Binding and receiver registration
 * happen in onStart and are undone in onStop, so service-dependent fields are only current between
 * those calls. Shuffle and repeat modes live in shared preferences and are copied into both the
 * activity's playlist and the service's playlist.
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
 * Main activity for "Audio318293" app.
 */
public class Audio318293 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshMenuItem;
     * otherwise it removes the item. The flag is set when the playlist comes from expandable
     * resource arrays, and it survives recreation through the saved-state bundle.
     */
    private boolean needRefreshAction;
    /**
     * Checked in onCreateOptionsMenu: true pins the share item to the toolbar as an always-shown
     * action, false removes it from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Taken from the ServiceBinder in onServiceConnected and set to null in onDestroy, so it is
     * null before the first bind completes; nearly every use below checks it first.
     */
    private AudioService audioService;
    /**
     * True while the track info dialog (id 2) is meant to be visible. onPrepareDialog fills that
     * dialog only while this is set, the dialog's OK and cancel handlers clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * updateControls compares this with the no_track string to decide whether to replace the title
     * with the service's now-playing text.
     */
    private String statusText;          // text shown in the track title view
    private View trackInfoView;         // dialog view
    int trackInfoScrollY;               // saved y scroll value for track info
    String trackInfoTitle;              // saved title for track info
    String trackInfoAlbum;              // saved album for track info
    String trackInfoArtist;             // saved artist for track info
    String trackInfoYear;               // saved year for track info
    String trackInfoShoutcast;          // shoutcast extra data
    String trackInfoDescription;        // track description
    AudioItem gettingTrackInfoItem;    // which item we are getting track info for
    TrackInfoTask trackInfoTask;        // a task getting the track info
    /**
     * A URI saved across recreation under its own bundle key. isDifferentFromLastBad compares
     * against it, and onPrepareDialog skips the stream metadata fetch for a live item whose URI
     * equals it, showing empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * read directly. It gates the load path in onCreate, the save in onStop and the reload work in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are present;
     * onServiceConnected or refreshList consumes it, whichever sees both first, and clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Each of the three receivers is registered with localBroadcastManager in onStart and
     * unregistered and nulled in onStop; the null checks in onStart keep a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set through cacheServiceConnection. When it is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The adapter on this view is always a PlaylistAdapter once refreshList has run, and several
     * methods cast it without checking the type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Hold a ringtone request across permission dialogs and the settings round trip: the type uses
     * 1 for ringtone, 2 for notification and 3 for alarm, and the index is the playlist row. A
     * value of -1 means nothing is pending, and every path that finishes or abandons a request
     * resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last toolbar swatch color received, used as the background of the music controls bar.
     */
    private int swatchColor;

    // For options menu
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the refresh menu item exists, so onCreateOptionsMenu
     * can start it later; it is also saved across recreation.
     */
    private boolean progressActive; // whether refresh should be in progress

    /**
     * The playlist shown in the list. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist, and it may become the same object the service holds (see
     * onServiceConnected).
     */
    private Playlist playlist;

    /**
     * Filled from AppInfo.getAccentColor in onCreate while still -1, and passed to
     * AppInfo.getAppName when building fallback share text.
     */
    int themeId = -1;

    /**
     * Shared across instances; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheTask;

    /**
     * The views below are looked up lazily with findViewById and cached. onStop nulls titleView
     * and seekBar, and playTrack nulls titleView, so the next access looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the current toast
     * instead of queueing a second one.
     */
    private Toast toast = null;

    /**
     * Color for active controls. It starts at this literal and is recomputed by
     * applyToolbarColors, either from the toolbar theme or from a swatch color.
     */
    private int toolbarIconColor = 0xdfffffff;

    /**
     * Color for the shuffle and repeat indicators when their mode is off. applyToolbarColors sets
     * it to the theme's secondary color when a toolbar theme resolves, and otherwise leaves it
     * equal to toolbarIconColor.
     */
    private int inactiveIconColor = 0xdfffffff;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested stops onStart and
     * playTrack from calling bindService again while a bind is pending. onStop unbinds if either
     * flag is set and clears both.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * These four flags gate both which context menu items are added and whether a selected item is
     * acted on.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Alternated by blinkTimer to show and hide the current time while paused.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
     * It is consumed and reset by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's playlist and runs any pending auto-play. Disconnect only clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef refers to the
            // AudioService instance; a different binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Restores the paused-state blink when the service is paused on this screen's
            // playlist, for example after returning to the screen.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so both share one current index and playback state. If
            // the service has none or an empty one, ours is handed over. A different non-empty
            // service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing startIndex and auto-play keeps the service from starting
                        // playback on its own after the playlist is shared or handed over.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play index takes priority over the generic pendingAutoPlay
                // request. Both are cleared after use so rebinding later does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Shuffle and repeat indicators are refreshed from preferences even when no playlist
            // is loaded yet.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it stores the service, switches it to its
     * working file and then loads this screen's cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio318293_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the cache session along with the bound flag, because the session belongs to
            // the disconnected service.
            cacheTask = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current time view according to blinkState and then flips
        // the flag; stopBlinking stops the timer and forces the view visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        // Pushes the service position into the seek bar and time label, then reposts itself one
        // second later only while the service reports playing, so the loop ends by itself on pause
        // or stop. updateControls starts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Package-level static entry points that forward to this activity's track-info state. Each
     * reset method stores its value and returns it.
     */
    static void showTrackInfo(Audio318293 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio318293 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearGettingTrackInfoItem(Audio318293 audio) {
        audio.gettingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio318293 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Build a description of the track that can be shared
    private String buildTrackDescription(AudioItem item) {
        // Builds "title (album, artist, year)" using only the non-empty parts, appends the URI for
        // remote items, and falls back to the bare URI when there is no title. For example, title
        // "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". The text is then
        // wrapped in the listening_to format.
        String trackDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                trackDesc = title;
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a title alone gets no empty "()".
                if (haveAlbum || haveArtist || haveYear) {
                    trackDesc += " (";
                    if (haveAlbum) {
                        trackDesc += album;
                        if (haveArtist) {
                            trackDesc += ", " + artist;
                        }
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackDesc += artist;
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (haveYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                }
                // Remote items carry their URI so a shared message points at the stream or file;
                // local items contribute only their tags.
                if (item.isRemote()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }
        // The format is applied even when trackDesc is empty, so the returned string is never
        // empty when listening_to has text of its own.
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Records the request first so the dialog and permission callbacks can finish it later.
     * Without storage permission it either explains and asks again or asks directly. The
     * permission request code is the ringtone type (1 to 3), which lets onRequestPermissionsResult
     * pick the RingtoneManager type. With permission, it sets the ringtone right away and clears
     * the pending state.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale flag is true after a previous refusal; in that case the user sees the
            // explanation before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    // The pending type doubles as the request code here, because
                                    // the inner listener cannot see the method's ringtoneType
                                    // parameter as an effectively final value from an earlier
                                    // call.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request again
                                        ActivityCompat.requestPermissions(Audio318293.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    // Any other button clears the request so a later permission
                                    // result or settings return does not act on a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Back or an outside touch abandons the request just as the negative
                            // button does.
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request again
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is granted
            switch (ringtoneType) {
                // Maps the menu group codes 1, 2 and 3 onto the RingtoneManager type constants;
                // any other value does nothing, but the pending fields are still cleared.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, giving it a maximum age
     * in milliseconds. onCreate passes 0 when track info is showing or was being fetched, and a
     * day otherwise. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.action.LOAD", null, this,
                Audio318293_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318293_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Copy the item and stream metadata into the fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata counts as real only when it is not the exact instance returned by
        // TrackMetadata.empty(), because the comparison is by reference. With real metadata, the
        // title becomes the item title, two line separators and the stream title, or the item
        // title alone when the stream title is empty.
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
            // Five lines of stream status: online or offline, then current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each formatted by a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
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
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item references first, so the progress dialog's cancel handler finds no
     * task to cancel. The rest is posted to the handler: remove progress dialog 3, copy the data
     * into the fields, reset the scroll position, mark the info dialog as showing and open dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and applies the active color. Sequential and any other
     * mode put the standard shuffle icon back and dim it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (mode) {

                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and shuffles it when turning shuffle on. The
     * service's playlist is shuffled only when its order differs from the local one, so when both
     * fields hold the same object it is not shuffled twice. The mode is then saved under
     * PLAYLIST_MODE, and msg, when non-empty, is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode called right after this reads
                // the new value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon dimmed. ONE_TRACK switches to the repeat-one icon
     * in the active color, and ALL_TRACKS keeps the repeat icon and ends with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {

                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicatorView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

     /*
     * Set repeat mode. This sets the mode in the audio service, if there is one,
     * and saves the mode in shared preferences. It also updates the mode in the
     * playlist object, if there is one, so on return to the activity our
     * playlist will have the correct mode.
     */

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike setShuffleMode, the service is told through its own setter rather than by editing
        // its playlist object. A null or empty msg suppresses the toast, which is how the options
        // menu calls it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, so the listener must switch on which button was
     * pressed; the cancel listener covers back presses and outside touches that hit neither
     * button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }


    /**
     * A true argument counts only when the service is using this screen's playlist; exactly one of
     * the play and pause buttons is left visible, and play is the one shown by default.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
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
     * The stored file name is turned into a full path by the cache service before the existence
     * check. The result is false when the cache service is not connected or the name is null or
     * empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * A null URI counts as not different, so callers never start a fetch for it.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request and, on confirmation, opens the system screen for granting this app
     * permission to change system settings. Request code 50 routes the return to onActivityResult,
     * which resumes with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Take user to settings page, where they can actually provide write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Keep the service playlist in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to playlist first, so matches compares the service
        // playlist with the new one. When they differ but isSameAs holds, the service's current
        // track is located in the new playlist: first by the service's index if the item there is
        // the same, then by item, then by URI. The new playlist then takes over the service's
        // playback state and is handed to the service. A different service playlist returns early
        // and stays untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3 playing b.mp3, and in the reloaded list
                    // b.mp3 sits at index 5. The item at 3 is not the same, so indexOf finds 5 and
                    // the new playlist's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1, where the track is gone from the new list, leaves the new
                    // playlist's current index as it was.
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
     * Empty or null messages are dropped before the toast is created.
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
     * A color of -1 means the text color of the toolbar theme; when no toolbar theme resolves, the
     * previous toolbarIconColor is kept. The inactive color starts equal to the active color and
     * is replaced by the theme's secondary color when a theme exists. Play, pause, prev, next and
     * the time labels get the active color; the shuffle and repeat indicators start dimmed until
     * updateIndicators recolors them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // Use icon color specified in toolbar_theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this,
                        toolbarThemeId));
            }
        } else {
            toolbarIconColor = color;
        }

        inactiveIconColor = toolbarIconColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this,
                    toolbarThemeId), toolbarIconColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(toolbarIconColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(toolbarIconColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(toolbarIconColor);
        }
    }

    // Okay to call setRingtone if we have (or do not need) write settings
    private void setRingtone(int index, int type) {
        // Runs every check before handing off: external storage must be mounted, a playlist must
        // exist, the index must be valid, the item must not be a live stream, and a ringtone needs
        // a device with telephony. Each failed check shows a long toast. On success
        // SetRingtoneService does the work and replies through broadcasts caught by
        // SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio318293.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio318293.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The playlist folder travels with the item so the service can resolve
                            // a relative asset path.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio318293.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio318293.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio318293.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only once, and quietly does nothing when the layout has no total-time
     * view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index, takes the item from the adapter, hands the playlist to
     * the service and sends the play action with the track index. Nothing is sent when the adapter
     * has no item at that index or the service is not connected yet. When the service is unbound,
     * the same intent is used to bind it so onServiceConnected refreshes the controls.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (itemAdapter != null) {
            item = (AudioItem) itemAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
            startService(playIntent);

            titleView = null; // force repopulating on state change

            // If service is not yet bound, bind it now
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; the progress loop and the seek listener both update
     * the time through this method.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Get event name for analytics
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. Callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resid;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Puts a freshly built playlist with this screen's key, modes and id into the manager's
        // static slot, then asks the manager to expand the four track resource arrays and save the
        // result to the JSON file. The spinner started here runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio318293_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio318293/playlist_771580_688754_318293";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio318293_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio318293_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio318293_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio318293_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio318293_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318293_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the PlaylistAdapter on first use and otherwise swaps in the current playlist, then
     * scrolls to the row saved by saveListState. Pending auto-play starts only when the service is
     * stopped, or paused on a different playlist, so a paused track from this playlist is not
     * restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio318293));
        } else {
            PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (itemAdapter != null) {
                itemAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int recyclerIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(recyclerIndex);
            }
        }
        // Start any pending auto-play now that the playlist is available
        if (playlist != null && audioService != null) {
            // An explicit auto-play index is cleared even when it is not played, whereas
            // pendingAutoPlay is cleared only after this branch. When neither is set the method
            // returns early. Without a service both are kept for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes; list position and player state
     * go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved name goes through valueOf, which throws on a name that matches no constant and
     * never returns null. The fallback to the playlist, then the service, then OFF is therefore
     * reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, with SEQUENTIAL as the stored
     * default and the last fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index, in the activity's private preferences; refreshList later restores the scroll
     * from listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list, so position 0 is saved
            // instead.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * Does not look at playback state: it is true whenever the service's playlist isSameAs this
     * screen's, even while stopped or paused. Most controls use it to decide whether to talk to
     * the service or only move the local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Returns true if okay to call setRingtone() now, false otherwise
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), changing system settings needs no runtime grant, so the
        // result is always true there.
        boolean okay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                okay = false;
            }
        }
        return okay;
    }

    /**
     * Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE turns it off.
     * This hides the ringtone menu item and blocks setting a ringtone on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true; //assume has telephony
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    // Show progress indicator, i.e., start "spinning"
    private void startRefreshAnimation() {
        // Expanding the action view shows the spinner. Without a menu item yet, progressActive
        // records the request so onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Used when playback stops; the progress and the time label go back to zero together.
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

    // Hide progress indicator, i.e., stop "spinning"
    private void stopRefreshAnimation() {
        // Clearing progressActive also cancels a spinner that was requested before the menu
        // existed.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Looks the seek bar up afresh on each call and returns when the layout has none. When no
     * service is connected or the service is on another playlist, the controls are reset to idle
     * and the rows redrawn. Otherwise the seek bar range, position, time labels and title come
     * from the service, the one-second progress loop is started while playing, and a seek listener
     * is attached.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            final int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The service text replaces the title only when none is shown yet or the placeholder
            // is showing, so an error message set by a broadcast is not overwritten.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String text;
            final int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                text = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTimeText(text);
            text = "0:00";
            // A duration of -1 means unknown and shows 0:00 as the total.
            if (duration != -1) {
                text = TimeFormatter.format(duration);
            }
            setTotalTimeText(text);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service is playing this playlist; the
                // time label follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });

        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    /**
     * The current playlist goes into the manager's static slot before the intent is sent, because
     * the manager reads the playlist from that slot rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.action.SAVE", null, this,
                Audio318293_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318293_playlist.json");
        Audio318293_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only when currentTimeView is known; the view is then forced visible so
     * it never stays hidden after a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are driven by the saved preferences, not by the playlist objects.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes are ignored; any other index is played directly.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry uses its group id as the action code and its item id as the row position;
     * onContextItemSelected decodes both. Codes: 6 track info, added only for a non-null item, 1
     * ringtone, which also needs telephony, 2 notification, 3 alarm and 4 share.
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

    /**
     * Analytics label taken from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio318293_activity_title);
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
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper under the "material"
        // key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the return from the system settings screen. With permission granted and a
     * request still pending, the flow continues with the storage-permission step; otherwise the
     * request is dropped. Other codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and sends its current index, or 0 when there is no
     * playlist. Pause and stop are forwarded as they are. Prev and next go through the service
     * only when it is on this playlist; otherwise they move the local index and redraw the rows.
     * The shuffle indicator toggles sequential and shuffle, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button replaces whatever playlist the service had with this one,
                    // unlike prev and next, which leave another playlist alone.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Without a playing service, prev and next only move the highlighted row;
                    // nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio318293.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio318293.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Example: with ONE_TRACK saved, a tap stores ALL_TRACKS and shows
                // repeating_all_songs.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row. Groups 1 to 3 set a sound:
     * writing system settings must be allowed first, otherwise the settings screen is offered.
     * Group 4 shares, 6 opens track info, 11 to 13 download or cancel, 14 and 15 play, 16 and 17
     * pause or stop, 18 resets progress and 19 deletes from the cache. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: //ringtone selected
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: //notification selected
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: //alarm selected
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: //share selected
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        // getItem may return null for a stale row, which shows the
                        // could-not-get-item toast instead of sharing.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildTrackDescription(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(Audio318293.this, themeId));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6: //track_info selected
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        // Only the item is stored and the progress dialog shown here;
                        // onPrepareDialog for dialog 3 starts the actual metadata task.
                        gettingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: //download and play selected
                if (playlist != null) {
                    AudioItem audioItemInf = playlist.getItem(itemId);
                    if (audioItemInf != null && audioItemInf.isDownloadable() && !audioItemInf.source.isLive()) {
                        // Distinct request codes matter because PendingIntents whose intents
                        // differ only in extras are treated as the same, and flag 0 keeps the
                        // first one's extras. Without a fresh code, a second download-and-play
                        // could start the first track.
                        final int notificationId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItemInf.title;
                        final Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio318293_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                        }

                        // Intent that reloads the playlist before playing the downloaded track
                        final Intent loadIntent =
                                Audio318293_PlaylistManager.createLoadIntent(this,
                                        "Audio318293_playlist.json");
                        // The load intent travels inside the play intent, so the playlist is
                        // reloaded from the JSON file before the downloaded track plays.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                notificationId, playIntent, 0);

                        // The cache service gets the play PendingIntent directly when connected;
                        // otherwise an AUTOPLAY download intent carries it to a started
                        // AudioCacheService.
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItemInf.uri, false, true,
                                        pendingPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                        audioItemInf.uri);
                                cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: //download selected
                if (playlist != null) {
                    AudioItem audioItemDownload = playlist.getItem(itemId);
                    if (audioItemDownload != null && audioItemDownload.isDownloadable()
                            && !audioItemDownload.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItemDownload.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                    audioItemDownload.uri);
                            cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13: //stop download selected
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItemStopDow = playlist.getItem(itemId);
                    if (audioItemStopDow != null) {
                        audioCacheService.cancelDownload(audioItemStopDow.uri);
                    }
                }
                break;
            case 14: //listen to
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: //pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is the current track of the
                    // service's playlist, and that playlist must be this screen's.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: //stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18: //reset progress selected
                if (audioService != null && playlist != null) {
                    boolean pendingUpdate = false;
                    // For the row that is playing, the service also seeks to 0; the stored cache
                    // progress is reset whenever the cache service is connected. The rows are
                    // redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        pendingUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        pendingUpdate = true;
                    }
                    if (pendingUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: //delete from cache selected
                if (playlist != null) {
                    // Deletion works through the connected cache service or, failing that, through
                    // a DELETE intent to AudioCacheService.
                    AudioItem audioItemDelCque = playlist.getItem(itemId);
                    if (audioItemDelCque != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItemDelCque.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                    audioItemDelCque.uri);
                            startService(cacheIntent);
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
     * Builds the screen: inflates the controls into their stub, wires the buttons, sets up the
     * list, restores saved state and reads auto-play from the launch intent on a fresh start. The
     * playlist comes from one of three paths: a load from the manager when the arrays are
     * expandable, a direct build from resources otherwise, or waiting for a manager operation
     * already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio318293_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, which
            // onToolbarSwatchReady looks up later.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // which saves a layout pass per update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAccentColor(this);
        }

        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a metadata fetch was running, which makes the next load pass a
            // max age of 0, just as a showing dialog does.
            restoredShowingTrackInfo = gettingTrackInfoItem != null;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreating the activity, for example on
        // rotation, does not restart playback.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is already loading, this screen waits for its broadcast instead of
        // starting a second load, and shows the spinner only if the manager is expanding.
        if (!Audio318293_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio318293_track_types, R.array.Audio318293_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoredShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Without expansion the playlist is built synchronously from the four resource
                // arrays with the saved modes, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio318293/playlist_771580_688754_318293";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio318293_track_files,
                        R.array.Audio318293_track_titles,
                        R.array.Audio318293_track_descriptions,
                        R.array.Audio318293_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start computes expandability here; after recreation the values
                // restored from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio318293_track_types, R.array.Audio318293_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio318293_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial screen orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, in which case rotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info alert; its inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress
     * dialog whose cancel aborts the running fetch and removes the dialog. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was running; after showTrackInfo
                        // has already cleared the task, cancelling does nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the list menu and then keeps or removes the share and refresh items according to
     * shareVisible and needRefreshAction. A spinner requested earlier through progressActive is
     * started once the refresh item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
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
     * Cancels a running metadata task and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set result to true are fully handled here; anything left false goes on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio318293.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(mode, null);
                break;

            // The repeat items do nothing without a playlist, and then they also fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.share: {
                String shareText = "";
                String title = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the URI of a remote current item. Without a service track it
                // uses the playlist's current item, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackDescription(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio318293.this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.refresh: {
                // Save state of list
                saveListState();
                // List state is saved before expanding, so refreshList can restore the scroll
                // position when the expanded playlist arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current playlist position and state
        saveListState();
        // Reset on every pause; only onRetainCustomNonConfigurationInstance sets it again.
        retainedForConfigChange = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream status, description) shows its text,
     * heading and divider only when the text is non-empty. For dialog 3, it chooses the metadata
     * source: stream metadata for live items, asset metadata for assets, file info for others.
     * Each background task reports back through a callback bound to this activity and item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    // Title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A missing title shows the track_has_no_title string rather than an empty
                    // line.
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // These fields hold the stream status lines from fillTrackInfo and are empty
                    // for non-live tracks.
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position of the dialog
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog's layout pass;
                            // scrolling earlier would be clamped to an unmeasured view. It runs
                            // only when a description is shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case 3:
                // Without an item there is nothing to fetch, so a runnable reporting failure is
                // posted instead.
                if (gettingTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Audio318293UnableToGetTrackInfoRunnable(Audio318293.this));
                    }
                    break;
                }

                final AudioItem item = gettingTrackInfoItem;
                // A live item whose URI equals lastBadHtml is not fetched again; the dialog opens
                // with empty metadata so the user can still dismiss it.
                if (item.source.isLive()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackInfoItem = item;
                        Audio318293MetadataDownloadCallback callback = new Audio318293MetadataDownloadCallback(Audio318293.this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // Show the dialog with "no metadata" so the user can dismiss it
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    Audio318293TrackInfoLoadedCallback callback = new Audio318293TrackInfoLoadedCallback(Audio318293.this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set, for
                            // example folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are cleared and
                            // the info dialog is shown without metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio318293ShowTrackInfoRunnable(Audio318293.this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved preferences each time the
     * menu is shown; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleMenuItem = null;
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatMenuItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                repeatMenuItem = repeatSubMenu.findItem(resId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type from setRingtoneWithPermission; a grant sets the sound
     * for the row in pendingTrackIndex. The pending fields are cleared on every path, including
     * denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only screens with expandable playlists do work here. An EXPANDED status runs the expansion
     * again, and a SAVED status reloads the saved file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdHelper.refresh();
        PlaylistStatus status = Audio318293_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks the activity as kept across a configuration change; the superclass still decides what
     * object is retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we are retaining the activity
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and flags read back in onCreate. The scroll offset is read from
     * the live dialog only while it is showing; otherwise no offset is written and the restore
     * defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the dialog's scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService with the START action when no bind is pending, and
     * registers the three local receivers. updateControls runs at once, so the controls show idle
     * until onServiceConnected updates them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Get player type preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service if it is not already started
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService so a playTrack during the pending bind does not
            // bind a second time.
            bindRequested = true;
            Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // The CATEGORY_DEFAULT added below means a broadcast must carry that category too for
            // this filter to match it.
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

        // Register receiver for broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register receiver for broadcasts from PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is already saving it.
        if (playlistExpandable && !Audio318293_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The unbind runs once a bind was requested, and both flags reset so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            // Unbinding runs even when the connection never completed, as long as a bind was
            // requested.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Dropping the cached views makes the next onStart look them up again in case the layout
        // changed.
        stopBlinking();
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the toolbar color, where -1 means
     * theme colors, always goes through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache records with the playlist on a background thread and reports whether
     * anything changed. Everything is read through the activity field, so it must be set before
     * execute. The loop stops early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio318293 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist
                            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // and the later isCurrent tests also require isCurrentPlaylist, so no row
                    // counts as current.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached is unmarked when caching is not allowed
                                // or its file is gone. A DOWNLOADED record not yet marked is
                                // marked when its file exists and caching is allowed; otherwise it
                                // is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // The item is not in the cache any longer
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is a downloadable, non-live track. A PLAYING or
                                // STREAMING record that is no longer the service's current track
                                // is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags and DOWNLOADED records are
                    // reconciled; playback states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // The item is not in the cache any longer
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task finished without cancellation and changed
         * something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service is playing this
     * screen's playlist; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // valueOf needs a state extra that names a PlaybackState constant; a missing or
                // unknown name throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                    // While preparing, the controls already show pause and a zeroed position so
                    // the button does not flicker back to play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked unless the placeholder is showing, which
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();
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

                // Every state change redraws the rows so each row can show the current playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Example: with the service stopped and a real
                // title showing, new text is replaced by an empty string, so the title stays blank
                // as on Stopped.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Applies playlist manager results. A loaded or expanded playlist replaces this screen's
     * playlist with the preferred modes, syncs the service and refreshes the list. A load failure
     * starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it reflects whether the service had no
                // playlist or the old one; the new playlist is given to the service only in that
                // case.
                boolean isSameAsServicePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio318293_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist already hands the playlist to the service when the
                    // service playlist matches, so the later setPlaylist matters only for the
                    // remaining cases.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();

                    // Also save the loaded playlist to avoid reloading it
                    savePlaylist();

                    // Only if we are loading the service playlist
                    if (isSameAsServicePlaylist) {
                        // When isSameAsServicePlaylist is true, audioService was non-null at the
                        // time it was computed, so no extra null check is done here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After a load the controls and the paused blink are refreshed, because the
                    // service may now be playing this playlist.
                    updateControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so expand it again
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isSameAsServicePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio318293_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();

                    // Only if we are expanding to service playlist
                    if (isSameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.Audio318293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf requires a status extra naming a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes anything visible: it stops the spinner.
                    switch (PlaylistStatus.valueOf(status)) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;

                    }
                }
            }
        }
    }

}
