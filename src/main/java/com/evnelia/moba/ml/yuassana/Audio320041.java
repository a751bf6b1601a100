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
 * The activity serves as its own list click listener, context menu listener and button click
 * listener; updateList passes it to PlaylistAdapter for the first two and onCreate attaches it to
 * each control button.
 */
public class Audio320041
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
// ------------------------------------------------------------------------------------------------
// Private Types
// ------------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoplayEnabled();
        } // onReceive()

    } // class AudioCacheServiceReceiver


    /**
     * Turns audio service broadcasts into control updates; every action is ignored unless the
     * service is playing this activity's own playlist, so another screen's playback never rewrites
     * these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            String state;
            String errorMessage;

            action = intent.getAction();
            // isCurrentPlaylistPlaying also needs audioService to be set, so broadcasts that
            // arrive before the connection callback are dropped.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
            {
                state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                // The STATE extra must carry the name of a PlaybackState constant, since
                // Enum.valueOf turns the string back into the constant.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // A new track is starting: take the title from the service, show the pause button,
                // stop any paused blink and rewind the seek bar and time to 0:00.
                case Preparing:

                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPause(true);
                    stopBlink();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // On stop the title is blanked unless it already shows the no-track text, so the
                // stopped player shows no stale track name.
                case Stopped:

                    resetProgress();
                    updatePlayPause(false);
                    stopBlink();

                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // updateControls reloads duration and position and restarts the once-a-second
                // progress loop now that playback runs.
                case Playing:

                    isControlRefreshEnabled();
                    updateControls();

                    updatePlayPause(true);
                    stopBlink();
                    break;

                // A paused player keeps showing the play button and makes the current time blink
                // until playback resumes or stops.
                case Paused:
                    updatePlayPause(false);
                    startBlink();
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter;

                // Rows draw per-item playback state, so every state change refreshes the whole
                // list; recyclerView is assumed set by onCreate.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar may be missing after onStop clears it, in which case the position
                // update is dropped.
                if (seekBar != null)
                {
                    int position;

                    // The position uses the same units as the seek bar's maximum, which
                    // updateControls sets from the service's duration.
                    position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    isLoggingEnabled();
                }
            }
            else
            if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingUpdateEnabled();

                // The state variable is reused here to hold the now-playing text.
                state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string, which later code uses as a
                // marker for an idle title.
                if ((state == null) || (state.length() == 0))
                {
                    state = getString(R.string.no_track);
                }
                else
                if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    // While stopped, a new title is blanked unless the title already shows the
                    // no-track marker, matching the Stopped case above.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        state = "";
                    }
                }

                setTrackTitle(state);
            }
            else
            if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and becomes statusText, so updateControls
                // will not overwrite it with the now-playing text; a null message leaves the title
                // unchanged.
                errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        } // onReceive()

    } // class AudioServiceReceiver


    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
            }
        } // onReceive()

    } // class SetRingtoneReceiver


    /**
     * Brings the cache states of the playlist items in line with the cache files
     * and with the state of the audio service.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * The task reads the playlist, cacheService, audioService and recyclerView through this
         * reference, so it must be set before execute is called.
         */
        Audio320041 activity;


        /**
         * Walks the playlist once, repairing each ready cache entry's cached flag and state and
         * mirroring the service's playback state onto the current item; returns a Boolean telling
         * onPostExecute whether anything was written.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist;
            int count;
            int i;
            AudioItem item;
            AudioItem currentItem;
            String uri;
            boolean inCurrentList;
            boolean isCurrentItem;
            boolean autoDownloadAllowed;
            boolean cacheAllowed;
            boolean changed;
            CacheItem cacheItem;
            CacheItem.CacheState state;

            changed = false;

            playlist = activity.playlist;
            if ((playlist == null) || (activity.cacheService == null))
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            else
            {
                // Both network rules are read once per pass, so a change of network during the
                // walk only takes effect on the next run.
                cacheAllowed = NetworkUtils.isCacheAllowed();
                autoDownloadAllowed = NetworkUtils.isDownloadAllowed();

                // With a connected service the pass also starts queued downloads and fixes playing
                // states; without one only the cached flag and DOWNLOADED state are repaired.
                if (activity.audioService != null)
                {
                    // The current item only counts when the service plays this same list;
                    // otherwise AudioItem.empty() keeps every item from matching.
                    inCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (inCurrentList)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();

                    // isCancelled is checked before each item, so the cancel(true) in onStop stops
                    // the walk between items rather than mid-item.
                    for (i = 0; (i < count) && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            // isCurrentItem is false for every item when currentItem is
                            // AudioItem.empty(), i.e. when the service plays another list.
                            isCurrentItem = item.matches(currentItem);

                            // Entries the cache service has not made ready are skipped for repair,
                            // but the current item can still get its state from the service
                            // further down.
                            if (activity.cacheService.isItemReady(uri))
                            {
                                cacheItem = activity.cacheService.getItem(uri);

                                // Example: an entry flagged as cached while caching is disallowed,
                                // or whose file no longer exists in the cache folder, loses its
                                // flag.
                                if (cacheItem.cached)
                                {
                                    // Clear the flag when caching is off or the cached file is gone
                                    if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the flag gets the flag when its
                                    // file exists and caching is allowed, otherwise it falls back
                                    // to NONE so it can be fetched again.
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state tested next is read from the cacheItem fetched above.
                                state = cacheItem.state;
                                // A QUEUED entry is only downloaded when the network rules allow
                                // automatic downloads and the item is a downloadable, non-live
                                // source.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this list is demoted to STOPPED,
                                    // so only one row shows as active.
                                    if (!inCurrentList || !isCurrentItem)
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // When the service is neither playing nor paused the current item's
                            // state is left as the repair steps above set it.
                            if (inCurrentList && isCurrentItem)
                            {
                                //
                                // Update the state to match the state of the AudioService
                                //
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same flag repair as the first loop, without queue handling or playback
                    // states, because no service is connected.
                    count = activity.playlist.size();

                    for (i = 0; (i < count) && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;

                            if (activity.cacheService.isItemReady(uri))
                            {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // A valid cached entry needs no change, so continue skips
                                        // marking the pass as changed.
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED entries lacking the flag need repair here;
                                    // every other state is left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when the flag or the state was written for this
                                // entry.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        } // doInBackground()

        @Override
        protected final void onCancelled()
        {
        } // onCancelled()

        /**
         * Runs on the main thread after doInBackground; the list is only redrawn when the task was
         * not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed;

            changed = (Boolean)result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter;

                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } // onPostExecute()

    } // class CacheSyncTask


    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one and is pushed to the service, a missing one triggers expansion, and errors stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            String status;
            boolean isInSync;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;

            action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list; a service with no list also counts as in sync.
                isInSync = ((audioService != null) &&
                            ((audioService.getPlaylist() == null) ||
                             audioService.getPlaylist().isSameAs(Audio320041.this.playlist)));

                // Modes come from preferences so the user's saved shuffle and repeat override
                // whatever the loaded playlist stored.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static slot rather than the intent,
                // so the broadcast only signals that the slot is filled.
                playlist = Audio320041_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Audio320041.this.playlist = playlist;
                    Audio320041.this.playlist.repeatMode = repeatMode;
                    Audio320041.this.playlist.shuffleMode = shuffleMode;

                    // Syncing first copies the service's current index and playback state into the
                    // new list before updateList draws it and decides on auto-play.
                    syncWithServicePlaylist(Audio320041.this.playlist);

                    updateList();

                    updateIndicators();
                    // Writes the freshly loaded list back through the manager with its new modes.
                    savePlaylistState();

                    // When the service was on this list, or had none, it is pointed at the new
                    // instance and its start index reset to 0.
                    if (isInSync)
                    {
                        audioService.setPlaylist(Audio320041.this.playlist);
                        audioService.startIndex = 0;
                    }

                    isControlRefreshEnabled();
                    updateControls();
                    isLoggingEnabled();

                    // A paused service gets the blinking time again because updateControls does
                    // not start the blink.
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlink();
                    }

                    isAutoplayEnabled();
                }
            }
            else
            if ("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded from the saved file, so the list is rebuilt from the
                // resource arrays; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else
            if ("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED except that no save is started here, since
                // expandPlaylist already asks the manager to save after expanding, and the
                // controls are not refreshed.
                isInSync = ((audioService != null) &&
                            ((audioService.getPlaylist() == null) ||
                             audioService.getPlaylist().isSameAs(Audio320041.this.playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                playlist = Audio320041_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Audio320041.this.playlist = playlist;
                    Audio320041.this.playlist.repeatMode = repeatMode;
                    Audio320041.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio320041.this.playlist);

                    updateList();

                    updateIndicators();

                    if (isInSync)
                    {
                        audioService.setPlaylist(Audio320041.this.playlist);
                        audioService.startIndex = 0;
                    }

                    isAutoplayEnabled();
                }

                // The spinner stops even when the slot held no playlist.
                stopRefreshProgress();
            }
            else
            if ("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS carries a PlaylistStatus name; only a failed expansion needs the spinner
                // stopped, since loads and saves never start it.
                status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        } // onReceive()

    } // class PlaylistManagerReceiver


// ------------------------------------------------------------------------------------------------
// Private Constants
// ------------------------------------------------------------------------------------------------

    private final static String DEFAULT_PLAYLIST_NAME = "Audio320041/playlist_771580_688754_320041";
    /**
     * File the manager loads from and saves to for this activity's playlist.
     */
    private final static String DEFAULT_PLAYLIST_FILENAME = "Audio320041_playlist.json";

    /**
     * File name of the audio cache.
     */
    private final static String CACHE_FILENAME = "Audio320041_cache.dat";

    /**
     * Lowercased by getEventName into the event name.
     */
    private final static String ACTIVITY_TITLE = "Audio";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the permission request codes 1 to 3 that requestRingtone uses.
     */
    private final static int SET_RINGTONE_REQUEST_CODE = 50;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old may be reused by
     * a load.
     */
    private final static long LIST_CACHE_AGE = 24 * 60 * 60 * 1000;
    /**
     * Max age passed to the load instead of one day while a track info dialog is showing or being
     * restored.
     */
    private final static long NO_CACHE_AGE = 0;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids: onContextItemSelected picks the action from the group and takes the
     * playlist position from the item id.
     */
    private final static int GROUP_RINGTONE = 1;
    private final static int GROUP_NOTIFICATION_SOUND = 2;
    private final static int GROUP_ALARM_SOUND = 3;
    private final static int GROUP_SHARE = 4;
    private final static int GROUP_TRACK_INFO = 6;
    private final static int GROUP_QUEUE = 11;
    private final static int GROUP_DOWNLOAD = 12;
    private final static int GROUP_CANCEL_DOWNLOAD = 13;
    private final static int GROUP_DOWNLOAD_BUTTON = 14;
    private final static int GROUP_ITEM_SELECT = 15;
    private final static int GROUP_IDLE = 16;
    private final static int GROUP_STOP = 17;
    private final static int GROUP_RESTART = 18;
    private final static int GROUP_DELETE = 19;

