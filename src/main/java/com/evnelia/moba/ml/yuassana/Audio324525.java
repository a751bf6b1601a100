/*
 * Shows one audio playlist as a list with transport controls, and drives playback through a bound
 * AudioService and downloads through AudioCacheService. When resource arrays mark the playlist as
 * expandable, it is built by Audio324525_PlaylistManager, which loads, saves and expands it in a
 * service and replies with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist. Otherwise it is built from the resources right away in onCreate. onStart binds the
 * playback service and registers the receivers, and onStop undoes both, so service calls and UI
 * updates from broadcasts only happen between those two callbacks. Track rows open a context menu
 * whose group id picks the action and whose item id carries the track index; it leads to playback
 * commands, downloads, sharing, a track-info dialog pair, or a permission chain that ends in
 * SetRingtoneService.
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
 * Activity state is spread over many fields that callbacks on the main thread read and write in
 * turn; the playlist, audioService and the pending-request pair are the ones most methods depend
 * on, and most methods null-check them because the service connects asynchronously and the
 * playlist may still be loading.
 */
public class Audio324525 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids; onContextItemSelected switches on getGroupId while the item id holds
     * the track index, so these values must stay distinct from the literal groups 1 to 4 used for
     * ringtone, notification, alarm and share, and from the literal 15 that also plays.
     */
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_PLAY = 14;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Ids for the activity's managed dialogs: the progress dialog shown while track details are
     * fetched, and the dialog that shows them once the fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_DELETE = 19;
    private static final int ID_CONTEXT_MENU_RESTART = 18;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    /**
     * ACTIVITY_NAME and TITLE feed the playlist file name, the event name and the analytics type.
     */
    private static final String ACTIVITY_NAME = "Audio324525";
    private static final String TITLE = "Audio";
    /**
     * One file name is passed to the load, save and expand requests so all three address the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = ACTIVITY_NAME + "_playlist.json";
    private static final String CACHE_FILENAME = "Audio324525_cache" + ".dat";
    /**
     * Key handed to every PlaylistExpander built here, both in onCreate and in expandPlaylist, so
     * both builds carry the same key.
     */
    private static final String PLAYLIST_KEY = "Audio324525/playlist_771580_688754_324525";
    /**
     * Age limit passed as MAX_AGE_MILLISECS in normal loads; onCreate passes 0 instead when it
     * restores an open or pending track-info dialog.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK are written to the activity's own
     * getPreferences store, while PREF_MODE and PREF_PLAYLIST_MODE live in the named file from
     * getPrefs, so a key must be read from the store it was written to.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys for onSaveInstanceState and the matching reads in onCreate; a key renamed on one
     * side only makes the restore silently fall back to defaults.
     */
    private static final String STATE_SAVE_OBJECT_STARTUPRUNNABLE = "GettingTrackInfo";
    private static final String STATE_SAVE_INT_PLAYENDED = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * REQUEST_CHANGE_SETTINGS tags the system write-settings screen for onActivityResult; the
     * other three serve both as runtime permission request codes and as the value held in
     * pendingRequestCode, and each maps to one RingtoneManager type.
     */
    static final private int REQUEST_CHANGE_SETTINGS = 50;
    static final private int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    static final private int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    static final private int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    private static boolean enabledByDefault = true;
    /**
     * Shared static helper used only to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder when the playback service connects and cleared in onDestroy; it may be
     * null at any callback before the first connection.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks there keep each one registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled in by cacheServiceConnection; while it is null, download and delete requests go to
     * AudioCacheService as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop so its result no longer refreshes the
     * list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track-info dialog; setStreamTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog renders
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is non-null from the menu choice until
     * showTrackInfo or a cancel clears it, and it is saved in the instance state so a recreated
     * activity knows a fetch was pending.
     */
    AudioItem unfetchedAudioItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item URI in hasNewHtml and saved under STATE_SAVE_INT_PLAYENDED; volatile
     * so a write from another thread is seen by the UI thread.
     */
    volatile String mLastBadHtml;
    /**
     * True when the manager service owns the playlist; it makes onRestart reload it and onStop
     * save it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback of the first track once both the playlist and the service exist; onCreate
     * resets it and refreshTrackList or the connection callback clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean startProgressWhenActionAvailable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
     * it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; its buttons clear it and it is saved so
     * the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; when the service already holds an equal playlist the activity
     * adopts the service's object so both share one current index and playback state.
     */
    private Playlist playlist;
    private CacheSession playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the theme color as unset; onCreate replaces it with the app accent color, which
     * share text then uses to look up the app name.
     */
    int themeColor = -1;
    /**
     * The pending pair carries a ringtone request across permission dialogs and the system
     * settings screen; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Re-read in onStart from the podcast preferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused, so fast repeated mode changes replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for the player icons; applyThemeColors overwrites both colors before they are
     * used.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * serviceBound is set on connection and serviceBinding from bindService until onStop; together
     * they stop onStart and playTrack from binding twice and tell onStop to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Per-screen switches for the context menu and share action; onCreateItemContextMenu adds
     * entries only for enabled ones and onContextItemSelected checks them again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink, flipped on each blinkTimer tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread where dialogs may be
     * shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * once either by the service connection or by refreshTrackList.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs on the main thread when the playback service binds: refreshes the controls, starts the
     * paused blink, reconciles the service playlist with this one and then honours a pending
     * autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef, which can yield null, so
            // the checks below test audioService again rather than assuming the cast produced a
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar, title and buttons already match the
            // service before the playlists are reconciled.
            refreshPlayerControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: an empty service playlist receives this one, an equal one replaces the
            // activity's own object, and a different one is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give an empty service playlist the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means index changes made by the service show
                    // up in the list without copying; the adapter is pointed at the same object
                    // for the same reason.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over the generic first-track request, and
                // both are cleared after playing so a later reconnect does not restart playback.
                // If the playlist is still loading this branch is skipped and refreshTrackList
                // consumes the request instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn from the saved preferences, which may differ from the modes in the
            // service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service; it selects the shared cache file and then loads
     * this screen's cache on top, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;
            // switchFile comes before loadCache so the per-playlist cache is read after the shared
            // file has been selected.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache service also drops the loader session tied to it.
            playlistLoader = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing; it reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop and refreshPlayerControls starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            SeekBar seekBar = Audio324525.this.seekBar;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the label falls back to 0:00
                // instead of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The static helpers let code holding only an activity reference update its track-info state;
     * each resetting helper returns the value it just stored.
     */
    static void showTrackInfo(Audio324525 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio324525 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearUnfetchedAudioItem(Audio324525 audio) {
        audio.unfetchedAudioItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio324525 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }   // end if
            else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
            }   // end else if
        }   // end method onReceive
    }   // end SetRingtoneReceiver

    /**
     * Turns playback service broadcasts into UI changes; every broadcast is ignored while the
     * service is playing a different playlist, so another screen's player cannot change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the broadcast is not from the current playlist then return and ignore it
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant, because
                // valueOf throws for any other string and for null.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);

                switch (audioState) {
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again before
                        // resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is blanked, unless it already reads the no-track
                        // text, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While the service prepares, the now-playing text is shown and the play
                    // button is swapped for pause at once; the position resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Full refresh here so the seek bar gets the new track's duration and the
                        // progress poller restarts.
                        refreshPlayerControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blink so a paused player is visible at a glance;
                        // Stopped, Preparing and Playing all stop it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }   // end switch
                // Row states in the list follow playback state, so every state change redraws the
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }   // end if
            else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time label follow the position carried in the
                    // broadcast, which defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track string. When the service is stopped and a
                // real title is shown, the new text is replaced by an empty string: with a stopped
                // service and title Song A, an incoming Song B leaves the title blank.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText =  "";
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a broadcast without a message leaves the title as
                // it was.
                String errorText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }   // end method onReceive
    }   // end class AudioServiceReceiver

    /**
     * Background pass that lines up cache records with files on disk and with the service's
     * current track, then redraws the list if any record changed. The activity field must be
     * assigned before execute, since doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio324525 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Find out which settings allow files to be kept and queued downloads to be resumed.
                boolean keepCached = NetworkUtils.isCacheAllowed();
                boolean downloadQueued = NetworkUtils.isDownloadAllowed();

                // With a bound playback service the loop also rewrites playing, streaming and
                // paused states; without one, only file existence is checked.
                if (activity.audioService != null) {
                    // When the service plays another playlist, trackingCurrentTrack is false and
                    // the state updates further down skip every item.
                    boolean trackingCurrentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = trackingCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The cancel check runs before each item so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean itemMatches = item.matches(currentItem);

                        // Only items the cache service already tracks are examined; others cannot
                        // have a file or a download state.
                        if (activity.audioCacheService.isItemReady(uri)) {
                            CacheItem playlistItem = activity.audioCacheService.getItem(uri);

                            // Verify that downloaded files still exist
                            if (playlistItem.cached) {
                                if (!(keepCached && activity.cachedFileExists(playlistItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (playlistItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cachedFileExists(playlistItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState currentState = playlistItem.state;

                            // Resume the download of queued files
                            if (downloadQueued && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            // Items that are no longer the current track are marked as stopped
                            else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                    && (!trackingCurrentTrack || !itemMatches)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        /*
                         * Update the streaming state of the current item
                         */

                        if (trackingCurrentTrack && itemMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }   // end for
                }
                else {
                    // Without a playback service only the file checks run; the continue statements
                    // skip items that need no change so they do not set the changed flag.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isItemReady(uri)) {
                            CacheItem playlistItem = activity.audioCacheService.getItem(uri);

                            if (playlistItem.cached) {
                                if (keepCached && activity.cachedFileExists(playlistItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (playlistItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.cachedFileExists(playlistItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }   // end for
                }
            }   // end if

            // The flag is boxed as the task result; onPostExecute casts it back.
            return new Boolean(changed);
        }   // end doInBackground

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list alone, avoiding a redraw on
            // every pass.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }   // end onPostExecute
    }

    /**
     * Builds the share line for one item. A titled item becomes title, then artist, album and year
     * in parentheses joined by commas, then the URI for remote items; for example title Song,
     * artist Artist and album Album give Song (Artist, Album). An untitled item uses its URI
     * alone.
     */
    private String describeTrack(AudioItem item) {
        String trackString = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays unchanged.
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
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                trackString = title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                trackString = item.uri;
            }
        }

        // The result is always wrapped in the listening_to string, even when the track part is
        // empty.
        return getString(R.string.listening_to, trackString);
    }

    /**
     * Records the request first, because the permission result arrives later in
     * onRequestPermissionsResult and must know which track and which sound type were asked for.
     * With the storage permission already granted it dispatches at once and clears the pending
     * pair.
     */
    private void setRingtoneWithPermission(int requestCode, int itemNum) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = itemNum;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a dialog explains the request first and
            // only its positive button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code; Cancel or any other
                        // button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio324525.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // Without a rationale the permission is requested directly, reusing requestCode as
                // the permission request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing but
            // still clears the pending pair.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE :
                    startSetRingtone(itemNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION :
                    startSetRingtone(itemNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM :
                    startSetRingtone(itemNum, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                        "com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio324525_PlaylistManager.class);

        serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * Fills the track-info fields for the dialog. With metadata the title gets the stream title
     * after two line separators, for example Radio and Song give Radio, a blank line, then Song,
     * and a block lists status, listener counts and bitrate; artist, album and year are always
     * blanked so those rows stay hidden.
     */
    private void setStreamTrackInfo(AudioItem itemToShow, TrackMetadata trackMetadata) {
        String shoutcastText;

        // Metadata is compared by reference with the object TrackMetadata.empty() returns.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = (trackMetadata.getStreamTitle().length() > 0) ?
                    itemToShow.title + newline + newline + trackMetadata.getStreamTitle() : itemToShow.title;
            shoutcastText =
                    getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else {
            trackInfoTitle = itemToShow.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = itemToShow.description;
    }

    /**
     * Clears the fetch state right away, then posts the dialog work to the main-thread handler so
     * it runs on the UI thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem itemToShow, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        unfetchedAudioItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not just dismissed, so the next fetch gets a new
                // one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                setStreamTrackInfo(itemToShow, trackMetadata);
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasNewHtml(itemToShow.uri);
            }
        });
    }

    /**
     * Shuffle icon tint: SEQUENTIAL uses activeIconColor and SHUFFLE uses normalIconColor; any
     * other value takes the active tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = normalIconColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = normalIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }   // end if
    }   // end method updateShuffleIcon

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, redraws the icon,
     * saves the choice and shows the toast text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String newShuffleText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local one.
                // When the service already holds the same object the activity uses, that object
                // was just shuffled above, hasSameOrder is true and no second shuffle happens.
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode choice in preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                // Stored by enum name, which getShuffleMode later turns back with valueOf; commit
                // writes synchronously.
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (newShuffleText != null && newShuffleText.length() > 0) {
            showToast(newShuffleText);
        }
    }

    /**
     * Repeat icon: OFF shows the plain repeat icon in activeIconColor, ONE_TRACK shows the
     * repeat-one icon in normalIconColor, and ALL_TRACKS ends with the plain icon in
     * normalIconColor after the shared filter call below.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = normalIconColor;

            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeIconColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = normalIconColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = normalIconColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }   // end if
    }   // end method updateRepeatIcon

    /**
     * Applies the repeat mode to the service and to the activity's playlist, redraws the icon,
     * saves the name in preferences and shows the toast text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String newRepeatText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the repeat mode choice in preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (newRepeatText != null && newRepeatText.length() > 0) {
            showToast(newRepeatText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touches go to the cancel listener instead.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing and this activity's playlist is the service's;
     * otherwise play shows. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service turns the name into a path that is checked on disk.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * True for any non-null value that differs from mLastBadHtml; onPrepareDialog passes an item
     * URI here to decide whether to fetch stream metadata.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(mLastBadHtml));
    }

    /**
     * From Android M on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions return true without checking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request and explains why settings access is needed; OK opens the system
     * write-settings screen for this package, and the flow continues in onActivityResult under
     * REQUEST_CHANGE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int pendingRequest, int pendingItem) {
        pendingRequestCode = pendingRequest;
        pendingRequestTrack = pendingItem;

        // Display a rationale
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface. OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettingsIntent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(changeSettingsIntent, REQUEST_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                }   // end switch
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
     }

    /**
     * Hands the selected playlist to the service. When the service's playlist does not match the
     * activity's but is the same list as the selected one, the selected list first takes over the
     * service's current track, searched for again if the stored index points elsewhere. The
     * playback state is copied whenever the service had a playlist.
     */
    private void syncServicePlaylist(Playlist selectedPlaylist) {
        if (audioService != null && selectedPlaylist != null) {
            // Get the current playlist which is set in the audio service
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.checkState();

                if (!currentPlaylist.matches(playlist)) {
                    // A service playlist that neither matches nor is the same list belongs to
                    // something else, so the method returns without touching the service.
                    if (!currentPlaylist.isSameAs(selectedPlaylist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();

                    // The stored index is trusted only when it points to the service's current item
                    // in the new list too; otherwise the item is searched for again.
                    if (index == -1 || !AudioItem.areSame(selectedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The track selection has been changed; find the new selection.
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            // Search order: exact item first, then the URI; for example, a track
                            // that moved from index 3 to 5 in the new list is found at 5 and
                            // becomes the current index.
                            index = selectedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                // If an exact match is not found, find a match on the URIs.
                                index = selectedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index still at -1 fails isValidIndex, so the selected playlist keeps its
                    // own current index.
                    if (selectedPlaylist.isValidIndex(index)) {
                        selectedPlaylist.setCurrentIndex(index);
                    }
                }

                selectedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 here as everywhere a playlist is handed to the service.
            audioService.setPlaylist(selectedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the text and is shown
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
     * A hint of -1 means no toolbar swatch, so the normal color comes from the toolbar theme's
     * text color; any other hint is used as is. The active color is the theme's secondary color,
     * given normalIconColor as the second argument, and stays equal to the normal color when no
     * toolbar theme resolves.
     */
    private void applyThemeColors(int toolbarSwatchHint) {
        if (toolbarSwatchHint == -1) {
            // Fetch the toolbar theme
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        }
        else {
            normalIconColor = toolbarSwatchHint;
        }

        activeIconColor = normalIconColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), normalIconColor);
        }

        // Play, pause, previous, next and the time and title texts take the normal color, while
        // shuffle and repeat take the active color until their update methods retint them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalIconColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(normalIconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalIconColor);
        }
    }

    /**
     * Each precondition that fails shows a toast and returns: external storage mounted, a
     * playlist, a valid index and item, a non-live source, and a phone radio when a ringtone is
     * requested. Then SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void startSetRingtone(int pendingItem, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // Out-of-range indexes, including a pending -1, leave item null and end in the
        // could-not-get-item toast.
        if(playlist.isValidIndex(pendingItem)){
            item = playlist.getItem(pendingItem);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // The ringtone type needs a phone radio; notification and alarm sounds are allowed on any
        // device.
        if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item itself is put in the intent, together with the playlist folder and the sound
        // type.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

        ringtoneIntent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(ringtoneIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local current index, then hands the whole playlist to the service and sends a play
     * command for the index through startService. It binds when not yet bound; otherwise it
     * refreshes the controls directly.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem itemToPlay = null;

        // The adapter supplies the item; with no adapter yet, or no bound service, nothing is sent
        // and only the local index moves.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            itemToPlay = (AudioItem) adapter.getItem(trackIndex);
        }

        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);

            // startService delivers the play command even while the bind is still in progress.
            startService(intent);

            // Dropping the cached title view makes setTrackTitle look it up again on the next
            // refresh.
            titleView = null;   // Refresh the title and duration controls
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerControls();
            }
        }   // end if
    }   // end method playTrack

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * TITLE in lower case plus a suffix, for example Audio gives audio_event.
     */
    private static String getEventName(){
        return TITLE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * statusText keeps the shown title so it can be saved in the instance state and compared with
     * the no-track string; the view is looked up lazily.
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the item id is the track index and the group id is the action. The
     * track-info entry needs a non-null item; the ringtone entry needs the ringtone switch and a
     * phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int pendingItem) {
        if (playlist != null) {
            if (playlist.isValidIndex(pendingItem)) {
                AudioItem item = playlist.getItem(pendingItem);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, pendingItem,
                            0, R.string.audio_context_menu_track_info);
                }
                else {
                    // A null item still gets a generic header and the remaining entries, because
                    // the index was valid.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    boolean hasCellular = hasCellularService();

                    if (hasCellular) {
                        menu.add(1, pendingItem, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(2, pendingItem, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, pendingItem, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, pendingItem, 0, R.string.audio_context_menu_share);
                }
            }   // end if valid index
        }   // end if playlist not null
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 skips the switch and
        // goes straight to the base class.
        int selectedItem = item.getItemId();
        int menuItemId = item.getItemId();

        if (selectedItem != -1) {
            switch (item.getGroupId()) {
                case ID_CONTEXT_MENU_TRACK_INFO:
                    // Remembers the item and shows the progress dialog; onPrepareDialog starts the
                    // real fetch.
                    if (playlist != null) {
                        final AudioItem itemToFetch = playlist.getItem(selectedItem);

                        if (itemToFetch != null) {
                            // Start the background operation to fetch needed info
                            final boolean fetchingShoutcastInfo = itemToFetch.source.isLive();
                            unfetchedAudioItem = itemToFetch;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Settings access is checked first and the storage permission second;
                        // without settings access the chain detours through the system screen and
                        // resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, menuItemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, menuItemId);
                        }
                    }
                    break;
                case 2: // Notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, menuItemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, menuItemId);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, menuItemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, menuItemId);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(menuItemId);

                            // describeTrack supplies the text, with the app name as a fallback for
                            // an empty result, and the system share chooser receives it as plain
                            // text.
                            if (shareItem != null) {
                                String shareText = describeTrack(shareItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download and play: builds a play command for AudioService and wraps it in a
                // PendingIntent the cache service can fire when the download ends. The command
                // carries the track index, the playlist id, the manager action prefix, an optional
                // title, and a second PendingIntent that reloads the playlist file first.
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem newTrack = playlist.getItem(selectedItem);

                        if (newTrack != null && newTrack.isDownloadable() && !newTrack.source.isLive()) {
                            // Create a pending intent to start playing once the download is done
                            int trackToPlay = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String itemToPlay = newTrack.title;
                            Intent playIntent = new Intent(
                                                            "com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                                            null,
                                                            this,
                                                            AudioService.class);

                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", selectedItem);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio324525_PlaylistManager.getActionPrefix());
                            if (itemToPlay != null && !itemToPlay.isEmpty()) {
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", itemToPlay);
                            }
                            Intent loadIntent =
                                    Audio324525_PlaylistManager.createLoadIntent(
                                            this,
                                            PLAYLIST_FILENAME);
                            playIntent.putExtra(
                                    "com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));

                            PendingIntent pendingPlayIntent =
                                    PendingIntent.getService(
                                            this,
                                            trackToPlay,
                                            playIntent,
                                            0);

                            if (pendingPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly; otherwise an AUTOPLAY
                            // download intent with the same PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(newTrack.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", newTrack.uri);
                                cacheServiceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheServiceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem newTrack = playlist.getItem(selectedItem);

                        // Plain download for non-live, downloadable items, either by direct call
                        // or by a DOWNLOAD intent with AUTOPLAY false.
                        if (newTrack != null && newTrack.isDownloadable() && !newTrack.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(newTrack.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", newTrack.uri);
                                serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(selectedItem);
                        if (itemToCancel != null ) {
                            audioCacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_PLAY:
                // Group 15 shares the play branch.
                case 15: {
                    playTrack(selectedItem);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }   // end case ID_CONTEXT_MENU_PLAY
                case ID_CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ID_CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ID_CONTEXT_MENU_RESTART:
                    // On the current track of the service's playlist, restart seeks to zero and
                    // also clears the stored progress when the cache service is bound. On any
                    // other row only the stored progress is cleared, which needs the cache
                    // service. The list redraws when either branch ran.
                    if (audioService != null && playlist != null) {
                        boolean clearProgress = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                            }

                            clearProgress = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                            clearProgress = true;
                        }

                        if (clearProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_DOWNLOAD_DELETE:
                    // Delete works without a bound cache service by sending a DELETE intent.
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(selectedItem);
                        if (itemToDelete != null ) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(itemToDelete.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", itemToDelete.uri);

                                startService(serviceIntent);
                            }
                        }   // end if item not null
                    }   // end if playlist not empty
                    break;
                default:
                    return super.onContextItemSelected(item);
            }   // end switch
            // Any handled group consumes the event, even when its branch did nothing.
            return true;
        }   // end if
        return super.onContextItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray()  {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base class asks whether the parent screen can be reached, using the shared helper and
     * the material layout variant.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324525_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TITLE;
    }

    /**
     * Builds the screen: inflates the player controls, wires the buttons, sets up the list,
     * restores saved state, reads autoplay extras on a fresh start, and then obtains the playlist
     * from the manager service or from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean savedShowTrack = false;
        boolean savedWaitingForTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio324525_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id the inflated view keeps the id from its own layout, which
            // onToolbarSwatchReady later finds.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        // Show a list of the tracks in this playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // Restored values let a recreated activity show the same title and continue the track-info
        // dialog or fetch that was open.
        if (savedInstanceState != null) {
            savedShowTrack = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            showingTrackInfo = savedShowTrack;
            mLastBadHtml = savedInstanceState.getString(STATE_SAVE_INT_PLAYENDED);
            unfetchedAudioItem = (AudioItem) savedInstanceState.getParcelable(STATE_SAVE_OBJECT_STARTUPRUNNABLE);
            savedWaitingForTrackInfo = unfetchedAudioItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionAvailable = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // Intent extras are read only on first creation so a rotation does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager service is already loading or expanding, no second request is made; the
        // flags come from the saved state or are recomputed, and an ongoing expansion just
        // restarts the refresh animation.
        if (!Audio324525_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio324525_track_types, R.array.Audio324525_track_files);

            if (playlistExpandable) {
                // The playlist manager loads a saved playlist or expands it if needed.
                needRefreshAction = true;
                // A restored track-info dialog or pending fetch passes 0 as the age limit instead
                // of one day; otherwise the day limit applies.
                loadPlaylist(!savedShowTrack && !savedWaitingForTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else {
                // A non-expandable playlist is built on the main thread from the four resource
                // arrays with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = PLAYLIST_KEY;
                expander = expander.withResources(this, R.array.Audio324525_track_files, R.array.Audio324525_track_titles, R.array.Audio324525_track_descriptions, R.array.Audio324525_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();

                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio324525_track_types, R.array.Audio324525_track_files);
            }

            if (Audio324525_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the icon colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback service and registers the three receivers; onStop reverses each step, so
     * service calls and broadcast updates happen only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The flags stop a second bind while the first is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_LOADED");

            managerFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // The service may not be bound yet at this point, so this usually shows the no-track state
        // until onServiceConnected refreshes again.
        refreshPlayerControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the background an expandable playlist follows the manager's last status: an
     * expanded list is expanded again and a saved list is reloaded with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio324525_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saves the list scroll position and the current track every time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds and unregisters, and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio324525_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        stopRefreshAnimation();
    }

    /**
     * Cancelling the fetch keeps its callback from showing a dialog for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        unfetchedAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The share item is pinned to the action bar when enabled; the refresh item is kept only for
     * manager-owned playlists, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem action = menu.findItem(R.id.share);

            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                action.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionAvailable) {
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
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubmenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }   // end if shuffle menu item not null

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                // The default label shares the OFF body, so an unlisted mode checks the off entry.
                default:
                    case OFF:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }   // end if repeat menu item not null
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean processed = false;

        // The shuffle items leave processed false, so after setting the mode they also reach the
        // base class, whose answer is returned; the repeat items count as handled only when a
        // playlist exists.
        switch (item.getItemId()) {
        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist(); // Expand the playlist
            getEventName();
            getActivityTitleForAnalytics();

            processed = true;
            break;
        case R.id.share:
            String shareText = "";

            // Share text prefers the service's now-playing text plus the URI of a remote item;
            // otherwise it describes the playlist's current item, and with neither it falls back
            // to the app name.
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();

                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, currentTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

            startActivity(intent);

            processed = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);

                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);

                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);

                processed = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }

            processed = true;
            break;
        default:
        }   // end switch

        // Unhandled items return the base class result.
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }   // end method onOptionsItemSelected

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays the current
     * index, or 0 without a playlist. Previous and next go through the service when it plays this
     * playlist, otherwise they only move the local index. Shuffle toggles and repeat cycles modes.
     */
    @Override
    public void onClick(View view) {
        if(view == null){
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }   // end else if
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }   // end else if
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }   // end else if
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // isPlayingThisPlaylist already checked that audioService is non-null.
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }   // end else if
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }   // end else
        }   // end else if
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }   // end if
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }   // end else
        }   // end else if
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }   // end else if
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }   // end switch
        }   // end else if
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, the dialog fields, the dialog scroll offset read from the live view,
     * the menu flags and the title text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (unfetchedAudioItem != null) {
            outState.putParcelable(STATE_SAVE_OBJECT_STARTUPRUNNABLE, unfetchedAudioItem);
        }

        outState.putString(STATE_SAVE_INT_PLAYENDED, mLastBadHtml);
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionAvailable);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * For the info dialog, each field shows its heading, line and text when non-empty and hides
     * all three otherwise. For the progress dialog, each preparation starts the fetch that matches
     * the item's source.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // An empty or missing title shows the no-title string rather than a blank
                        // header.
                        titleView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View ShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView ShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (ShoutcastLineView != null) {
                            ShoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (ShoutcastTextView != null) {
                            ShoutcastTextView.setText(trackInfoShoutcast);
                            ShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (ShoutcastLineView != null) {
                            ShoutcastLineView.setVisibility(View.GONE);
                        }
                        if (ShoutcastTextView != null) {
                            ShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // an earlier scrollTo would meet a view with no content height
                                // yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }   // end if track info view not null
            }   // end if showing track info
        }   // end if dialog id == DIALOG_TRACK_INFO
        else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem itemToFetch = unfetchedAudioItem;

            if (itemToFetch != null) {
                // Live sources fetch stream metadata only when hasNewHtml accepts the URI;
                // otherwise the dialog opens at once with empty metadata.
                if (itemToFetch.source.isLive()) {
                    if (hasNewHtml(itemToFetch.uri)) {
                        unfetchedAudioItem = itemToFetch;

                        // Start the metadata task
                        Audio324525MetadataDownloadCallback metadataCallback = new Audio324525MetadataDownloadCallback(this, itemToFetch);
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { itemToFetch.uri });
                        return;
                    }

                    showTrackInfo(itemToFetch, TrackMetadata.empty());
                    return;
                }   // end if is live stream

                unfetchedAudioItem = itemToFetch;
                Audio324525TrackInfoLoadedCallback trackInfoCallback = new Audio324525TrackInfoLoadedCallback(this, itemToFetch);

                // Assets are opened by file descriptor, file entries by URI; both report to the
                // same callback.
                if (itemToFetch.isAsset()) {
                    // Start the asset info task
                    AssetMetadataTask assetTrackInfoTask = new AssetMetadataTask(trackInfoCallback);

                    trackInfoTask = assetTrackInfoTask;
                    try {
                        String file = itemToFetch.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI, for example
                        // folder music and file a.mp3 give music/a.mp3; a null or empty folder
                        // leaves the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;

                        assetTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        unfetchedAudioItem = null;
                        if (handler != null) {
                            handler.post(new Audio324525ShowTrackInfoRunnable(this, itemToFetch));
                        }
                        return;
                    }   // end try/catch
                }   // end if is asset

                // Start the file info task
                FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);

                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { itemToFetch.uri });
            }   // end if item not null
            else {
                // With no item, as after a restore where nothing was pending,
                // Audio324525UnableToGetTrackInfoRunnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio324525UnableToGetTrackInfoRunnable(this));
                }
            }   // end else
        }   // end else if dialog id == DIALOG_GETTING_TRACK_INFO
    }   // end method onPrepareDialog

    /**
     * The activity keeps each created dialog until removeDialog, so the info view is inflated once
     * while onPrepareDialog refills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both dismissal routes clear showingTrackInfo so the saved state no
                            // longer asks for the dialog.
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and discards
                        // the dialog; with no task running the dialog is simply cancelled.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            unfetchedAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }   // end switch

        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Back from the settings screen: with access granted the pending request continues to the
     * storage permission step, provided both pending values are set; without it the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestTrack);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
            default:
                break;
        }   // end switch

        super.onActivityResult(requestCode, resultCode, intent);
    }   // end method onActivityResult

    /**
     * A granted storage permission sets the sound type matching the request code for the stored
     * track; the pending pair is cleared afterwards for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }   // end switch

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the icon color goes to
     * applyThemeColors, where -1 again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    /**
     * True only with a bound service, a playlist, and the service playing that same list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, and with a playlist also
     * its playback state and current index, in the activity's own preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat name, defaulting to OFF; the stored string must be a valid constant
     * name or valueOf throws. The playlist and service fallbacks below run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // First, try to read the repeat mode from shared preferences
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String playlistModeName = preferences.getString(PREF_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(playlistModeName);
        }

        // If the repeat mode was not found, first try to read it from the current playlist and
        // if that fails, read it from the current service.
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

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // First, try to read the shuffle mode from shared preferences
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String playlistModeName = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        // If the shuffle mode was not found, first try to read it from the current playlist and
        // if that fails, read it from the current service.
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
     * Counts as cellular unless the phone type is NONE; without a TelephonyManager it returns
     * true.
     */
    private boolean hasCellularService() {
        boolean hasCellular = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasCellular;
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionAvailable = false;
        }
        else {
            startProgressWhenActionAvailable = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        boolean foundRefreshAction = refreshMenuItem != null;

        if (foundRefreshAction) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionAvailable = false;
    }

    /**
     * Stops the blink and makes the time visible, but only once the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no bound service or another playlist playing, the controls are disabled and reset to
     * the no-track state. Otherwise the seek bar takes the duration as maximum, the position and
     * total time are shown, the title is set only when none is shown, polling starts while
     * playing, and a seek listener is attached.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    int position = 0;

                    seekBar.setMax(duration);

                    // The service text replaces the title only when there is no view, no text, or
                    // the no-track string, so an error or status message already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }   // end if audio player has track
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out progress set by code; a user drag seeks only while
                        // this playlist is playing but always updates the time label.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            }   // end else playlist in service is this playlist
        }   // end if seekbar not null
    }   // end method refreshPlayerControls

    /**
     * The playlist is handed to the manager through setCurrentPlaylist, not through the intent, so
     * it must be set before startService runs.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                        "com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio324525_PlaylistManager.class);

        serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio324525_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Builds an empty expander playlist with the saved modes, hands it to the manager with the
     * four resource array ids and the file name, and asks for a save after expanding. The refresh
     * animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                        "com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio324525_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Audio324525_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324525_track_files);
        serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324525_track_titles);
        serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324525_track_descriptions);
        serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324525_track_types);
        serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter or points the existing one at the current playlist, scrolls to the saved
     * row, then consumes a pending autoplay once both the playlist and the service exist.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // Create a new adapter or give the existing one the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324525));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean trackingCurrentItem = playlist.isSameAs(audioService.getPlaylist());

            // Autoplay starts only when the service is stopped, or paused on another list; for
            // example, with AutoPlayTrack 2 and the service playing another list, nothing starts
            // and the request is still cleared.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !trackingCurrentItem)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (!autoPlayPending) {
            return;
        }
        else {
            boolean trackingCurrentItem = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped()
                    || (audioService.isPaused() && !trackingCurrentItem)) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Reacts to the manager service: loaded or expanded playlists replace the activity's playlist,
     * a failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist; a service without a playlist also counts as tracking.
                boolean trackingCurrentPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null) {
                        trackingCurrentPlaylist = true;
                    }
                    else {
                        trackingCurrentPlaylist = servicePlaylist.isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio324525_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    // Replace the activity's playlist with the playlist from the manager.
                    playlist = managerPlaylist;
                    // The saved modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The adopted playlist is written back through the manager right after
                    // loading.
                    savePlaylist();

                    if (trackingCurrentPlaylist) {
                        // trackingCurrentPlaylist can be true only when audioService was non-null,
                        // so this call cannot meet a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }   // end if manager playlist not null
            }   // endif playlist loaded
            else if ("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded; try expanding the playlist now.
                expandPlaylist();
            }   // end if playlist not loaded
            else if ("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as a load, except that nothing is saved here because the expansion
                // request already asked the manager to save, and the refresh animation stops at
                // the end.
                boolean trackingCurrentPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null) {
                        trackingCurrentPlaylist = true;
                    }
                    else {
                        trackingCurrentPlaylist = servicePlaylist.isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio324525_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    // Replace the activity's playlist with the playlist from the manager.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (trackingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }   // end if manager playlist not null

                stopRefreshAnimation();
            }   // end if playlist expanded
            else if ("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }   // end if playlist saved
            else if ("com.evnelia.moba.ml.yuassana.Audio324525.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }   // end switch
                }   // end if status not empty
            }   // end if error
        }   // end method onReceive
    }   // end class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
