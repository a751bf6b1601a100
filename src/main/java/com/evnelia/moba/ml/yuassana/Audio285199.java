/*
 * Drives one audio playlist screen: it builds or loads a Playlist from bundled resource arrays or
 * through Audio285199_PlaylistManager, shows it in a RecyclerView, and sends play, pause, stop,
 * skip and seek commands to a bound AudioService as intents. onStart binds the service and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds the service
 * and unregisters the receivers, so broadcasts only reach this screen between those two calls.
 * Service broadcasts are ignored unless the service is playing this screen's playlist; otherwise
 * they update the seek bar, times, title and play/pause buttons, alongside a one-second position
 * poll. Row context menus lead through permission and system-settings round trips to set
 * ringtones, and also share, download or delete cached tracks, or show track info in managed
 * dialogs. Shuffle and repeat modes are persisted in shared preferences and pushed to both the
 * local playlist and the service's playlist.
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

public class Audio285199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Id 3 is the
     * progress dialog, and preparing it starts the metadata fetch. Id 2 is the result dialog,
     * which onTrackInfoResult shows after removing dialog 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Receives the player service's local broadcasts; it is registered in onStart and unregistered
     * in onStop. Every broadcast is dropped when the service's playlist is not this screen's
     * playlist, so playback of another list never overwrites this screen's title, times or
     * buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                // valueOf throws for a state name it doesn't know and for a missing extra, so the
                // service must always send a valid PlaybackState name with this action.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // Stopped zeroes the bar and time and shows the play button. The title is
                        // then blanked unless it shows the no-track text, so a stopped screen
                        // keeps that text but drops a stale track name.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing text right away and zeroes the bar
                    // and time before a duration is known. The later Playing state does the full
                    // refresh through refreshPlaybackUi.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused flashes the elapsed time through the blink timer. Every other state
                    // stops the timer, which also forces the time view visible again so it is
                    // never left hidden mid-blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                    default:
                        break;
                }

                // The list is redrawn after every state change, so the rows are rebound against
                // the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar field is set. onStop clears
                // it and refreshPlaybackUi looks it up again, so updates that arrive in between
                // are skipped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. Otherwise, while the service
                // is stopped and the title shows something other than that string, an empty title
                // is used, so a stopped player doesn't display a track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title untouched; a present one replaces it until
                // the next title update from the service.
                String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Handles results from Audio285199_PlaylistManager, the service started by startPlaylistLoad,
     * expandPlaylist and savePlaylist. LOADED and EXPANDED both swap in the manager's current
     * playlist. NOT_LOADED falls back to expanding from the resource arrays, and that result
     * returns later as EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should receive the new list is decided against the old
                // playlist field before it is replaced below. It is true when the service has no
                // playlist or holds one that isSameAs this screen's list, and stays false when no
                // service is bound.
                boolean isActive = false;
                AudioService binder = audioService;

                if (binder != null) {
                    Playlist activePlaylist = binder.getPlaylist();

                    if (activePlaylist == null || activePlaylist.isSameAs(playlist)) {
                        isActive = true;
                    }
                }

                // The modes come from the stored preferences, not from the loaded file, so the
                // last shuffle and repeat choice wins over whatever the saved playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio285199_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist carries the service's selected track and playback state into
                    // the new list before the adapter shows it, and savePlaylist writes the list
                    // back through the manager. The EXPANDED branch below repeats these steps
                    // without saving, because expandPlaylist already sets SAVE_AFTER_EXPANDING on
                    // its request.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    refreshModeIcons();
                    savePlaylist();

                    if (isActive) {
                        // startIndex is reset to 0 each time a playlist is handed to the service,
                        // here and after every other setPlaylist call in this class.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        // A paused session of this playlist resumes the time blink here, because
                        // refreshPlaybackUi never starts it.
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a new one is built from the resource
                // arrays through the manager.
                expandPlaylist();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActive = false;
                AudioService binder = audioService;

                if (binder != null) {
                    Playlist activePlaylist = binder.getPlaylist();

                    if (activePlaylist == null || activePlaylist.isSameAs(playlist)) {
                        isActive = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio285199_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    refreshModeIcons();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops once expansion finishes, whether or not the manager
                // returned a playlist.
                stopRefreshAnimation();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field, so the title is not touched.
                // valueOf throws on an unknown name, so the extra must carry a PlaylistStatus
                // name. Only an expansion error needs handling, to stop the spinner that
                // expandPlaylist started.
                String statusText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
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
     * Background pass that reconciles each playlist item's cache entry with the files on disk, the
     * two network flags and the service's playback. It returns Boolean true if it changed any
     * entry, so that onPostExecute can redraw the list. It reads activity fields directly from the
     * worker thread. onStop cancels it, and each loop checks isCancelled before every item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio285199 activity = Audio285199.this;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The two flags gate different things. The first decides whether a downloaded file
                // may stay marked as cached; the second decides whether QUEUED items may start
                // downloading.
                boolean cellularAllowed = NetworkUtils.isCacheAllowed();
                boolean wifiAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service is on another playlist, its current item is not used.
                    // isCurrent is then computed against AudioItem.empty() instead.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;

                    if (isPlayingCurrentPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(currentTrack);
                            CacheItem cacheItem;
                            CacheItem.CacheState state;

                            // Only entries that the cache service reports as ready are reconciled
                            // here. The playback mirroring further down runs for every non-null
                            // item, ready or not.
                            if (activity.cacheService.isItemReady(key)) {
                                cacheItem = activity.cacheService.getItem(key);

                                // A cached entry loses its flag when caching isn't allowed or its
                                // file is gone. An uncached DOWNLOADED entry is flagged when
                                // caching is allowed and the file exists, and is reset to NONE
                                // otherwise; that branch always counts as a change.
                                if (cacheItem.cached) {
                                    if (!cellularAllowed || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cellularAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                state = cacheItem.state;

                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live source. A QUEUED
                                // item is left unchanged when downloads are disallowed.
                                if (wifiAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingCurrentPlaylist || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that isn't the
                                    // service's current item of this playlist is set to STOPPED,
                                    // clearing a mark left by an earlier track.
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item's entry mirrors the service: PLAYING, STREAMING
                            // when the service streams, or PAUSED. A stopped service leaves the
                            // entry as it is.
                            if (isPlayingCurrentPlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        state = CacheItem.CacheState.PLAYING;

                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        }

                                        activity.cacheService.setItemState(key, state);
                                        result = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;

                                        activity.cacheService.setItemState(key, state);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the cached-flag reconciliation runs. No
                    // downloads start and no playback states are written.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.isItemReady(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                CacheItem.CacheState state = cacheItem.state;

                                if (cacheItem.cached) {
                                    if (!cellularAllowed || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                }
                                else if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cellularAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Wrapped as Boolean because this raw AsyncTask passes its result as Object;
            // onPostExecute casts it back.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never touches the list, and a pass that changed nothing skips the
            // redraw.
            if (!isCancelled()) {
                if ((Boolean)result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAccentColor. The share fallbacks later pass
     * it to AppInfo.getAppName.
     */
    int appResId = -1;
    /**
     * showingTrackInfo and the info* strings hold the track info dialog's state.
     * onSaveInstanceState stores them and onCreate restores them, so onPrepareDialog can refill
     * the dialog after recreation.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;
    /**
     * isNewHtml compares an item's uri with this value. A live item whose uri equals it skips the
     * metadata download and shows empty metadata. Declared volatile for visibility across threads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set from the context menu and cleared when a
     * result arrives, when the progress dialog is cancelled, or in onDestroy. It is saved across
     * recreation, and when restored it makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View infoDialogView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Builds the analytics event name from the lowercased type. For example, "Audio" gives "audio"
     * + "_" + "event" = "audio_event".
     */
    private static String getAnalyticsEvent() {
        String eventName = "event";
        String type = "Audio";

        if (type != null) {
            eventName = type.toLowerCase() + "_" + eventName;
        }
        return eventName;
    }

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable queries it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Null until cacheConnection connects. The download and delete actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheSession;
    /**
     * onStop cancels and clears this task.
     */
    private CacheSyncTask cacheSyncTask;
    private int themeColor;

    private Playlist playlist;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;

    private ImageButton pauseButton;
    private SeekBar seekBar;
    private ImageButton playButton;

    /**
     * Mirrors the last text passed to setTrackTitle. It survives recreation through the bundle,
     * and it is compared with the no-track string to decide whether service updates may overwrite
     * the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Callers check it
     * before use, because the service may not have connected yet.
     */
    private AudioService audioService;
    private Toast toast = null;
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so that a bind still in progress isn't repeated, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Reset to false in onCreate and cleared whenever autoplay is consumed. While true, a ready
     * playlist with a bound service starts track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * These flags gate which context menu entries are offered and acted on. showShareOption
     * controls the toolbar share item instead.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareOption = true;
    /**
     * True when the resource arrays need expansion through the playlist manager. needRefresh then
     * keeps the refresh menu item, and onStop and onRestart save or reload the list.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu starts the animation once refreshItem is found.
     */
    private boolean progressActive;
    /**
     * -1 means nothing is pending. These fields carry the ringtone request type and the row
     * through the permission dialog and the system write-settings screen, whose results arrive
     * later in onRequestPermissionsResult and onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The blink runnable flips this after each tick, so the elapsed-time view alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    private MenuItem refreshItem;
    private final Handler handler = new Handler();
    /**
     * BlinkTimer drives the runnable below. startBlink and stopBlink only start and stop it, and
     * stopBlink also leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set to true when the instance is retained across a configuration change, and cleared in
     * onPause.
     */
    private boolean retainedInstance;

    /**
     * The row index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
     * fresh start, so recreation after a rotation doesn't replay the track, and it is reset to -1
     * once used.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * On connect, the playlists are reconciled. If the service has no playlist or an empty one, it
     * gets this screen's list without autoplay. If it already holds the same list, the screen
     * adopts the service's instance, so both share one object's selection and order. Pending
     * autoplay then starts, with an explicit track taking priority over track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceRef; the null checks below allow for
            // an empty result.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Example: launched with AutoPlayTrack 2, the connection plays row 2 and resets
                // autoPlayTrack to -1, so refreshAdapter won't play it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            refreshModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, points the cache service at its data file and loads this screen's own cache
     * file. A disconnect drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio285199_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Polls the service position once a second and reschedules itself only while isPlaying stays
     * true; refreshPlaybackUi schedules the first run. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from the title and, in parentheses and separated by commas, whichever of
     * album, artist and year are non-empty, then adds the uri for remote items, all inside the
     * listening_to format. Example: a local item titled Song with no album, artist Band and year
     * 1999 gives Song (Band, 1999). A titleless item uses its uri, or an empty text when that is
     * empty too.
     */
    private String getListeningText(AudioItem item) {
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
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                }
                else {
                    text = title;
                }

                // The uri is added only when there is a title; a titleless item already uses the
                // uri as its whole text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step after write-settings access: it ensures WRITE_EXTERNAL_STORAGE, then sets the
     * chosen row as ringtone, notification sound or alarm sound. When the permission is missing it
     * returns early and leaves the pending fields set, so onRequestPermissionsResult can finish
     * with pendingItemIndex. When the permission is granted it acts at once and clears them.
     */
    private void requestSetRingtone(int requestCode, final int contextMenuIndex) {
        int permission = ContextCompat.checkSelfPermission(Audio285199.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pendingRequestCode = requestCode;
        pendingItemIndex = contextMenuIndex;

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog explains first and only
            // its OK button asks for the permission. Cancel or dismiss forgets the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio285199.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons of showConfirmDialog, so the button is
                        // told apart by which.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio285199.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, confirmListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(Audio285199.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
            return;
        }

        // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
        // other code only clears the pending fields.
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE:
                setRingtone(contextMenuIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                setRingtone(contextMenuIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                setRingtone(contextMenuIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 0 or 24*60*60*1000 =
     * 86,400,000 ms, which is one day, as the maximum age.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.action.LOAD",
            null, this, Audio285199_PlaylistManager.class);

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio285199_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Fills the info dialog fields from the item and optional stream metadata. With metadata, a
     * non-empty stream title is added after two line separators, and the status text lists the
     * online state, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastStatus = "";

        // This is a reference comparison, so only the instance returned by TrackMetadata.empty()
        // counts as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            if (metadata.getStreamTitle().length() > 0) {
                infoTitle = item.title + newline + newline + metadata.getStreamTitle();
            }
            else {
                infoTitle = item.title;
            }

            shoutcastStatus  = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
            shoutcastStatus += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
            shoutcastStatus += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
            shoutcastStatus += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
            shoutcastStatus += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            infoTitle = item.title;
        }

        infoShoutcast = shoutcastStatus;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Completion path for metadata results. It clears the task and the pending item at once, then
     * posts the dialog switch to the handler, so the progress dialog is removed before the info
     * dialog is prepared and shown.
     */
    private void onTrackInfoResult(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry point that forwards to the private instance method, so other classes in the
     * package can deliver results.
     */
    static void onTrackInfoResult(Audio285199 audio, AudioItem item, TrackMetadata metadata) {
        audio.onTrackInfoResult(item, metadata);
    }

    /**
     * SEQUENTIAL and any unexpected mode use the accent color, and SHUFFLE uses the normal color;
     * applyThemeColor sets both colors. Only SEQUENTIAL and the default case replace the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color = normalColor;

            switch (shuffleMode) {
                case SHUFFLE:
                    color = normalColor;
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and, separately, to the service's playlist, since
     * they can be different objects; SHUFFLE reorders each one. The service's list is not shuffled
     * again when hasSameOrder reports that it already matches the local order. The choice is
     * stored under PLAYLIST_MODE so that getShuffleModePref returns it next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean skipShuffle = false;

                if (playlist != null) {
                    if (activePlaylist.hasSameOrder(playlist)) {
                        skipShuffle = true;
                    }
                }

                if (!skipShuffle) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the preference is stored before the toast and
                // before any later read of the mode.
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * OFF uses the accent color. ONE_TRACK and ALL_TRACKS use the normal color, and ONE_TRACK also
     * gets the repeat-one drawable. Any other value uses the accent color and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = normalColor;

            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio285199.this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat mode reaches the service through setRepeatMode rather than through
     * its playlist object. It then goes to the local playlist, the icon and the REPEAT_MODE
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * One listener handles both buttons; the cancel listener covers back presses and taps outside
     * the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at
     * cacheService.getItemPath(name) exists on disk.
     */
    private boolean hasCachedFile(String itemSrc) {
        boolean result = false;

        if (cacheService != null && itemSrc != null && itemSrc.length() > 0) {
            File file = new File(cacheService.getItemPath(itemSrc));

            if (file.exists()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Records the pending request and offers to open the system write-settings screen for this
     * package. That screen's result returns to onActivityResult with request code 50, which goes
     * on to requestSetRingtone if access was granted.
     */
    private void requestWriteSettings(int requestCode, final int contextMenuIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = contextMenuIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. When the service's list no longer
     * matches this screen's list but isSameAs the new one, the selected index is carried over. The
     * new list also takes the service's playback state. If the service's list is a different
     * playlist altogether, it returns without handing anything over.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist != null) {
                    Playlist.checkState();

                    if (!activePlaylist.matches(playlist)) {
                        if (!activePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }

                        // Example: the service is on index 3 and the reloaded list gained a track
                        // at the top. newPlaylist.getItem(3) is then not the playing item, so
                        // indexOf finds it at 4 and 4 becomes current. If indexOf fails,
                        // indexOfUri matches by uri instead.
                        int selectedIndex = activePlaylist.getCurrentIndex();

                        if (selectedIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                            AudioItem current = audioService.getCurrentItem();
                            if (current != null) {
                                selectedIndex = newPlaylist.indexOf(current);

                                if (selectedIndex == -1) {
                                    selectedIndex = newPlaylist.indexOfUri(current.uri);
                                }
                            }
                            else {
                                selectedIndex = -1;
                            }
                        }

                        // An index of -1 or out of range leaves the new list's current index as it
                        // was loaded.
                        if (newPlaylist.isValidIndex(selectedIndex)) {
                            newPlaylist.setCurrentIndex(selectedIndex);
                        }
                    }

                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * One Toast is created on first use and reused, so rapid mode toggles replace its text instead
     * of queuing several toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means the normal color is derived from the toolbar theme's text color; any other value is
     * used directly. The accent color is then derived from the toolbar theme and the normal color.
     * Controls get the normal color, and the shuffle and repeat indicators get the accent color.
     */
    private void applyThemeColor(int themeColor) {
        ImageView imageView;

        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(Audio285199.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(Audio285199.this, toolbarTheme));
                normalColor = themeColor;
            }
        }
        else {
            normalColor = themeColor;
        }

        // The accent color starts equal to the normal color, so it keeps that value when no
        // toolbar theme attribute resolves.
        accentColor = normalColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(Audio285199.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The parameter is reused here to hold the resolved toolbar theme, which is passed
            // with the normal color to getSecondaryColor.
            themeColor = ThemeUtils.resolveTheme(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryColor(themeColor, normalColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Last step before SetRingtoneService. It checks that external storage is mounted, that the
     * row exists and isn't a live stream, and that a phone is present when the call ringtone is
     * set; notification and alarm sounds are allowed without one. Each failure shows a long toast
     * instead.
     */
    private void setRingtone(int contextMenuIndex, int ringtoneType) {
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isExternalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(contextMenuIndex)) {
                    item = playlist.getItem(contextMenuIndex);
                }

                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeName = getTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached in the field on first use.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects the row in the local list. If the adapter yields an item and the service is present,
     * it hands the playlist to the service and starts it with the play action and TRACK_INDEX. The
     * title view is dropped so that the next setTrackTitle finds it again. If the service is not
     * yet bound, the same intent is used to bind; otherwise the UI refreshes at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }

        if (track != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The view is looked up lazily; onStop does not clear this field.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager constants; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int resId = R.string.ringtone;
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
     * statusText is updated even when the view can't be found, so comparisons elsewhere use the
     * last requested title.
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

    /**
     * Builds a playlist without resource arrays, with the stored modes and this class name as its
     * id, and publishes it as the manager's current playlist. It then asks the manager service to
     * fill the list from the four resource arrays and save it to the JSON file. The result arrives
     * as PLAYLIST_EXPANDED; the spinner starts now.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio285199_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio285199/playlist_771580_688754_285199";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModePref();
        expander.repeatMode = this.getRepeatModePref();
        expander.id = this.getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio285199_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio285199_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio285199_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio285199_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio285199_track_types);

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio285199_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it on later calls, then
     * restores the saved scroll row. Afterwards it consumes any pending autoplay request if the
     * service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio285199));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from getPrefs; savePlaybackState
        // writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        boolean isCurrentPlaylist = false;

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                isCurrentPlaylist = playlist.isSameAs(activePlaylist);

                // Autoplay fires only when the service is stopped, or paused on a different
                // playlist, so opening the screen never interrupts playback that is running.
                // autoPlayTrack is consumed even when it doesn't fire.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                Playlist activePlaylist = audioService.getPlaylist();
                isCurrentPlaylist = playlist.isSameAs(activePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared whenever a playlist and a service both exist, whether or not autoplay fired.
            pendingAutoPlay = false;
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * A named preference file, separate from this activity's getPreferences file; it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.evnelia.moba.ml.yuassana.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf never returns null and throws on an
     * unknown name, so the fallback to the playlist, the service or OFF applies only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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

    /**
     * Same pattern as getRepeatModePref, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index in this activity's own preferences. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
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
     * True only when the service and a local playlist both exist and isSameAs reports the
     * service's list as this one. This check gates the service broadcasts, seeking and the
     * play/pause buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                if (playlist.isSameAs(activePlaylist)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private static final int REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * PHONE_TYPE_NONE means there is no telephony radio. A missing TelephonyManager is treated as
     * a phone being present.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhone = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else {
            // The menu item does not exist yet; start once the options menu is created.
            progressActive = true;
        }
    }

    /**
     * Also looks the seek bar up again if onStop cleared it.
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

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Rebuilds all playback controls from the service. With this playlist active, it enables
     * seeking, sets the maximum to the duration, shows the position and times, keeps a title that
     * already shows real text, starts polling while playing and installs the seek listener.
     * Otherwise the controls are disabled and zeroed and the title shows no-track. It always looks
     * up the seek bar again, since onStop clears the field.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);

                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());

                        // The service text replaces the title only when there is no title view
                        // yet, no status text, or the status is the no-track text, so an error or
                        // metadata title that is already shown stays.
                        if (titleView == null || statusText == null || (statusText != null && statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        String positionString = "0:00";
                        int position = audioService.getPosition();

                        if (position != -1) {
                            seekBar.setProgress(position);
                            positionString = TimeFormatter.format(position);
                        } else {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime(positionString);

                        // A duration of -1 shows 0:00 as the total time.
                        String totalTimeString = "0:00";
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            totalTimeString = TimeFormatter.format(duration);
                        }

                        setTotalTime(totalTimeString);

                        // The first poll starts one second after the refresh; progressRunnable
                        // then reschedules itself.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only while this playlist is the service's.
                            // Programmatic setProgress calls from polling arrive with fromUser
                            // false and are ignored here.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    };

                    seekBar.setOnSeekBarChangeListener(listener);

                    updatePlayPauseButtons(audioService.isPlaying());
                }
                else {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);

                    updatePlayPauseButtons(false);

                    setCurrentTime("0:00");
                    setTotalTime("0:00");
                    setTrackTitle(getString(R.string.no_track));

                    stopBlink();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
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
     * The manager takes the playlist from its static current slot, so the slot is set before the
     * SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.action.SAVE",
            null, this, Audio285199_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio285199_playlist.json");
        Audio285199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is on this playlist. Example: with the service playing another list, isPlaying is
     * true but play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingOrPaused = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingOrPaused) {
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
            if (isPlayingOrPaused) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The icons follow the stored preferences, not the playlist objects.
     */
    private void refreshModeIcons() {
        Playlist.ShuffleMode shuffleMode = this.getShuffleModePref();
        updateShuffleIcon(shuffleMode);
        Playlist.RepeatMode repeatMode = this.getRepeatModePref();
        updateRepeatIcon(repeatMode);
    }

    /**
     * Negative positions are ignored; a tap plays the row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id encodes the action and its item id the row position;
     * onContextItemSelected reads both back. The ringtone entry appears only on devices with phone
     * hardware.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtone) {
                    if (hasPhoneHardware()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (showNotification) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarm) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio285199_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettings. If access is
     * now granted and a request is still pending, requestSetRingtone goes on to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingItemIndex != -1) {
                        requestSetRingtone(pendingRequestCode, pendingItemIndex);
                    }
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            AudioService binder = null;
            int id = v.getId();

            // Play hands this screen's playlist to the service and starts the current row, or row
            // 0 when there is no playlist.
            if (id == R.id.play) {
                binder = audioService;
                if (binder != null) {
                    binder.setPlaylist(playlist);
                    binder.startIndex = 0;
                    Intent intent = new Intent(binder.getPlayAction(), null, this, binder.getClass());
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                binder = audioService;
                if (binder != null) {
                    Intent intent = new Intent(binder.getPauseAction(), null, this, binder.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                binder = audioService;
                if (binder != null) {
                    Intent intent = new Intent(binder.getStopAction(), null, this, binder.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next go to the service as
                // rewind and skip actions. Otherwise only the local selection moves and the list
                // redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    binder = audioService;
                    Intent intent = new Intent(binder.getRewindAction(), null, this, binder.getClass());
                    startService(intent);
                }
                else {
                    Playlist plist = playlist;
                    if (plist != null) {
                        plist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    binder = audioService;
                    Intent intent = new Intent(binder.getSkipAction(), null, this, binder.getClass());
                    startService(intent);
                }
                else {
                    Playlist plist = playlist;
                    if (plist != null) {
                        plist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference, so it flips whichever mode was saved
                // last.
                Playlist.ShuffleMode shuffleMode = this.getShuffleModePref();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = this.getRepeatModePref();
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Item id -1 means no row position; such items and unknown groups go to the base class.
        if (itemId != -1) {
            int groupId = item.getGroupId();

            // Groups 1-4 and 6 come from this activity's context menu; 11-19 from the list rows.
            switch (groupId) {
                case 1:
                    if (showRingtone) {
                        // Ringtone, notification and alarm share a two-step chain: write-settings
                        // access first, then the storage permission inside requestSetRingtone.
                        if (canWriteSettings()) {
                            requestSetRingtone(REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            requestSetRingtone(REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
                        }
                        else {
                            requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            requestSetRingtone(REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
                        }
                        else {
                            requestWriteSettings(REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            // The share text comes from the row's metadata. A missing item or
                            // playlist shows a toast instead, and nothing is sent.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(Audio285199.this, appResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Selecting info records the row as pending and shows the progress
                            // dialog; onPrepareDialog for that dialog starts the fetch.
                            audioItem.source.isLive();
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it once the download finishes.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                // Fresh request codes from IdGenerator keep each PendingIntent
                                // distinct. PendingIntent matching ignores extras, so a reused
                                // code could return an earlier intent with stale track data.
                                int requestCode = IdGenerator.next();
                                Playlist queuePlaylist = playlist;
                                String title = audioItem.title;

                                // This PLAY intent is not sent now. It is wrapped in a
                                // PendingIntent and passed with the download request as its
                                // autoplay intent, carrying the playlist id, the manager prefix
                                // and a playlist reload intent.
                                Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                    null, this, AudioService.class);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                                if (queuePlaylist != null) {
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", queuePlaylist.id);
                                }

                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio285199_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio285199_PlaylistManager.createLoadIntent(this, "Audio285199_playlist.json");
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent successPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                                // Without a bound cache service, the same request goes to
                                // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set to
                                // true.
                                if (successPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, successPendingIntent);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", successPendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    String msg = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                // Download only; the intent path sets AUTOPLAY to false.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    final String uri = audioItem.uri;
                                    Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", uri);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist activePlaylist = audioService.getPlaylist();

                        boolean isActive = false;

                        // Pause and stop act only when the row is the current item of the playlist
                        // the service is playing.
                        if (playlist.isSameAs(activePlaylist)) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isActive = true;
                            }
                        }

                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist activePlaylist = audioService.getPlaylist();

                        boolean isActive = false;

                        if (playlist.isSameAs(activePlaylist)) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isActive = true;
                            }
                        }

                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset the playback position of the item.
                    if (audioService != null && playlist != null) {
                        Playlist activePlaylist = audioService.getPlaylist();

                        boolean isActive = false;
                        boolean changed = false;
                        if (playlist.isSameAs(activePlaylist)) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isActive = true;
                            }
                        }

                        // The current item also seeks to 0. Any item has its stored progress reset
                        // when the cache service is bound. The list redraws only if something
                        // changed.
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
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
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes the cached copy, either directly or through a DELETE
                                // intent when the cache service isn't bound.
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                final String uri = audioItem.uri;
                                Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons and restores the dialog and title state from
     * the bundle. It then either starts loading an expandable playlist through the manager or
     * builds a playlist at once from resources, and finally loads the ad and applies the theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio285199_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id instead of replacing it with the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appResId == -1) {
            appResId = AppInfo.getAccentColor(this);
        }

        boolean shouldBootstrapDownload = false;

        if (savedInstanceState != null) {
            // A showing info dialog or a pending info fetch makes the playlist load below use a
            // max age of 0.
            shouldBootstrapDownload = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingInfoItem != null) {
                shouldBootstrapDownload = true;
            }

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

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so recreation doesn't replay the requested track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is still working, only the flags are set, and the running operation's
        // broadcast supplies the playlist later.
        if (!Audio285199_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio285199_track_types,
                R.array.Audio285199_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                if (showingTrackInfo || shouldBootstrapDownload) {
                    startPlaylistLoad(0);
                }
                else {
                    startPlaylistLoad(24 * 60 * 60 * 1000);
                }
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio285199/playlist_771580_688754_285199";
                expander = expander.withResources(this, R.array.Audio285199_track_files,
                    R.array.Audio285199_track_titles,
                    R.array.Audio285199_track_descriptions,
                    R.array.Audio285199_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleModePref();
                expander.repeatMode = this.getRepeatModePref();
                expander.id = this.getClass().getName();

                // A non-expandable list comes straight from the four resource arrays and is shown
                // at once, without the manager.
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio285199_track_types,
                    R.array.Audio285199_track_files);
                // After recreation the restored flag is kept; only a fresh start computes it
                // again.
                needRefresh = playlistExpandable;
            }

            if (Audio285199_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(Audio285199.this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies palette
        // colors.
        applyThemeColor(-1);
    }

    /**
     * Creates each of the two managed dialogs once; onPrepareDialog fills their content each time
     * they are shown. Dismissing the info dialog clears showingTrackInfo, so the dialog isn't
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio285199.this).
                    setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog pd = new ProgressDialog(Audio285199.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so it is built again next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when needRefresh is set. If an animation was requested before
     * the menu existed, progressActive starts it now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = super.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if (showShareOption) {
            shareItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Cancels any metadata fetch so that its task is stopped before the activity goes away, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String msg = null;
        boolean result = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position and playback state first, then expands the
            // playlist again from resources.
            case R.id.refresh:
                savePlaybackState();
                result = true;
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String textToShare = "";

                // Sharing prefers the service's now-playing text, skips the no-track text, and
                // adds the uri for remote items. Otherwise the local current item is described,
                // and the final fallback names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            textToShare = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += currentItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            textToShare = getListeningText(playlist.getCurrentItem());
                        }
                    }
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat menu entries need a playlist; without one the item falls through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                AudioService binder = audioService;
                if (binder != null) {
                    Intent intent = new Intent(binder.getStopAction(), null, this, binder.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the scroll position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills each section, hiding the
     * heading, divider and text when the value is empty. For the progress dialog it starts the
     * right metadata task for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (infoDialogView != null) {
                        TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);

                        if (textView != null) {
                            // A missing or empty title shows the no-title text.
                            String title = getString(R.string.track_has_no_title);

                            if (infoTitle != null) {
                                if (infoTitle.length() > 0) {
                                    title = infoTitle;
                                }
                            }
                            textView.setText(title);
                        }

                        View heading = infoDialogView.findViewById(R.id.artist_heading);
                        View line = infoDialogView.findViewById(R.id.artist_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.artist_text);

                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = infoDialogView.findViewById(R.id.album_heading);
                        line = infoDialogView.findViewById(R.id.album_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.album_text);

                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = infoDialogView.findViewById(R.id.year_heading);
                        line = infoDialogView.findViewById(R.id.year_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                        line = infoDialogView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = infoDialogView.findViewById(R.id.description_heading);
                        line = infoDialogView.findViewById(R.id.description_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posting the scroll makes it run after the dialog lays out
                                    // the new text, restoring the position saved in
                                    // onSaveInstanceState.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live items fetch stream metadata unless their uri equals lastBadHtml; in
                    // that case empty metadata is shown at once.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingInfoItem = item;
                            Audio285199MetadataDownloadCallback callback = new Audio285199MetadataDownloadCallback(this, item);

                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                        else {
                            onTrackInfoResult(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        this.pendingInfoItem = item;
                        Audio285199TrackInfoLoadedCallback callback = new Audio285199TrackInfoLoadedCallback(this, item);

                        // Asset items open a descriptor under the playlist folder. For example,
                        // folder audio and uri a.mp3 give audio/a.mp3; with no folder, the uri is
                        // used as it is.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String path = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !("".equals(audioFolder))) {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{ fd });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio285199ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Other items are read by FileInfoTask from their uri.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else {
                    // Without a pending item, Audio285199UnableToGetTrackInfoRunnable is posted
                    // instead of starting a task.
                    if (handler != null) {
                        handler.post(new Audio285199UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences each time
     * the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);

        if (submenu != null) {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleModePref();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenu = menu.findItem(R.id.repeat_mode);

        if (submenu != null) {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatModePref();
                int id = R.id.repeat_mode_off;
                switch (repeatMode ) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_FOR_RINGTONE:
                // grantResults can be empty when the request is interrupted, so both the length
                // and the first result are checked. The pending fields are cleared afterwards in
                // every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED expands the list again, SAVED reloads it with a one-day
     * max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio285199_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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
        Object object = super.onRetainCustomNonConfigurationInstance();
        retainedInstance = true;
        return object;
    }

    /**
     * Saves the dialog state, the info scroll position while the dialog is up, the menu flags and
     * the title. The keys must match those that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service and registers the three local receivers, each only if not already
     * done, then refreshes the UI from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio285199.this);

        // Binding happens once: serviceBinding blocks a second bind while the connection is
        // pending, and onStop clears both flags after unbinding.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio285199.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds and unregisters everything onStart set up, and drops the cached views so they are
     * looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio285199_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            // unbindService pairs with the bind started in onStart or playTrack; both flags are
            // reset so that onStart binds again.
            serviceBound = serviceBinding = false;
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

        stopBlink();
        // titleView and seekBar are cleared because setTrackTitle and refreshPlaybackUi look them
        // up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Paints the music controls bar with the palette's normal color when one was found (-1 means
     * none), then recolors the controls from the dark color.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int darkColor) {
        if (normalColor != -1) {
            themeColor = normalColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }

        applyThemeColor(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