// ------------------------------------------------------------------------------------------------
// Private Class Data
// ------------------------------------------------------------------------------------------------

    private static boolean sReady = true;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

// ------------------------------------------------------------------------------------------------
// Private Data
// ------------------------------------------------------------------------------------------------

    // App id, used for the default share text
    int appId = -1;

    /**
     * Obtained in onCreate, which must run before onStart registers the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers when
     * null, onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Whether we're currently showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track info dialog.
     */
    private View trackInfoView;

    /**
     * The last URL whose track info could not be read.
     */
    volatile String lastBadHtml;

    /**
     * Index of the track to play once the playlist is available, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reset to false in onCreate; when true, the first track is played once both the playlist and
     * the service are available, then the flag is cleared.
     */
    private boolean pendingAutoPlay;

    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onCreate starts a manager load, whether onStop saves and whether onRestart reloads, and it
     * survives recreation in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retained;

    /**
     * Replaced by manager broadcasts and by the service connection, which can swap in the
     * service's own copy of the same list.
     */
    private Playlist playlist;

    /**
     * Set in onCreate; several methods call recyclerView.getAdapter() without a null check and
     * rely on that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only while needRefresh is true; a null value makes
     * startRefreshProgress defer the spinner.
     */
    private MenuItem refreshItem;

    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;
    private boolean startProgressWhenReady;

    /**
     * Views are found lazily with findViewById; onStop and playTrack null titleView and seekBar so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Hold a ringtone request across permission and settings dialogs: type 1, 2 or 3 selects
     * ringtone, notification or alarm, and -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The service that plays the music.
     */
    private AudioService audioService;

    /**
     * A caching audio file service.
     */
    private AudioCacheService cacheService;

    /**
     * Tracks the cache service binding; cleared with the session when the service disconnects.
     */
    private boolean cacheBound;

    private CacheSession cacheSession;

    /**
     * Player status text, during errors or when there's no current track.
     */
    private String statusText;

    /**
     * One toast is reused so a new message replaces the shown one instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Track information.
     */
    AudioItem trackInfoItem;
    /**
     * Texts shown by the track info dialog; written by setTrackInfo and saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info description, saved while the dialog shows and restored after
     * layout.
     */
    int trackInfoScrollY;

    /**
     * Last toolbar swatch color, also used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Color of the player controls.
     */
    private int activeColor = -536870913;

    /**
     * Color of the shuffle and repeat indicators while they are off.
     */
    private int inactiveColor = -536870913;

    /**
     * Binding guard: onStart binds only when both flags are false, and onStop unbinds when either
     * is true; bindingRequested stays true after the connection arrives, until onStop.
     */
    private boolean serviceConnected = false;
    private boolean bindingRequested = false;

    /**
     * Running task that reads the track info, or null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Gate which actions the item context menu offers and which of them onContextItemSelected
     * carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Indicates whether to show the share item in the toolbar.
     */
    private boolean showShareItem = true;

    /**
     * Visibility the next blink tick applies to the current time view.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread; used to show track info dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the display when the activity was created.
     */
    private int rotation = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // The binder is a ServiceBinder whose serviceRef holds the service; after taking it, the
        // controls and indicators are refreshed and the local and service playlists are reconciled
        // before any pending auto-play starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceConnected = true;

            updateControls();
            isLoggingEnabled();

            // updateControls does not start the blink, so a paused service of this list starts it
            // here.
            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist;

                audioServicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one is given this activity's list and its
                // auto-play setting.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoplayEnabled());
                }
                else
                {
                    // A different non-empty list in the service is left alone, so playback started
                    // from another screen keeps going.
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        //
                        // The audio service already plays this list; use its copy.
                        //
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoplayEnabled());
                        isAutoplayEnabled();

                        PlaylistAdapter adapter;

                        // The adapter must switch too, or it would keep drawing the old copy.
                        adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                isAutoplayEnabled();

                // A track index from the start intent wins over pendingAutoPlay; both are cleared
                // so either triggers only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateIndicators();
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so calls
            // made before a rebind still reach the old object.
            serviceConnected = false;
        } // onServiceDisconnected()

    }; // audioConnection

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is reached through the same ServiceBinder pattern; the cache file
            // is switched and loaded right after binding, in that order.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache(CACHE_FILENAME);
            isAutoplayEnabled();
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSession = null;
            isAutoplayEnabled();
        } // onServiceDisconnected()

    }; // cacheConnection

    /**
     * Makes the current time blink while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time view between visible and invisible; stopBlink forces it
            // visible so stopping never leaves it hidden.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        } // run()
    });

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        // Polls the service position into the seek bar and current time and reposts itself every
        // 1000 ms only while the service is playing, so the loop ends by itself after a pause or
        // stop; updateControls starts it.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position;

                    position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Repeat for next second
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    isLoggingEnabled();
                }
            }
        } // run()

    }; // progressRunnable


// ------------------------------------------------------------------------------------------------
// Private Methods
// ------------------------------------------------------------------------------------------------

    /**
     * Always true.
     */
    private static boolean isControlRefreshEnabled()
    {
        return true;
    } // isControlRefreshEnabled()

    /**
     * Always true.
     */
    private static boolean isNowPlayingUpdateEnabled()
    {
        return true;
    } // isNowPlayingUpdateEnabled()

    /**
     * Always false.
     */
    private static boolean isLoggingEnabled()
    {
        return false;
    } // isLoggingEnabled()

    /**
     * Always false.
     */
    private static boolean isAutoplayEnabled()
    {
        return false;
    } // isAutoplayEnabled()

    /**
     * ACTIVITY_TITLE "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    } // getEventName()

    /**
     * From API 23 changing system ringtones needs the special write-settings grant, which
     * Settings.System.canWrite reports; earlier versions have no such grant, so the answer is
     * true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    } // canWriteSettings()

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    } // showConfirmDialog()

    /**
     * Keeps the ringtone request in pendingType and pendingIndex and, after confirmation, opens
     * the system write-settings screen; the answer arrives in onActivityResult, which retries
     * through requestRingtone.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    Intent intent;

                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open this app's own entry.
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                } // onClick()
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                } // onCancel()
            });

    } // requestWriteSettings()

    /**
     * The stored preference wins, defaulting to OFF, so the fallbacks below run only when no
     * preferences object is returned; a stored value must be a RepeatMode name, as setRepeatMode
     * writes.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences;
        Playlist.RepeatMode repeatMode;

        repeatMode = null;

        preferences = getAppPreferences();
        if (preferences != null)
        {
            String modeName;

            modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    } // getRepeatMode()

    /**
     * Applies the mode to the service and the local list, retints the indicator, stores it in the
     * app preferences and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences;

        preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor;

            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    } // setRepeatMode()

    /**
     * Works like getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences;
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;

        preferences = getAppPreferences();
        if (preferences != null)
        {
            String modeName;

            modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    } // getShuffleMode()

    /**
     * Turning shuffle on reshuffles the local list right away; the service's list is shuffled on
     * its own only when hasSameOrder reports that its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;

        audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences;

        preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor;

            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    } // setShuffleMode()

    /**
     * Set the image and color of the repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;

            // OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon
            // and ALL_TRACKS the plain icon, both with the active tint.
            switch (repeatMode)
            {
            default:
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            }

            // This final tint decides the indicator's color for every mode.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    } // updateRepeatIndicator()

    /**
     * Set the image and color of the shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;

            // SEQUENTIAL resets the icon with the inactive tint, SHUFFLE only swaps the tint to
            // active, and any other value falls back to the inactive look and returns early.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    } // updateShuffleIndicator()

    /**
     * Both modes are read back through the getters, so the indicators follow the stored
     * preferences.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    } // updateIndicators()

    /**
     * The ringtone type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can tell which type to set while pendingIndex keeps the track;
     * with storage already granted the ringtone is set at once.
     */
    private void requestRingtone(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirmation dialog comes first and the
            // permission request only follows a tap on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio320041.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        } // onClick()
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        } // onCancel()
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio320041.this,
                                                     new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                     type);
            }
        }
        else
        {
            // Maps type 1, 2 and 3 to the RingtoneManager types; any other value does nothing, but
            // the pending request is still cleared.
            switch (type)
            {
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    } // requestRingtone()

    /**
     * Asks the playlist manager to build the playlist from the resource arrays: a stub playlist
     * with the current modes goes into the manager's static slot, the array ids and file name go
     * in the intent, and the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistExpander playlistExpander;

        intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio320041_PlaylistManager.class);

        playlistExpander = new Playlist.PlaylistExpander(Audio320041.this);

        playlistExpander.key = DEFAULT_PLAYLIST_NAME;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = Audio320041.this.getClass().getName();

        // The stub is placed in the slot before startService, so it is in place before the manager
        // receives the intent.
        Audio320041_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio320041_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio320041_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio320041_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio320041_track_types);

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        // Asks the manager to save the expanded list, which is why the EXPANDED handler starts no
        // save itself.
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    } // expandPlaylist()

    /**
     * Shows the current playlist in the list, creating the adapter on first use, restores the
     * saved scroll position and then runs any pending auto-play once the service is connected.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity passes itself as both the item click listener and the context menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320041));
        }
        else
        {
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences;

        // getPreferences is the activity's own file, separate from getAppPreferences; listIndex is
        // written by savePlaybackPrefs.
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList;

                isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list;
                // example: a service paused on this same list is left paused and the requested
                // index is just dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing to auto-play; pendingAutoPlay is already false here.
                if (!pendingAutoPlay)
                {
                    return;
                }

                boolean isSameList;

                isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    } // updateList()

    /**
     * Hand a newly loaded playlist to the audio service, taking over the current
     * track and playback state if the service is already playing that list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioServicePlaylist;

            audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.checkState();

                if (!audioServicePlaylist.matches(playlist))
                {
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int playlistIndex;
                    AudioItem audioServiceItem;

                    playlistIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is only used when the new list's item at that index is
                    // still the service's current track; otherwise the track is looked up again in
                    // the new list.
                    if ((playlistIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
                    {
                        audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            // Example: the service's track sat at index 3 but the new list
                            // inserted an entry before it, so index 3 now holds another item;
                            // indexOf finds the track at 4, and indexOfUri is tried when no equal
                            // item exists.
                            playlistIndex = newPlaylist.indexOf(audioServiceItem);
                            if (playlistIndex == -1)
                            {
                                playlistIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        }
                        else
                        {
                            playlistIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex))
                    {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The copied state lets rows and controls show play or pause correctly for the new
                // instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list or its list matched or equalled the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    } // syncWithServicePlaylist()

    /**
     * True whenever the service holds a list that isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    } // isCurrentPlaylistPlaying()

    /**
     * Returns true if the named file exists in the cache folder.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        // A null or empty file name counts as missing; otherwise the file is looked up at the path
        // the cache service builds for it.
        return (cacheService != null) &&
               (filename != null) &&
               (filename.length() > 0) &&
               new File(cacheService.getItemPath(filename)).exists();
    } // isCachedFileAvailable()

    /**
     * Show a toast message.
     *
     * @param message the message
     */
    private void showToast(final String message)
    {
        // Null or empty messages are ignored; the toast is created once with empty text and then
        // only its text changes.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    } // showToast()

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service; the seek
     * bar is looked up again on every call because onStop clears it, and its change listener is
     * set again each time.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // When the service is missing or plays another list, every control is reset to the
            // idle look with the no-track title.
            if ((audioService == null) || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int duration;
                    int position;
                    String timeText;

                    // The seek bar maximum is the track duration, so positions from the service
                    // map onto it directly.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text only replaces the title when no message is showing, so
                    // an error set through setTrackTitle stays visible.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        timeText = TimeFormatter.format(duration);
                    }
                    else
                    {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress loop for a playing track.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; the progress loop's own setProgress calls
                        // arrive with fromUser false and must not seek, and seeking also requires
                        // the service to be on this list.
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
        }
    } // updateControls()

    /**
     * Clears the seek bar and time without touching the title or buttons.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    } // resetProgress()

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    } // startBlink()

    /**
     * Stop blinking.
     */
    private void stopBlink()
    {
        // The timer is only stopped when the time view has been found, since the view is also
        // forced visible afterwards.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } // stopBlink()

    /**
     * Show either the play or the pause button.
     *
     * @param isPlaying true if playing, false if not
     */
    private void updatePlayPause(boolean isPlaying)
    {
        // Shows exactly one of the two buttons; example: the service is playing another screen's
        // list, so isPlaying is true but the play button stays visible.
        boolean wasPlaying;

        // Only this activity's playlist counts as playing
        wasPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (wasPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (wasPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPause()

    /**
     * Save the list position and the playlist state.
     */
    private void savePlaybackPrefs()
    {
        // Stores the first fully visible row, using 0 when no row is fully visible (-1), together
        // with the playlist's state and current index; nothing is saved before the layout manager
        // exists.
        if (layoutManager != null)
        {
            int position;

            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences preferences;

            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor;

                editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } // savePlaybackPrefs()

    /**
     * Return true if the specified URL is not the last one whose
     * track info could not be read.
     *
     * @param url the url
     * @return true if not the last bad url
     */
    private boolean isNewHtml(String url)
    {
        // A null URL is never new; while lastBadHtml is null every non-null URL is.
        return (url != null) && !url.equals(lastBadHtml);
    } // isNewHtml()

    /**
     * Applies a text color to the player controls.
     *
     * @param color the color to apply, or -1 to use the toolbar theme's color
     */
    private void applyTheme(int color)
    {
        // With -1 the active color comes from the toolbar theme's text color, otherwise the given
        // color is used; the inactive color is derived from the theme and the active color and
        // falls back to the active color itself when the theme can't be resolved.
        if (color == -1)
        {
            int themeResId;

            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme attribute was not found, and activeColor keeps
            // its current value.
            if (themeResId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeResId;

        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
        }

        {
            ImageView imageView;

            imageView = (ImageView)findViewById(R.id.play);
            if (imageView != null)
            {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView;

            imageView = (ImageView)findViewById(R.id.pause);
            if (imageView != null)
            {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView;

            textView = (TextView)findViewById(R.id.track_title);
            if (textView != null)
            {
                textView.setTextColor(activeColor);
            }
        }

        {
            TextView textView;

            textView = (TextView)findViewById(R.id.time_current);
            if (textView != null)
            {
                textView.setTextColor(activeColor);
            }
        }

        {
            ImageView imageView;

            imageView = (ImageView)findViewById(R.id.prev);
            if (imageView != null)
            {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView;

            imageView = (ImageView)findViewById(R.id.next);
            if (imageView != null)
            {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView;

            imageView = (ImageView)findViewById(R.id.indicator_shuffle);
            if (imageView != null)
            {
                // Both indicators get the inactive tint here; updateShuffleIndicator and
                // updateRepeatIndicator apply the active tint when a mode is on.
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView;

            imageView = (ImageView)findViewById(R.id.indicator_repeat);
            if (imageView != null)
            {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView;

            textView = (TextView)findViewById(R.id.time_total);
            if (textView != null)
            {
                textView.setTextColor(activeColor);
            }
        }
    } // applyTheme()

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, that the device has telephony, then
     * hands item, folder and type to SetRingtoneService; each failed check shows a long toast
     * instead.
     */
    private void startSetRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem;

            if (playlist != null)
            {
                audioItem = null;
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    if (isPhoneSupported() == false && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent;

                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
        }
    } // startSetRingtone()

    /**
     * Accepts only the three RingtoneManager types passed by this class' callers; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String result;

        switch (type)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);

        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        }

        return result;
    } // getRingtoneTypeName()

    /**
     * Set the text of the total time field in the player status.
     *
     * @param text the duration text to display, such as "0:00"
     */
    private void setTotalTime(String text)
    {
        // The view is looked up on first use and silently skipped if the layout lacks it.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    } // setTotalTime()

    /**
     * Set the text of the track title view.
     *
     * @param text the text message to display, such as "No track"
     */
    private void setTrackTitle(String text)
    {
        // statusText is recorded even when the view is missing, because updateControls and the
        // receivers compare it with the no-track text and it is saved in the instance state.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    } // setTrackTitle()

    /**
     * Set the text of the time field in the player status.
     *
     * @param text the current position text to display, such as "0:00"
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    } // setCurrentTime()

    /**
     * Moves the playlist to the index, then, when the adapter has an item there and the service
     * exists, gives the service this list and sends its play action with TRACK_INDEX; binds with
     * the same intent when not yet connected, otherwise refreshes the controls.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter;
        AudioItem audioItem;

        audioItem = null;
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent;

            intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forces the next setTrackTitle to look the title view up again.
            titleView = null;

            if (!serviceConnected)
            {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    } // playTrack()

    /**
     * Collapses the refresh action view and drops any deferred start.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    } // stopRefreshProgress()

    /**
     * onCreateOptionsMenu calls this again once the item exists when startProgressWhenReady is
     * set.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // The menu isn't ready yet; start once it is
            startProgressWhenReady = true;
        }
    } // startRefreshProgress()

    /**
     * A missing TelephonyManager counts as supported; PHONE_TYPE_NONE means the device has no
     * phone radio.
     */
    private boolean isPhoneSupported()
    {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
               (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // isPhoneSupported()

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent;

        intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.action.LOAD",
            null,
            this,
            Audio320041_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    } // startPlaylistLoad()

    private void savePlaylistState()
    {
        Intent intent;

        intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.action.SAVE",
            null,
            this,
            Audio320041_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        // The playlist to save travels through the manager's static slot, so it must be set before
        // the SAVE intent is sent.
        Audio320041_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    } // savePlaylistState()

    /**
     * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys, separate from the
     * activity-private file used for list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    } // getAppPreferences()

    /**
     * Fill the track info fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // Live metadata other than the TrackMetadata.empty() instance (compared by reference) adds
        // the stream title after a blank line and builds a status block of online state, current
        // and unique listeners, peak, maximum and bitrate; artist, album and year are always
        // cleared, so those dialog sections stay hidden.
        String shoutcast;

        if ((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            String separator;

            separator = System.getProperty("line.separator");
            // An empty stream title leaves just the item title.
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                ? item.title + separator + separator + metadata.getStreamTitle()
                : item.title;
            shoutcast = new StringBuilder()
                .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // setTrackInfo()

    /**
     * Replace the progress dialog with the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clearing the task and item first keeps a later save from restarting the lookup; the
        // dialog swap is posted to the handler so it runs on the UI thread even when called from a
        // task callback.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it afresh next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    } // showTrackInfo()

    /**
     * Static entry point used by the callback and runnable classes, which hold the activity as a
     * parameter.
     */
    static void showTrackInfo(Audio320041 activity, AudioItem item, TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    } // showTrackInfo()

    /**
     * These helpers clear a field and return the cleared value so callers can use the call in an
     * assignment.
     */
    static int resetTrackInfoScrollY(Audio320041 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    } // resetTrackInfoScrollY()

    static AudioItem clearTrackInfoItem(Audio320041 activity)
    {
        activity.trackInfoItem = null;
        return null;
    } // clearTrackInfoItem()

    static TrackInfoTask clearTrackInfoTask(Audio320041 activity)
    {
        activity.trackInfoTask = null;
        return null;
    } // clearTrackInfoTask()

    /**
     * Build a share string for a playlist item.
     *
     * @param item the item to share
     * @return the share message
     */
    private String buildShareText(AudioItem item)
    {
        // Builds "title (album, artist, year)" from the non-empty parts, adds the URI for remote
        // items and falls back to the URI alone when there is no title; example: title "Song",
        // album "A", no artist, year "1999" gives "Song (A, 1999)", and the result is wrapped in
        // the listening_to string.
        String text;

        text = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String album;
                String artist;
                String year;

                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);

                text = item.title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = text + " (";
                    if (hasAlbum)
                    {
                        text = text + album;
                        if (hasArtist)
                        {
                            text = text + ", " + artist;
                        }
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            text = text + artist;
                            if (hasYear)
                            {
                                text = text + ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                text = text + year;
                            }
                        }
                    }
                    text = text + ")";
                }

                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else
            {
                String uri;

                uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    } // buildShareText()

// ------------------------------------------------------------------------------------------------
// Interface PlaylistAdapter.ContextMenuListener
// ------------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each added item uses the action as its group and the list position as its id, which
        // onContextItemSelected relies on; invalid positions get no menu items.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem currentItem;

            currentItem = playlist.getItem(position);
            if (currentItem != null)
            {
                menu.setHeaderTitle(currentItem.title);

                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is only offered on devices with telephony, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && isPhoneSupported())
            {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    } // onCreateContextMenu()

// ------------------------------------------------------------------------------------------------
// Interface PlaylistAdapter.ItemClickListener
// ------------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick()

// ------------------------------------------------------------------------------------------------
// Interface View.OnClickListener
// ------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        // Routes clicks by view id to service actions or local mode changes.
        if (view != null)
        {
            int viewId;

            viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Play hands this list to the service and resumes at its current index, or 0
                // without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent;

                    intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
            }
            else
            if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
            }
            else
            if (viewId == R.id.prev)
            {
                // When the service is on another list, previous only moves this list's current
                // item and redraws; otherwise the service's rewind action is sent.
                if (!isCurrentPlaylistPlaying())
                {
                    //
                    // This playlist isn't the one being played; only move its current item.
                    //
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    startService(new Intent(
                        audioService.getRewindAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
            }
            else
            if (viewId == R.id.next)
            {
                // Same as previous, advancing with a MANUAL reason or sending the service's skip
                // action.
                if (!isCurrentPlaylistPlaying())
                {
                    //
                    // This playlist isn't the one being played; only move its current item.
                    //
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    startService(new Intent(
                        audioService.getSkipAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
            }
            else
            if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode;

                // Toggles: SEQUENTIAL turns shuffle on, any other mode turns it off.
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
                }
            }
        }
    } // onClick()

// ------------------------------------------------------------------------------------------------
// Protected Interface
// ------------------------------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    } // setContentView()

    @Override
    protected void onUserLeaveHint()
    {
    } // onUserLeaveHint()

    /**
     * A swatch color of -1 leaves the controls' background unchanged; the text color goes to
     * applyTheme, where -1 also means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            LinearLayout musicControls;

            toolbarColor = swatchColor;

            musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    } // onToolbarSwatchReady()

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    } // getHandleCustomWindowColor()

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    } // isToolbarEnabled()

    @Override
    protected boolean isParentReachable()
    {
        // Checked with the "material" argument through the shared helper.
        return activityHelper.isReachable(this, "material");
    } // isParentReachable()

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray()

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    } // isDetailActivity()

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320041_activity_title);
    } // getActivityTitleForAnalytics()

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    } // getActivityTypeForAnalytics()


// ------------------------------------------------------------------------------------------------
// Overrides
// ------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    } // onBackPressed()

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad()

    /**
     * Request codes 1, 2 and 3 are the ringtone types requestRingtone passed; the index comes from
     * pendingIndex, and an empty grantResults array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared whatever the outcome, so a refused permission must be
        // requested again from the menu.
        pendingType = -1;
        pendingIndex = -1;
    } // onRequestPermissionsResult()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // The grant is read again with canWriteSettings rather than from resultCode; on success
        // requestRingtone runs again and may still ask for storage permission.
        if (requestCode == SET_RINGTONE_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingIndex != -1))
                {
                    requestRingtone(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    } // onActivityResult()

    /**
     * Reads the player type, binds the audio service once, registers the three receivers with the
     * local broadcast manager and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // The guard keeps a second onStart before the connection arrives from binding twice.
        if (!serviceConnected && !bindingRequested)
        {
            bindingRequested = true;

            intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                    intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320041.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    intentFilter);
            }
        }

        // Until the connection arrives audioService may be null, in which case the controls show
        // the idle state.
        updateControls();
    } // onStart()

    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        // Saves the track info dialog state and texts, the refresh flags, the expandable flag and
        // the status text; the dialog scroll offset is only saved while the dialog is showing.
        super.onSaveInstanceState(outBundle);

        if (trackInfoItem != null)
        {
            outBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The key must match the one onCreate reads back.
        outBundle.putString("LastBad7Html", lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    } // onSaveInstanceState()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState()

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds the service and unregisters
     * the receivers, then resets the cached views and the spinner so onStart can look them up
     * again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // No save is queued while the manager is still saving or expanding.
            if (!Audio320041_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected || bindingRequested)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlink();
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    } // onStop()

    /**
     * For an expandable playlist, reads the manager's last status: EXPANDED expands again and
     * SAVED loads the saved file with a one-day age; other statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus;

            playlistStatus = Audio320041_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(LIST_CACHE_AGE);
            }
        }
    } // onRestart()

    /**
     * Inflates the music controls, wires the buttons and list, restores saved state, then either
     * starts a manager load, builds the playlist directly from resources, or waits for a load
     * already in progress, and finally applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio320041_activity_title);

        ViewStub viewStub;

        viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // The stub is hidden when nothing was inflated.
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
        {
            // appId receives AppInfo.getAccentColor's value on first create and is later passed to
            // AppInfo.getAppName for the fallback share text.
            appId = AppInfo.getAccentColor(this);
        }

        // True when the saved state has track info to show
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a lookup was running, so the load below avoids reusing a
            // cached list; the restored managed dialog restarts the lookup in onPrepareDialog.
            if (trackInfoItem != null)
            {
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
            // Restores the title message, error or not, before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent;

        intent = getIntent();
        // The auto-play index is only taken on a fresh start, so recreation never replays the
        // requested track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already busy, a load or direct build starts now; otherwise the
        // pending load's broadcast will deliver the playlist.
        if (!Audio320041_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio320041_track_types,
                R.array.Audio320041_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // A fresh visit may reuse a saved list up to a day old; with a track info dialog
                // showing or being restored the age passed is 0.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? LIST_CACHE_AGE : NO_CACHE_AGE);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander;
                Playlist.PlaylistExpander resourceExpander;

                // A non-expandable playlist is built synchronously from the resource arrays with
                // the saved modes and shown at once.
                playlistExpander = new Playlist.PlaylistExpander(Audio320041.this);
                playlistExpander.key = DEFAULT_PLAYLIST_NAME;

                resourceExpander = playlistExpander.withResources(Audio320041.this,
                    R.array.Audio320041_track_files,
                    R.array.Audio320041_track_titles,
                    R.array.Audio320041_track_descriptions,
                    R.array.Audio320041_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                updateList();
            }
        }
        else
        {
            // After recreation the flags came from the saved state, so they are only computed on a
            // fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320041_track_types,
                    R.array.Audio320041_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is shown again while an expansion started earlier is still running.
            if (Audio320041_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display;

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies a swatch.
        applyTheme(-1);
    } // onCreate()

    @Override
    protected void onDestroy()
    {
        // A running track info lookup is cancelled and the service reference dropped as the
        // activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves list position and playlist state on every pause.
        savePlaybackPrefs();
        retained = false;
    } // onPause()

    @Override
    protected void onResume()
    {
        super.onResume();
    } // onResume()

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as kept across a configuration change until the next onPause.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance()

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        MenuInflater menuInflater;

        menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // The share item is pinned to the toolbar with its icon, or removed when sharing in the
        // toolbar is off.
        if (showShareItem)
        {
            MenuItem shareItem;

            shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            optionsMenu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner deferred while the menu
        // was missing starts now that refreshItem is set.
        if (needRefresh)
        {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, optionsMenu, false);
    } // onCreateOptionsMenu()

    /**
     * The item id is the list position and the group selects the action; an id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result;
        Intent intent;

        result = true;

        int groupId;
        int itemId;

        groupId = menuItem.getGroupId();
        itemId = menuItem.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (groupId)
        {
        default:
            result = super.onContextItemSelected(menuItem);
            break;

        case GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem item;

                item = playlist.getItem(itemId);
                if (item != null)
                {
                    item.source.isLive();

                    // The lookup itself starts when onPrepareDialog sees trackInfoItem.
                    trackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        case GROUP_RINGTONE:
            if (ringtoneEnabled)
            {
                // The write-settings grant is checked first; requestRingtone then handles the
                // storage permission for types 1, 2 and 3.
                if (canWriteSettings())
                {
                    requestRingtone(1, itemId);
                }
                else
                {
                    requestWriteSettings(1, itemId);
                }
            }
            break;

        case GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtone(2, itemId);
                }
                else
                {
                    requestWriteSettings(2, itemId);
                }
            }
            break;

        case GROUP_ALARM_SOUND:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtone(3, itemId);
                }
                else
                {
                    requestWriteSettings(3, itemId);
                }
            }
            break;

        case GROUP_SHARE:
            if (shareEnabled)
            {
                intent = null;

                if (playlist != null)
                {
                    AudioItem item;

                    item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        String text;

                        // Falls back to the app name when the share text is empty.
                        text = buildShareText(item);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

        case GROUP_DOWNLOAD_BUTTON:
        case GROUP_ITEM_SELECT:
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Queues a download that starts playback when done: the PLAY intent carries the index,
        // playlist id, manager prefix, optional title and a PendingIntent that loads the saved
        // playlist, and each PendingIntent gets a fresh IdGenerator request code so they don't
        // replace one another.
        case GROUP_QUEUE:
            if (playlist != null)
            {
                AudioItem audioItem;

                audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
                {
                    int uniqueId;
                    Playlist currentPlaylist;
                    String title;
                    Intent queuedActionIntent;
                    Intent playlistLoadIntent;
                    PendingIntent playIntent;

                    uniqueId = IdGenerator.next();

                    currentPlaylist = playlist;
                    title = audioItem.title;

                    queuedActionIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                    queuedActionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemId);
                    queuedActionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null)
                    {
                        queuedActionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    queuedActionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio320041_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty())
                    {
                        queuedActionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                    }

                    // Lets the audio service load the playlist before playing
                    playlistLoadIntent = Audio320041_PlaylistManager.createLoadIntent(this,
                        DEFAULT_PLAYLIST_FILENAME);
                    queuedActionIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                            IdGenerator.next(),
                            playlistLoadIntent,
                            0));

                    playIntent = PendingIntent.getService(this, uniqueId, queuedActionIntent, 0);
                    if (playIntent != null)
                    {
                        // A bound cache service is called directly, otherwise the download is
                        // requested through an intent with the same URI and autoplay intent.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playIntent);
                        }
                        else
                        {
                            Intent downloadIntent;

                            downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case GROUP_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem audioItem;

                audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
                {
                    // Same bound-or-intent choice as queueing, without autoplay.
                    if (cacheService != null)
                    {
                        cacheService.downloadFile(audioItem.uri);
                    }
                    else
                    {
                        intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            break;

        case GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs a bound cache service; without one nothing happens.
            if ((playlist != null) && (cacheService != null))
            {
                AudioItem audioItem;

                audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case GROUP_DELETE:
            if (playlist != null)
            {
                AudioItem audioItem;

                audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    // Deletion uses the bound service when available and a DELETE intent
                    // otherwise.
                    if (cacheService != null)
                    {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case GROUP_IDLE:
            if ((audioService != null) && (playlist != null))
            {
                // Pausing, like stopping and restarting below, only acts on the row that is the
                // service's current item of this list.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case GROUP_STOP:
            if ((audioService != null) && (playlist != null))
            {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case GROUP_RESTART:
            if ((audioService != null) && (playlist != null))
            {
                boolean changed;

                changed = false;
                // The playing row is rewound to 0 and its cached progress reset; for any other row
                // only the cached progress is reset, which needs the cache service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                }
                else
                if (cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        return result;
    } // onContextItemSelected()

    /**
     * Handles the toolbar menu; the mode items change the stored modes directly, and refresh saves
     * the list position before re-expanding the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        result = true;
        switch (item.getItemId())
        {
        case R.id.share:
            {
                String shareText;

                shareText = "";

                // A track in the service supplies the now-playing text plus its URI when remote;
                // otherwise the playlist's current item is described through buildShareText.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title;

                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioServiceItem;

                    audioServiceItem = audioService.getCurrentItem();
                    if ((audioServiceItem != null) && audioServiceItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioServiceItem.uri;
                    }
                }
                else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent intent;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = super.onOptionsItemSelected(item);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = super.onOptionsItemSelected(item);
            break;

        case R.id.repeat_mode_off:
            // Repeat items only act with a playlist; without one the superclass gets the
            // selection.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                result = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                result = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                result = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.refresh:
            savePlaybackPrefs();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            // This item only shows a no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                ));
            }
            break;

        default:
            if (!super.onOptionsItemSelected(item))
            {
                result = false;
            }
            break;
        }

        return result;
    } // onOptionsItemSelected()

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem parentItem;

        parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null)
        {
            SubMenu subMenu;

            subMenu = parentItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem item;
                Playlist.ShuffleMode shuffleMode;
                int modeItemId;

                shuffleMode = getShuffleMode();

                modeItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    modeItemId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(modeItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null)
        {
            SubMenu subMenu;

            subMenu = parentItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem item;
                Playlist.RepeatMode repeatMode;
                int modeItemId;

                repeatMode = getRepeatMode();

                modeItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                default:
                case OFF:
                    modeItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    modeItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    modeItemId = R.id.repeat_mode_all;
                    break;
                }

                item = subMenu.findItem(modeItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()

    /**
     * Create a dialog with the specified id.
     *
     * @param id the id of the dialog box to create
     * @return the specified dialog
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The track info layout is inflated each time the dialog is created and kept in
        // trackInfoView for onPrepareDialog and for scroll saving in onSaveInstanceState.
        Dialog dialog;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
                LayoutInflater layoutInflater;

                layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Closing by OK or cancel clears the flag so a later save does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and forgets the item;
                        // without a running task only the dialog closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    } // onCreateDialog()

    /**
     * Prepare the specified dialog before it is shown.
     *
     * @param id the id of the dialog
     * @param dialog the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, fills the title with a no-title fallback and shows each of the
        // artist, album, year, status and description sections only when its text is non-empty;
        // for the progress dialog, starts the lookup that fits the item.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView;

                titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String text;

                    // A missing or empty title shows the track_has_no_title string.
                    text = trackInfoTitle;
                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(text);
                }

                View headingView;
                View lineView;
                TextView textView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView;

                        // Restore the saved scroll position once laid out
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            AudioItem item;

            item = trackInfoItem;
            if (item != null)
            {
                // Live items read stream metadata over the network unless their URI is the last
                // one that failed, in which case the dialog shows at once without metadata.
                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        Audio320041MetadataDownloadCallback listener;
                        MetadataTask task;

                        trackInfoItem = item;

                        // The callback gets the activity and item so it can report back through
                        // the static helpers.
                        listener = new Audio320041MetadataDownloadCallback(this, item);
                        task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    Audio320041TrackInfoLoadedCallback listener;

                    trackInfoItem = item;

                    listener = new Audio320041TrackInfoLoadedCallback(this, item);

                    // Assets are read through a file descriptor, other items by URI.
                    if (item.isAsset())
                    {
                        AssetMetadataTask task;

                        task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String fileUri;
                            String folder;

                            fileUri = item.uri;
                            // The playlist folder prefixes the asset path; example: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                            {
                                fileUri = folder + "/" + fileUri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            // When the asset can't be opened the lookup state is cleared and a
                            // runnable for the item is posted instead.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio320041ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task;

                        task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item to look up, for example after a restore that saved none, a runnable
                // for the no-info case is posted.
                if (handler != null)
                {
                    handler.post(new Audio320041UnableToGetTrackInfoRunnable(this));
                }
            }
            break;

        default:
            break;
        }
    } // onPrepareDialog()

} // class Audio320041
