/*
 * Runs an audio player screen: a track list in a RecyclerView plus play, pause, previous, next,
 * shuffle and repeat controls that command a bound AudioService and, when bound, an
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from a
 * playlist manager service that loads, expands and saves it and answers by local broadcast. The
 * receivers copy each result into the shared playlist field and hand it to the player. Player
 * broadcasts and a one-second runnable keep the controls current. onStart binds and registers and
 * onStop undoes both, so the receivers act only while the screen is started.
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
 * Activity for an audio station.
 */
public class Audio318248 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receiver for audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * This method is called when a broadcast is received for which this receiver is filtering.
         *
         * @param   context
         *          The context in which the receiver is running.
         *
         * @param   intent
         *          The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String state;
            int seekPosition;
            String text;
            RecyclerView.Adapter adapter;

            // Each recognised action runs one branch that returns, so a broadcast is handled by at
            // most one branch.
            action = intent.getAction();
            // Broadcasts for a playlist other than this activity's are ignored.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The STATE extra holds an enum constant name that valueOf turns into a PlaybackState;
            // a missing extra or a name that is not a constant makes valueOf throw, so the player
            // must always send a valid name.
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // A track being prepared shows the pause button and resets the seek bar and
                    // current time to zero, because the new track has no position yet; the title
                    // is taken from the player's now-playing text when a player is bound.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // onStop clears the cached seek bar, so a Stopped broadcast arriving after a
                    // restart looks it up again before resetting it to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, but the no-track message is left in place
                        // so an idle screen keeps saying there is nothing to play.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // updateControls reloads the duration, position and title from the player and
                    // restarts the one-second progress loop; the blinker from a pause is then
                    // stopped.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The current time starts blinking while paused; every other handled state
                    // calls stopBlinking, which leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // Update the row display.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position uses the same units as the player's duration, since both feed the same
            // seek bar and TimeFormatter; a missing extra moves the bar to 0. Without a seek bar
            // the broadcast is dropped.
            if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // Null or empty text becomes the no-track message. Otherwise, if the player has
            // already stopped and the title is not the no-track message, an empty title is shown
            // instead, matching what the Stopped branch leaves, so a late text update does not
            // bring back a finished track's name.
            if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
                return;
            }
            // Only the ERROR action passes this test. A non-null ERROR_MESSAGE extra replaces the
            // title; a missing one leaves the title alone.
            if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * This method is called when a broadcast is received for which this receiver is filtering.
         *
         * @param   context
         *          The context in which the receiver is running.
         *
         * @param   intent
         *          The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String status;
            boolean restartPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            action = intent.getAction();
            // A load finished: the manager's playlist replaces ours, the stored modes are applied,
            // the player is synced and the list redrawn.
            if ("com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the player with
                // the old playlist. It is true when a player exists and either has no playlist or
                // has one that isSameAs ours. Example: a player busy with another screen's
                // playlist gives false, so that playback is not taken over. A true value also
                // guarantees audioService is non-null below.
                restartPlaying =
                        !(audioService == null ||
                                audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences rather than from the loaded file, so the user's
                // latest shuffle and repeat choices override whatever was stored with the
                // playlist.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static holder rather than the intent;
                // a null result leaves this screen unchanged and skips every step below.
                newPlaylist = Audio318248_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the player's current index and playback state into the
                    // new playlist and hands it over; updatePlaylistView then binds it to the list
                    // and may start an autoplay or pending first track.
                    syncPlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager's SAVE action.
                    savePlaylist();
                    // The player is given the new instance again with startIndex reset to 0, only
                    // when it was free or already on this playlist.
                    if (restartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // updateControls does not start the blinker, so a player already paused on
                    // this playlist has it restarted here.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist yet, so expand it.
                expandPlaylist();
                return;
            }
            // Handled like a load, with two differences: no save here, because expandPlaylist
            // already asked the manager to save after expanding, and the refresh progress is
            // collapsed even when no playlist comes back.
            if ("com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                restartPlaying =
                        !(audioService == null ||
                                audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio318248_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();
                return;
            }
            // Only the ERROR action passes this test. STATUS names a PlaylistStatus constant; only
            // an expansion failure needs a response, which ends the refresh progress. Save and
            // load errors are ignored.
            if (!"com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for set ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Async task to sync the cache with the playlist.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity, read directly by doInBackground and onPostExecute, so it must be
         * assigned before execute is called.
         */
        Audio318248 activity;

        /**
         * Runs on an AsyncTask background thread and walks every playlist item, reconciling the
         * cache service's record with the files on disk and with what the player is doing. Returns
         * Boolean true when any record was changed, which onPostExecute uses to redraw the rows.
         * isCancelled is checked before each item, so cancel(true) from onStop ends the walk
         * between items. Nothing happens without a playlist or a bound cache service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist;
            AudioItem playlistItem;
            String uri;
            boolean changed;
            int numItems;
            boolean storageAvailable;
            boolean online;
            boolean isCurrentPlaylist;
            boolean isActiveItem;
            AudioItem currentItem;
            CacheItem item;
            CacheItem.CacheState state;

            currentPlaylist = activity.playlist;
            changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both permissions are read once per walk, so every item is judged against the
                // same storage and network conditions.
                storageAvailable = NetworkUtils.isCacheAllowed();
                online = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the player holds another playlist, an empty item is used as the current
                    // one; isActiveItem only counts together with isCurrentPlaylist, so no row
                    // here is treated as the player's track.
                    isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            isActiveItem = playlistItem.matches(currentItem);
                            // If we have a record of this item, check it out.
                            if (activity.audioCacheService.isItemReady(uri)) {
                                // Only items whose cache record is ready reach this block; the
                                // rest go straight to the player-state step below.
                                item = activity.audioCacheService.getItem(uri);
                                // A record flagged cached must still have its file: if storage is
                                // unavailable or the file is gone, the flag is cleared and the row
                                // counts as changed.
                                if (item.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(item.fileName))) {
                                        // The downloaded file has been deleted.
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged is flagged cached when
                                    // the file exists, or reset to NONE when it is missing so it
                                    // can be fetched again; either way the row changed.
                                    if (storageAvailable && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // The downloaded file has been deleted.
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above.
                                state = item.state;
                                // Queued items are started only while downloads are allowed, and
                                // never for live sources or items that cannot be downloaded.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    // Item is queued for download.
                                    if (playlistItem.isDownloadable() &&
                                            !playlistItem.source.isLive()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isActiveItem)) {
                                    // Obsolete playing status.
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // If this item is the one the service has, update its status.
                            if (isCurrentPlaylist && isActiveItem) {
                                // The active item's record mirrors the player: STREAMING or
                                // PLAYING while playing, depending on whether the player streams,
                                // and PAUSED while paused. A stopped player leaves the record as
                                // set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so just sync with the cache.
                    numItems = activity.playlist.size();
                    // Without a player, playing states are left alone; only the cached flag and
                    // DOWNLOADED state are checked, and items needing no change use continue so
                    // changed is set only after an update.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            if (activity.audioCacheService.isItemReady(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    // The downloaded file has been deleted.
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // The downloaded file has been deleted.
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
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

            // The boxed result is handed to onPostExecute, which AsyncTask runs on the main
            // thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws every row only when the task was not cancelled and the walk changed at least one
         * record; a missing list view or adapter skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedFlag;
            RecyclerView.Adapter adapter;

            changedFlag = (Boolean) result;
            if (!isCancelled() && changedFlag && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached with the given key.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();

    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; changing one loses
     * that value across a recreation.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Keys under which savePlaybackState stores the playback state name and current index in the
     * activity's own preferences.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Request code for the system write-settings screen, distinct from the permission request
     * codes 1 to 3 used for ringtone, notification and alarm.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Keys in the named preference file that holds the shuffle and repeat modes; each value is an
     * enum constant name, later turned back with valueOf.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.AudioActivity";
    /**
     * Scroll position key, stored in the activity's own preferences returned by getPreferences,
     * not in the named file.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It is compared with the no-track message to tell
     * whether a real title is showing, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; null means no player is bound yet, and
     * nearly every use here checks for it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the cache connection callbacks; audioCacheService itself is what the cache paths
     * check.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache sync, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog.
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured while the dialog shows so a recreated dialog
     * opens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog rows; onPrepareDialog hides each row whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog is up and is
     * saved so a recreated screen can start the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    // Track whose stream returned a bad HTML response.
    volatile String lastBadHtml;

    /**
     * True when the playlist is loaded, expanded and saved by the manager service instead of built
     * from resources in onCreate; onStop and onRestart only talk to the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once both playlist and player are ready; whichever of
     * onServiceConnected and updatePlaylistView acts with a player clears it.
     */
    private boolean playlistLoadPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose expanded action view serves as expansion progress; null before the menu
     * is built or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when expansion starts before the menu exists, so onCreateOptionsMenu can show the
     * progress later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    // Playlist for this activity.
    private Playlist playlist;
    private CacheSession mediaBinding;
    /**
     * Views looked up lazily by the helpers below; onStop drops seekBar and titleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name; -1 means not yet
     * set, and onCreate fills it.
     */
    int appLabelId = -1;
    /**
     * Pending ringtone request code (1 ringtone, 2 notification, 3 alarm) and its row position,
     * kept while a permission dialog or the settings screen is open; -1 in both means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from the player type preference on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast, created on first use and reused with new text on each message.
     */
    private Toast toast = null;
    /**
     * Control tints; applyThemeColors overwrites both, and onCreate calls it, so these starting
     * values apply only until then.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice before the callback arrives; onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context and share menu entries; every one starts enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the start intent's AutoPlayTrack extra; -1 means no autoplay, and it goes
     * back to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to receive the service instance when the service has started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder exposes the service through serviceRef; after storing it, the controls are
        // refreshed and, when the player is paused on this playlist, the blinker is started.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Playlist servicePlaylist;
            PlaylistAdapter adapter;

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // A non-empty player playlist that isSameAs ours replaces our instance, so both sides
            // share one object with its current index and state; a different non-empty playlist is
            // left playing. An empty or missing one is replaced by ours.
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the start intent wins over a pending load, which plays the
                // first track; both markers are cleared so updatePlaylistView does not start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrackAt(0);
                    playlistLoadPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service is first switched to its shared data file and then loads this screen's
            // own cache file; the two names are used as they stand.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio318248_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops mediaBinding.
            cacheBound = false;
            mediaBinding = null;
        }
    };

    // Toggles the current time view to make it blink.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the current time alternates between
        // shown and hidden; nothing happens before the time view has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;

            // Reads the player position on each run, showing 0:00 when it is -1. It re-posts
            // itself after 1000 ms only while the player is playing, so a pause or stop ends the
            // loop on its own.
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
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

    /**
     * Lower-cases the type label and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item. With a title, any non-empty artist, album and year follow in
     * brackets, comma separated: title "Song", artist "Band", no album, year "1999" gives "Song
     * (Band, 1999)"; with none of them the title stands alone. A remote item then gets a space and
     * its uri appended. Without a title the uri alone is used, and a null item gives empty inner
     * text. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;
        String title;
        String description;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        nowPlayingText = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
                nowPlayingText = description;
            } else {
                // An untitled item with an empty or null uri leaves the inner text empty.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a ringtone type for the track at the given position, asking for the storage
     * permission first if needed.
     */
    private void setRingtoneWithPermission(final int settingsType, final int position) {
        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;

        permissionRequestCode = settingsType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code; cancel, any other
                        // button or dismissing the dialog clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio318248.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                return;

                            default:
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    settingsType);
            return;
        }
        // Codes 1 to 3 are turned into RingtoneManager types here; any other code does nothing but
        // still clears the pending state.
        switch (settingsType) {
            case 1:
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Helper to load the playlist for this activity.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.action.LOAD", null,
                this, Audio318248_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio318248_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from the stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        String lineSep;

        if (metadata != null && metadata != TrackMetadata.empty()) {
            lineSep = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText =
                    getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineSep +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners),
                                    Integer.valueOf(metadata.uniqueListeners)) +
                            lineSep +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(metadata.peakListeners)) +
                            lineSep +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(metadata.maxListeners)) +
                            lineSep +
                            getString(R.string.metadata_bitrate,
                                    Integer.valueOf(metadata.bitrate));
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
     * Clears the task and item first, so cancelling or saving state no longer sees a fetch in
     * progress. The dialog work is posted to the handler so it runs on the main thread: the
     * progress dialog is removed and the info dialog opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide the dialog that was displayed during the download.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon with
     * the active tint; any other value gets the plain icon and inactive tint and returns early.
     * Nothing happens when the indicator is missing from the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator;
        int color;

        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the player's, reshuffling on SHUFFLE. The player's
     * playlist is reshuffled only when its order differs from ours, so when both are one object or
     * already agree it is not shuffled twice and the two orders stay equal. The mode name is
     * committed to the named preference file that getShuffleMode reads, and a non-empty message is
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioServicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF gets the
     * inactive tint and the other two the active tint. Any other value gets the plain icon and
     * inactive tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator;
        int color;

        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The player receives the mode through its own setter before our playlist field is set; the
     * mode name is then committed to preferences and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must switch on the button id; the cancel listener
     * handles the dialog being cancelled without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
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
     * Exactly one of play and pause is visible. Pause shows only when playing and the player holds
     * this screen's playlist, so playback started elsewhere still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean usePause;

        usePause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean isCachedFilePresent(String filename) {
        // A path exists only through the cache service, so no service, or a null or empty name,
        // counts as absent.
        return audioCacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Returns true unless the uri is missing or is the one that last returned bad HTML.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shows an explanation, and on OK opens the system screen where this app may be allowed to
     * change system settings. The answer returns to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, which retries with the stored code and position; cancel or
     * dismissal clears them.
     */
    private void requestWriteSettingsPermission(final int settingsType, final int position) {
        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;

        permissionRequestCode = settingsType;
        pendingPosition = position;
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;

                    default:
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * when it plays the same playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        Playlist audioServicePlaylist;
        int index;
        AudioItem currentItem;

        // Nothing happens without a player or a new playlist. When the player already holds a
        // playlist that does not match the current one, the new playlist's position is aligned
        // with the player's track first.
        if (audioService != null && newPlaylist != null) {
            audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                if (!audioServicePlaylist.matches(playlist)) {
                    // A player busy with a different playlist is left untouched, and nothing is
                    // handed over.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is trusted when the new playlist has the same item there;
                    // otherwise the item is searched for, first as an item and then by uri, giving
                    // -1 if it is gone. Example: the player is at index 3 but a refresh moved that
                    // track to 5, so indexOf returns 5.
                    index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's playback state, which savePlaybackState
                // later stores.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing.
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
     * Apply custom colors based on the toolbar color.
     *
     * @param   color
     *          Color to use; -1 uses the toolbar theme color.
     */
    private void applyThemeColors(int color) {
        int themeId;
        ImageView ib;
        TextView tv;

        // With -1 the active color comes from the toolbar theme's text color when the theme
        // attribute resolves; otherwise the previous activeColor is kept. The inactive color
        // starts equal to it and becomes the theme's secondary color when the theme resolves.
        // Play, pause, previous, next, title and both times get the active color; shuffle and
        // repeat start inactive until their indicator methods run.
        if (color == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId),
                    activeColor);
        }
        ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Helper to start the set ringtone service.
     */
    private void startSetRingtoneService(int position, int settingsType) {
        Intent intent;
        AudioItem audioItem;

        // settingsType here is a RingtoneManager type. Checks run in order: external storage
        // mounted, a playlist, a valid item, a non-live source and, for ringtones, a phone; each
        // failure shows a long toast and stops. getTypeLabel throws for types other than the
        // three, so the first two failure toasts need a valid type too. On success
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(settingsType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhoneService() && settingsType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE",
                            settingsType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(settingsType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Helper to set the "total time" textview.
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
     * Play the track at the given 0-based position.
     *
     * @param   position
     *          Track position.
     */
    private void playTrackAt(int position) {
        Intent intent;
        PlaylistAdapter adapter;

        // The playlist's current index moves first, even when nothing is played afterwards.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs both an adapter item at this position and a player; recyclerView must
        // already exist, since it is dereferenced without a check.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so the next setTrackTitleText looks the title view up again.
            titleView = null;
            // When the player is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Helper to set the "current time" textview.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int settingsType) {
        String typePrintable;

        switch (settingsType) {
            case RingtoneManager.TYPE_RINGTONE:
                typePrintable = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typePrintable = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typePrintable = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + settingsType);
        }

        return typePrintable;
    }

    /**
     * Helper to set the title textview.
     */
    private void setTrackTitleText(String text) {
        // statusText changes even when the view is missing, so checks against it follow the last
        // requested title.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Helper to start expanding the playlist.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        // Publishes a playlist built from an expander with this screen's key, automatic expansion,
        // the current modes and this class's name as id, then starts EXPAND with the track files,
        // titles, descriptions and types arrays and asks for a save afterwards. updateRefreshMenu
        // shows progress, which the EXPANDED or error broadcast collapses.
        intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio318248_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio318248/playlist_771580_688754_318248";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio318248_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio318248_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio318248_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio318248_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio318248_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio318248_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the playlist, then scrolls to the row
     * savePlaybackState stored. With a player, a requested autoplay track plays when the player is
     * stopped, or paused on another playlist, and is then cleared; without one, a pending load
     * plays track 0 under the same rule. Returns early when neither is set.
     */
    private void updatePlaylistView() {
        int index;
        boolean isSamePlaylist;
        SharedPreferences prefs;
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio318248));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playlistLoadPending) {
                    return;
                }
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Cleared only when a player exists; otherwise onServiceConnected performs the pending
            // play later.
            playlistLoadPending = false;
        }
    }

    /**
     * Named preference file shared by every instance of this screen, holding the shuffle and
     * repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF when unset; valueOf throws on a name that is
     * not a constant. Because valueOf never returns null, the fallback chain below runs only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs;

        repeatMode = null;
        prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // Fall back to the current playlist, then the audio service, then the default.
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs;

        shuffleMode = null;
        prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Fall back to the current playlist, then the audio service, then the default.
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
     * Saves the list position and playback state.
     */
    private void savePlaybackState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int index;

        // Stores the first fully visible row, or 0 when none is, plus the playlist's playback
        // state name and current index, in the activity preferences; nothing is saved before the
        // layout manager exists. updatePlaylistView reads the row back to restore the scroll.
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return  true if the audio service is playing the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Gates most player commands and UI states here: broadcasts are ignored, seeking is
        // disabled and pause is hidden when it is false.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) there is no runtime check for this permission, so writing settings
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Determine if this device has phone service.
     *
     * @return      true if we have a phone, false if not.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony;

        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means none,
        // which hides the ringtone entry and blocks setting a ringtone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as the progress indicator when the item exists; otherwise
     * records the request so onCreateOptionsMenu can show it once the menu is built.
     */
    private void updateRefreshMenu() {
        boolean shouldStart;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            shouldStart = false;
        } else {
            shouldStart = true;
        }
        startProgressWhenReady = shouldStart;
    }

    /**
     * Ends the progress and drops any deferred request.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void updateControls() {
        int duration;
        String text;
        int position;
        RecyclerView.Adapter adapter;

        // The seek bar is looked up again on every call. When the player holds our playlist the
        // bar is enabled; with a track its maximum becomes the duration, the title is filled in if
        // none is showing, position and total are shown (-1 as 0:00), and the progress loop starts
        // while playing. Without a track only the progress resets. Otherwise everything returns to
        // the no-track state and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The player's text replaces the title only when none has been shown or it is
                    // the no-track message, so an error text set by a broadcast stays visible.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar bar, int progress,
                                                                boolean fromUser) {
                                // Only user drags seek, and only while the player holds our
                                // playlist; the time label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Helper to save the playlist for this activity.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.action.SAVE", null,
                this, Audio318248_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio318248_playlist.json");
        // The playlist reaches the manager through its static holder, not the intent, and is
        // published before the SAVE action starts.
        Audio318248_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the current time visible.
     */
    private void stopBlinking() {
        // The time view is made visible after stopping, because the blinker may have stopped on a
        // hidden tick.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method is called when an item in the RecyclerView list is clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        // Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share) and the row position as its item id, which onContextItemSelected reads back.
        // Info needs a non-null item and ringtone also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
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
        return getString(R.string.Audio318248_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled: if writing is now allowed and a request is
        // pending, it resumes at the storage permission step; otherwise the pending request is
        // cleared. super runs in every case.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id;
        Intent intent;
        RecyclerView.Adapter adapter;

        // Play hands the playlist to the player and starts from the playlist's current index, or 0
        // without a playlist. Previous and next go to the player only when it holds our playlist;
        // otherwise they move our playlist's own index and redraw the rows. Pause and stop need a
        // player.
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handle the context menu clicking callback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        Intent shareIntent;
        Intent playIntent;
        Intent loadIntent;
        String nowPlayingText;
        String shareText;
        String title;
        int position;
        int requestCode;
        boolean changed;
        AudioItem audioItem;
        PendingIntent autoplayIntent;
        RecyclerView.Adapter adapter;

        // The item id is the row position and the group id the action; an id of -1 goes to super.
        // Every handled group returns true even when its conditions fail, so the selection is
        // consumed without effect.
        position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {

                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // The system-settings permission is checked first; the storage permission
                        // is handled inside setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;

                case 3:
                    // Alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;

                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                nowPlayingText = buildNowPlayingText(audioItem);
                                // Empty built text falls back to the listening_to format with the
                                // app name.
                                shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelId)) : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                case 6:
                    // Track info; fetched when the progress dialog is prepared.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for trackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                case 11:
                    // Download and play.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            // Separate request codes from IdGenerator keep this PendingIntent and
                            // the reload one below from being treated as the same PendingIntent by
                            // the system.
                            requestCode = IdGenerator.next();
                            title = audioItem.title;
                            // The play intent carries the track index, player type, playlist id,
                            // the manager's action prefix, a non-empty title and a PendingIntent
                            // that reloads this playlist file; it is wrapped in a PendingIntent
                            // and given to the cache service as the autoplay intent.
                            playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio318248_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                            }
                            loadIntent = Audio318248_PlaylistManager.createLoadIntent(this,
                                    "Audio318248_playlist.json");
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service downloads directly; otherwise the DOWNLOAD
                                // action starts the service with the same uri and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    // Start cache service and do download.
                                    intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                case 12:
                    // Cache.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            // Caching without playback: a bound service downloads at once,
                            // otherwise the DOWNLOAD action is sent with autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    return true;

                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the row and record the same analytics values.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause (16) and stop (17) apply only when the row is the player's current
                    // track in our playlist; otherwise nothing is sent.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    return true;

                case 18:
                    // Rewind to the start.
                    if (audioService != null && playlist != null) {
                        changed = false;
                        // For the player's current track the player seeks to 0 and the cached
                        // progress is reset when a cache service exists; any other row only has
                        // its cached progress reset, which needs the cache service. Rows are
                        // redrawn only after a change.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 19:
                    // Delete.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A bound cache service deletes the item directly; otherwise the
                            // DELETE action starts the service with the item's uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent;
        boolean restoringTrackInfo;
        Playlist.PlaylistExpander expander;
        Playlist.PlaylistExpander loadedExpander;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio318248_activity_title);
        // Inflates the control bar into its ViewStub; a failed inflation hides the stub.
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout root already has instead of replacing
            // it.
            audioControls.setInflatedId(View.NO_ID);
            if (audioControls.inflate() == null) {
                audioControls.setVisibility(View.GONE);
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
        ImageButton pb = (ImageButton) findViewById(R.id.prev);
        if (pb != null) {
            pb.setOnClickListener(this);
        }
        pb = (ImageButton) findViewById(R.id.next);
        if (pb != null) {
            pb.setOnClickListener(this);
        }
        pb = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (pb != null) {
            pb.setOnClickListener(this);
        }
        pb = (ImageButton) findViewById(R.id.indicator_repeat);
        if (pb != null) {
            pb.setOnClickListener(this);
        }
        // The list and its layout manager are created before any playlist arrives, since
        // updatePlaylistView and savePlaybackState rely on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAccentColor(this);
        }
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            // A saved item means a fetch was in progress, which also counts as restoring track
            // info.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // Read only on a fresh start, so a recreated screen does not autoplay again.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcasts
        // are handled by the receiver, and the refresh progress is shown again if it is expanding.
        if (!Audio318248_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio318248_track_types,
                        R.array.Audio318248_track_files);
            // An expandable playlist keeps the refresh action and is requested from the manager
            // instead of built here.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept any saved playlist when restoring track info, otherwise only a recent one.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the same key and id as expandPlaylist uses, and shown straight away.
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio318248/playlist_771580_688754_318248";
                loadedExpander = expander.withResources(this, R.array.Audio318248_track_files,
                        R.array.Audio318248_track_titles,
                        R.array.Audio318248_track_descriptions,
                        R.array.Audio318248_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                updatePlaylistView();
            }
        } else {
            // The playlist manager is still working on the playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; after recreation the saved values stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio318248_track_types,
                        R.array.Audio318248_track_files);
            }
            if (Audio318248_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Collect initial display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // Rotation is recorded only when a default display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady passes real
        // colors.
        applyThemeColors(-1);
    }

    /**
     * Handle the dialog box creation.
     * See also onPrepareDialog().
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Both dialogs are built once and kept until removed; onPrepareDialog fills or starts them
        // each time they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated screen
                                // does not reopen a dismissed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so it is built anew the next time info is requested.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * This method is called to add items to the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuInflater inflater;

        // The share item is pinned to the action bar when sharing is enabled and removed
        // otherwise.
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for an expandable playlist; if expansion began before the
        // menu existed, its progress is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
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
        // Loads the ad into the same container onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This method is called to let the application do its clean up work before
     * the activity is terminated.
     */
    @Override
    protected void onDestroy() {
        // Any running info fetch is cancelled; dropping audioService makes later callbacks on this
        // instance find no player.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * This method is called to process the selection of an item from the
     * options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        String nowPlayingText;
        String playingTitle;
        String shareText;
        AudioItem audioItem;
        Intent shareIntent;

        // Cases marked handled return true; the rest fall through to super, including the shuffle
        // items, which still apply their mode first.
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and playback state are saved before the playlist is expanded
                // again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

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

            case R.id.share:
                nowPlayingText = "";
                // Use the track the audio service has, if any.
                if (audioService != null && audioService.hasTrack()) {
                    // The player's text is used unless it is empty or the no-track message; a
                    // remote current item then gets its uri appended, as in buildNowPlayingText.
                    // Without a player track, our playlist's current item is used.
                    playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 &&
                            !playingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, playingTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to the listening_to format with the app name.
                shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to,
                        AppInfo.getAppName(this, appLabelId)) : nowPlayingText;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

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
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Set up a dialog box right before it is displayed.
     * See also onCreateDialog().
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView view;
        View subhead;
        View body;

        super.onPrepareDialog(id, dialog);
        // Runs each time a dialog is shown. For the info dialog it fills title, artist, album,
        // year, server and description rows, hiding the heading, divider and text of each empty
        // row; the title falls back to a no-title message.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                subhead = trackInfoView.findViewById(R.id.artist_heading);
                body = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (subhead != null) {
                        subhead.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subhead != null) {
                        subhead.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                subhead = trackInfoView.findViewById(R.id.album_heading);
                body = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (subhead != null) {
                        subhead.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subhead != null) {
                        subhead.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                subhead = trackInfoView.findViewById(R.id.year_heading);
                body = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (subhead != null) {
                        subhead.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subhead != null) {
                        subhead.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                subhead = trackInfoView.findViewById(R.id.shoutcast_heading);
                body = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (subhead != null) {
                        subhead.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subhead != null) {
                        subhead.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                subhead = trackInfoView.findViewById(R.id.description_heading);
                body = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (subhead != null) {
                        subhead.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (subhead != null) {
                        subhead.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch server metadata unless their uri last returned bad HTML, in which
            // case the dialog opens with empty metadata. Asset items read tags from the bundled
            // file, and anything else reads the file at the uri. A missing item posts a runnable
            // instead of starting a task.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // Live stream: read the stream server's metadata.
                    if (isNotLastBadHtml(item.uri)) {
                        // The task is stored so cancelling the progress dialog or destroying the
                        // screen can stop it.
                        trackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new MetadataDownloadCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback trackInfoListener = new TrackInfoLoadedCallback(this, item);
                // Asset items open the bundled file through the asset manager; other local items
                // go to FileInfoTask below.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ?
                                folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // An asset that cannot be opened clears the fetch state and posts a
                            // runnable for this item instead of starting a task.
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, a runnable is posted that reports the failure.
            if (handler != null) {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Update the menu items right before it is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuItem checkedItem;
        SubMenu submenu;
        int menuRepeatMode;

        // Checks the submenu entry for the stored shuffle mode, and below for the stored repeat
        // mode, with OFF as the default.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuRepeatMode = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuRepeatMode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuRepeatMode = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                checkedItem = submenu.findItem(menuRepeatMode);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the ringtone, notification and alarm codes from
        // setRingtoneWithPermission; a grant starts the service for pendingPosition with the
        // matching type, while a denial or empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes passed to super.
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Called when activity is interrupted and started again.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();
        // Only applicable if we are expanding playlists.
        if (playlistExpandable) {
            // Only for an expandable playlist: the manager's saved status decides, EXPANDED
            // expanding again and SAVED reloading with a 24-hour limit; any other status leaves
            // the playlist as it is.
            AdHelper.refresh();
            status = Audio318248_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores what onCreate reads back. A pending fetch item is saved only when present.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured from the dialog only while it shows; otherwise it is not
        // written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Called when activity is started.
     */
    @Override
    protected void onStart() {
        Intent intent;
        IntentFilter intentFilter;

        super.onStart();
        // Refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player once per start with the START action; serviceBindRequested keeps a bind
        // that is in flight from being repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only when not already
        // registered; onStop unregisters and nulls it so the next start registers a fresh one.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateControls();
    }

    /**
     * Called when activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving, then cancels the
        // cache sync.
        if (playlistExpandable &&
                !Audio318248_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was made or only requested, resetting both flags so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Cached views are dropped so they are looked up again after a restart, and the refresh
        // progress is collapsed.
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        LinearLayout ll;

        // A real toolbar color (-1 means none) becomes the control bar background; the secondary
        // color is then used as the active tint for the controls.
        if (color != -1) {
            toolbarColor = color;
            ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's layout, which must contain the list, the ad container and the stub for the
        // control bar.
        setContentView(R.layout.audio_main);
    }
}
