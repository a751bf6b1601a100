/*
 * Shows one screen's audio playlist in a RecyclerView with a player bar, and keeps it in step with
 * a bound AudioService that does the actual playback. The playlist is either built at once from
 * resource arrays or obtained through Audio324549_PlaylistManager, which loads, expands and saves
 * it and reports back by local broadcast to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop undoes both. While bound, service broadcasts drive the seek
 * bar, play/pause buttons and title. Shuffle and repeat modes are kept in shared preferences. Row
 * context menus set tones, share, show track info dialogs and drive downloads.
 */
package com.evnelia.moba.ml.yuassana;

import android.Manifest;
import android.app.Activity;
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

public class Audio324549 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the "material"
     * tag, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background colour of the music controls, taken from the swatch colour in
     * onToolbarSwatchReady whenever that colour is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved as "StatusText" and restored in onCreate. Several handlers compare it with the
     * no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;

    /**
     * Set when audioServiceConnection connects and cleared in onDestroy. It is null before the
     * first connection, so almost every playback path checks it first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; null therefore also means "not
     * registered", which is how onStart avoids registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * When this is non-null, context menu download, cancel and delete actions call it directly;
     * otherwise they start AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate before any receiver is created. All three receivers are registered
     * through it, so only broadcasts sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so that a running reconcile loop stops at its next
     * isCancelled check.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated once by onCreateDialog(2). onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

     /**
      * Scroll offset of the track info dialog. It is saved while the dialog shows, restored in
      * onCreate, and applied by a posted scrollTo once the description section has been filled.
      */
     int trackInfoScrollY;
     /**
      * The strings below are the contents of the track info dialog. showTrackInfo fills them and
      * onSaveInstanceState and onCreate carry them across recreation. A null or empty string hides
      * that section of the dialog.
      */
     String trackInfoTitle;
     String trackInfoAlbum;
     String trackInfoArtist;
     String trackInfoYear;
     String trackInfoShoutcast;
     String trackInfoDescription;

     /**
      * Item whose info is being fetched while progress dialog 3 shows. onPrepareDialog(3) reads it
      * to pick a fetch task, and it is saved as a parcelable so that a recreated activity knows a
      * fetch was under way.
      */
     AudioItem pendingTrackInfoItem;
     /**
      * The running fetch task. It is cancelled in onDestroy or when the progress dialog is
      * cancelled, and cleared by showTrackInfo when results arrive.
      */
     TrackInfoTask trackInfoTask;
     /**
      * Volatile so that a write from any thread is seen on the main thread. hasNewErrorHtml
      * compares a URI with it, and live-stream metadata is fetched only when they differ. It is
      * saved under "LastBad7Html".
      */
     volatile String lastErrorHtml;

    /**
     * Result of Playlist.isExpandable over the track resource arrays. When true, the playlist goes
     * through the manager service: loaded in onCreate, saved in onStop and reloaded or expanded in
     * onRestart. Otherwise it is built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. When true, whichever of onServiceConnected and refreshPlaylistView
     * first has both a playlist and a service starts track 0 and clears it.
     */
    private boolean autoplayPending;
    private boolean configChanging;

    /**
     * Created in onCreate. receivers, playTrack and updatePlayerControls call its adapter without
     * checking it, so those paths rely on onCreate having run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu exists and keeps the refresh item.
     * startRefreshAnimation expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
     /**
      * True from the moment showTrackInfo posts dialog 2 until its OK or cancel. onPrepareDialog
      * fills the dialog only while it is set.
      */
     boolean showingTrackInfo;

    /**
     * The list shown in the view. On connection it may be replaced by the service's own instance
     * when isSameAs matches, so that both sides then share one index and one state.
     */
    private Playlist playlist;
    private CacheSession boundService;

    /**
     * View references are looked up lazily with findViewById. onStop nulls seekBar and
     * trackTitleView so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

     /**
      * -1 means not resolved yet; onCreate fills it from AppInfo. Share text passes it when
      * building the app name.
      */
     int accentColor = -1;

    /**
     * Remember which tone request (1 ringtone, 2 notification, 3 alarm) and which row are waiting
     * on a permission dialog or the settings screen. -1 means none, and every outcome path resets
     * both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for player controls. applyThemeColors replaces both: active for buttons, texts and
     * indicators that are on, inactive for indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches read by the context and options menus. blinkVisible is the phase flipped by
     * each blinker run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so Runnables that background callbacks post
     * through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Row to play taken from the "AutoPlayTrack" extra on first creation, or -1 for none. It takes
     * precedence over autoplayPending and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the playlist is reconciled. If the service has no list or an empty one, it is
     * given ours. If its list isSameAs ours, the activity adopts the service's instance. If it
     * plays a different list, that list is left alone. Then any pending autoplay starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled below, so the controls reflect whatever list
            // this activity held when the connection arrived.
            updatePlayerControls();
            // A paused track of our playlist is shown by blinking the elapsed time, here as in the
            // Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                // With nothing loaded in the service, our list becomes its list, starting from
                // index 0 without autoplay.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(sharedPlaylist)) {
                    playlist = sharedPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(sharedPlaylist);
                }

                // Both pending flags are cleared after playing, so refreshPlaylistView, which
                // checks them too, does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoplayPending = false;
                }
                else if (autoplayPending) {
                    playTrack(0);
                    autoplayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's reference. Once it is set, context menu
            // download and delete actions call it directly rather than sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio324549_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            boundService = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, so the BlinkTimer running it
     * makes the elapsed time blink while paused. stopTrackBlink stops the timer and forces the
     * view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flag is flipped after it is applied. With blinkVisible false, the first run
                // hides the view and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and elapsed time. It reposts itself one second
     * later only while isPlaying is true, so the chain ends by itself on pause or stop.
     * updatePlayerControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when the position is unknown; the text then shows
                    // 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // refresh every second while playing
                    }
                }
            }
        }
    };

    /**
     * Static bridges that let other classes in the package reach this activity's track info state.
     * The clearing ones return the value they wrote, so a caller can use them as expressions.
     */
    static void showTrackInfo(Audio324549 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio324549 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio324549 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio324549 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Background reconcile of the cache service's records against files on disk and against the
     * player. doInBackground reports whether any record changed, and onPostExecute then redraws
     * the list. The activity field must be set before execute, since it is used without a check.
     */
    final class CacheUpdateTask extends AsyncTask
    {
         Audio324549 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever a flag or state is written, and is returned as the task's
            // result.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // With autoCache false, fileExists stays false below. Every cached flag is then
                // cleared and every DOWNLOADED record reset to NONE, even if its file is on disk.
                // queueAllowed only gates starting queued downloads.
                boolean autoCache = NetworkUtils.isCacheAllowed();
                boolean queueAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is the
                    // AudioItem.empty() placeholder, and every row is compared against that
                    // placeholder instead.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked once per item, so onStop's cancel(true) ends the loop at the
                        // next item rather than after the whole list.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean sameItem = item.matches(currentItem);
                        if (activity.audioCacheService.isItemReady(uri)) {
                            // Record flagged as cached: the flag stays set only if autoCache is
                            // on, the record has a file name and that file exists under
                            // getItemPath; otherwise the flag is cleared.
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // update flag if necessary
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File fileItem = new File(itemPath);
                                    if (fileItem.exists())
                                        fileExists = true;
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Record in DOWNLOADED state but not flagged: an existing file
                                // sets the flag, a missing file resets the state to NONE. Either
                                // outcome counts as a change.
                                boolean fileExists = false;
                                if (autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File fileItem = new File(itemPath);
                                    if (fileItem.exists())
                                        fileExists = true;
                                }
                                if (fileExists)
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // update state if necessary
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued records start a download only when downloads are allowed and
                            // the item is downloadable and not a live source.
                            if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING that is not the
                                // service's current item of this playlist is set to STOPPED, so at
                                // most the current row shows as active.
                                if (!samePlaylist || !sameItem) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // update state if current
                        if (samePlaylist && sameItem) {
                            // For the current item the state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the record as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file flags are reconciled; playback
                    // states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isItemReady(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // update flag if necessary
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File fileItem = new File(itemPath);
                                    if (fileItem.exists())
                                        fileExists = true;
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File fileItem = new File(itemPath);
                                    if (fileItem.exists())
                                        fileExists = true;
                                }
                                if (fileExists)
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            Boolean changedResult = (Boolean)result;
            if (!isCancelled()) {
                if (changedResult.booleanValue()) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * Handles player broadcasts, but only when this activity's playlist is the one the service
     * plays, so playback started from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        // Playing refreshes all controls, which also sets the seek bar maximum and
                        // restarts position polling, then shows the pause button.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // Stopped resets progress and time. The title is blanked unless it already
                        // shows the no_track text.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button
                        // before playback actually starts.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                // Every state change redraws the rows so each one can show the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and the elapsed time without touching the
                // service.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Example: a non-empty text arrives while
                // the service is Stopped and statusText is "Track A" rather than no_track; the
                // title is set to "" instead.
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                setTrackTitle(text);
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from Audio324549_PlaylistManager. LOADED and EXPANDED both take the
     * manager's current playlist, keep the user's modes, sync it with the service and redraw.
     * NOT_LOADED falls back to expanding from resources. EXPANDED and an ERROR_EXPANDING status
     * stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if ("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or its
                // list isSameAs the old one. The service is then given the new instance below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the list is swapped, and getters prefer stored
                // preferences, so the loaded list takes the user's current settings and not the
                // ones stored in it.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio324549_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Moves the service's position and state into the new list when the service is
                    // playing an earlier copy of it; see syncServicePlaylist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, with the user's modes applied, is written back to the
                    // playlist file at once.
                    savePlaylistToService();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
                return;
            }
            // Nothing stored could be loaded, so the list is rebuilt from the resource arrays.
            if ("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, except that no save is sent here because the expand
                // request already asked SAVE_AFTER_EXPANDING, and the player controls are not
                // refreshed.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio324549_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING has a
                // visible effect: it stops the refresh animation so the progress does not keep
                // spinning.
                status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Hands newPlaylist to the service. When the service still holds an older copy of the same
     * list, its current item and playback state are first carried over. It returns without
     * touching the service when the service plays a list that neither matches the activity's list
     * nor isSameAs the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.checkState();
                if (!existingPlaylist.matches(playlist)) {
                    // A list that is neither the activity's nor the same playlist belongs to
                    // another screen, so the service keeps it.
                    if (!existingPlaylist.isSameAs(newPlaylist))
                        return;
                    int existingIndex = existingPlaylist.getCurrentIndex();
                    // The service's index is trusted only while the new list has the item being
                    // played at it; otherwise the item is searched in the new list, first by
                    // identity and then by URI.
                    if (existingIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(existingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            existingIndex = newPlaylist.indexOf(currentItem);
                            if (existingIndex == -1)
                                existingIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            existingIndex = -1;
                    }
                    // Example: the service's list is at index 3 playing item X, and the new list
                    // has X at index 5. areSame(new[3], X) fails, indexOf finds 5, and the new
                    // list's index becomes 5. If neither lookup finds X, the index stays -1 and
                    // the new list keeps its own index.
                    if (newPlaylist.isValidIndex(existingIndex)) {
                        newPlaylist.setCurrentIndex(existingIndex);
                    }
                }
                // The new list takes the service's playback state so rows and saved state agree
                // with the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 each time a list is handed to the service, as at every
            // other setPlaylist call here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the string "audio_event" from a lower-cased literal.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to format string. Example:
     * title "T" with artist "A" and album "B" gives "T (A, B)". A remote item then gets " " plus
     * its URI appended. An item with no title uses its URI alone, and a null item gives an empty
     * description.
     */
    private String formatNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present go in the parentheses, joined by ", "; with none
                // present no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended so the shared text points at the stream;
                // local items do not.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                description = title;
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws, so callers must pass one
     * of the three constants.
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
                // Reaching this means a caller passed a type outside the three handled constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks each precondition in turn and shows a toast at the first one that fails: mounted
     * external storage, a playlist, a valid row, a non-live item, and phone hardware for
     * TYPE_RINGTONE only. Then it starts SetRingtoneService with the item, the playlist folder and
     * the type; its outcome arrives as broadcasts to SetRingtoneReceiver.
     */
    private void setRingtone(int positionInRecyclerView, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // The RecyclerView position is used directly as the playlist index, so rows and items
            // must map one to one.
            AudioItem item = playlist.isValidIndex(positionInRecyclerView) ? playlist.getItem(positionInRecyclerView) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.source.isLive()) {
                Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // hasPhoneHardware also returns true when there is no TelephonyManager, so only
            // devices reporting PHONE_TYPE_NONE are refused here.
            if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }


    /**
     * Both buttons share one click listener that tells them apart by the which argument; the
     * cancel listener covers dismissal by back or an outside touch. Callers clear their pending
     * request in both cases.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The manager reads the list to save from its static current playlist, not from the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylistToService()
    {
        Intent saveIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.action.SAVE", null, this, Audio324549_PlaylistManager.class);
        saveIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324549_playlist.json");
        Audio324549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    //~ Playlist and track setup

    private void loadPlaylist(long maxCacheAge)
    {
        // Asks the manager to load the stored list, accepting a stored copy no older than
        // maxCacheAge milliseconds. For example, onRestart passes 24 * 60 * 60 * 1000 =
        // 86,400,000, which is one day. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.action.LOAD", null, this, Audio324549_PlaylistManager.class);
        loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324549_playlist.json");
        loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(loadIntent);
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays, then save it. The reply
     * comes as PLAYLIST_EXPANDED or an ERROR status, and both stop the refresh animation started
     * here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent;

        expandIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324549_PlaylistManager.class);
        // The seed list carries the key, current modes and class-name id, but is built without
        // withResources; the manager fills tracks from the array ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio324549/playlist_771580_688754_324549";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // As with saving, the seed list is passed through the manager's static field, so it must
        // be set before the intent is sent.
        Audio324549_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324549_track_files);
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324549_track_titles);
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324549_track_descriptions);
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324549_track_types);
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324549_playlist.json");
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * May be called from a background fetch callback, so the dialog work is posted to the main
     * thread. The task and pending item are cleared at once, which marks the fetch as finished.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()  // run on the main thread
            {
                @Override
                public final void run()
                {
                    // Progress dialog 3 is removed rather than dismissed, so the next
                    // showDialog(3) creates a new one and its cancel listener again.
                    removeDialog(3);
                    // Empty metadata is recognised by identity with the TrackMetadata.empty()
                    // instance, or by null; then only the item title is shown and the status
                    // section is hidden.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String eol = System.getProperty("line.separator");
                        // Example: item title "Live" with stream title "Now" gives "Live", two
                        // line separators, then "Now". An empty stream title leaves just "Live".
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + eol + eol + metadata.getStreamTitle() : item.title;
                        // The status block is five lines: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate, separated by the platform line
                        // separator.
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always set empty here, so those dialog sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog(2) fills
                    // the view only while it is true.
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its list. It restores the saved
     * scroll row and then runs any pending autoplay. If the service is not bound yet, the pending
     * flags are left for onServiceConnected to consume.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324549));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Activity.getPreferences(int) is this activity's private file, separate from the named
        // file behind the no-argument getPreferences below; savePlaylistState writes "listIndex"
        // here.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // handle pending play actions
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Autoplay does not interrupt: it plays only when the service is stopped, or
                // paused on another playlist. Example: paused on this same list means nothing
                // starts, but the request is still cleared.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // play immediately if player is busy, or paused and NOT same playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoplayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // play immediately if player is busy, or paused and NOT same playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoplayPending = false;
        }
    }

    /**
     * Named preferences file holding the repeat and shuffle modes under "REPEAT_MODE" and
     * "PLAYLIST_MODE".
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. A stored name that is not a constant makes
     * valueOf throw. The playlist, then the service, are consulted only if no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int filterColor = inactiveColor;
            // SEQUENTIAL, and any value without its own case, restores the shuffle icon with the
            // inactive tint; SHUFFLE tints it with the active colour.
            switch (mode) {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    filterColor = activeColor;
                    imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, then redraws the indicator,
     * stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        Playlist sharedPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            sharedPlaylist = audioService.getPlaylist();
        else
            sharedPlaylist = null;
        if (sharedPlaylist != null) {
            sharedPlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from the local one. When
            // both are the same instance, hasSameOrder is true, so the list is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !sharedPlaylist.hasSameOrder(playlist))
                    sharedPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new value.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the
     * active tint, and ALL_TRACKS shows the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int filterColor = inactiveColor;
            switch (mode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeColor;
                    imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = activeColor;
                    imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat goes to the service through its setter and to the local list as a field, then is
     * drawn, stored and optionally toasted. The menu passes null text, so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Runs in onPause and before a manual refresh. It writes the first fully visible row to the
     * activity's private preferences, which refreshPlaylistView scrolls back to, and, when a list
     * exists, its playback state name and current index.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
            return;
        // NO_POSITION means no row is fully visible; the top of the list is saved then.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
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

    private void setTrackTitle(String text)
    {
        // Stored before the view lookup so the text survives even when the view is missing, for
        // example before the controls are inflated.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Both time setters look the view up on first use and silently skip the update when the layout
     * lacks it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Writing system settings needs a separate grant from API 23 on, checked with
     * Settings.System.canWrite; on older releases the manifest permission is enough, so this
     * returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the manager reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneHardware()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step for a tone when system settings cannot be written. It records the request, asks
     * for confirmation, then opens the system screen for this package with request code 50.
     * onActivityResult resumes from there.
     */
    private void requestWriteSettingsAndSet(final int requestType, final int positionInRecylcerView)
    {
        pendingRequestType = requestType;
        pendingRequestTrack = positionInRecylcerView;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with this package's URI opens the per-app
                        // settings page, not a permission prompt.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        Audio324549.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending request so a later result does not act on a
                        // stale row.
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    // request types: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setRingtoneWithPermission(int requestType, final int positionInRecyclerView)
    {
        // Second step: runtime WRITE_EXTERNAL_STORAGE permission. The request code is the request
        // type, so onRequestPermissionsResult can map 1, 2 or 3 back to a tone type. When the
        // permission is already granted, the tone is set at once and the pending request cleared.
        pendingRequestType = requestType;
        pendingRequestTrack = positionInRecyclerView;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After a previous denial, a confirmation dialog explains the request before asking
            // again; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio324549.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
        }
        else {
            // A request type other than 1, 2 or 3 sets nothing, but still clears the pending
            // request below.
            switch (requestType) {
                case 1:
                    setRingtone(positionInRecyclerView, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(positionInRecyclerView, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(positionInRecyclerView, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    //~ UI helpers

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible. Pause shows only while playing this activity's
        // playlist, so playback from another screen leaves the play button shown.
        boolean nowPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (nowPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (nowPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu replays it
     * once the refresh item has been found.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar each time. When the service plays this playlist, it shows duration,
     * position and title and restarts polling. Otherwise it disables and resets everything and
     * shows the no_track title.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration, so progress values and seekTo share the
                    // service's position units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so
                    // error and status texts set by broadcasts are kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    // A duration of -1 means unknown and is shown as 0:00.
                    int duration = audioService.getDuration();
                    String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // refresh every second while playing
                    }
                }
                else
                    seekBar.setProgress(0);

                // A new listener is installed on each call. It reacts only to user drags, since
                // progress set by the code arrives with fromUser false, so polling never causes a
                // seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // The seek goes to the service only while it plays this
                                    // playlist; the elapsed time text follows the drag either way.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: seek disabled, zero times, play button, no_track title, no blink,
                // and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stopping also forces the elapsed time visible, so blinking never ends in its hidden phase.
     * Nothing happens if the view was never looked up.
     */
    private void stopTrackBlink()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // The Toast is created lazily with empty text and then reused by every later call.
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
     * -1 means no palette colour. Then the active colour comes from the toolbar theme's text
     * colour when that theme attribute resolves, and otherwise keeps its current value. The
     * inactive colour is the theme's secondary colour derived from the active one, or equals it.
     * onCreate calls this with -1 and onToolbarSwatchReady with the palette colour.
     */
    private void applyThemeColors(int toolbarThemeColor)
    {
        if (toolbarThemeColor == -1) {
            int resIdToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resIdToolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resIdToolbarTheme));
                activeColor = toolbarThemeColor;
            }
        }
        else
            activeColor = toolbarThemeColor;
        inactiveColor = activeColor;
        int resIdToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resIdToolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resIdToolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint here; the update indicator methods then
        // apply the active tint to whichever mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The gate used by receivers, buttons and controls: the service is bound, a list exists, and
     * the service's list isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    //~ Listener and receiver methods

    private void playTrack(final int position)
    {
        // The local selection moves before the checks below, so it changes even when the service
        // is not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        // The adapter supplies the item; with no adapter, no item at that position or no service,
        // nothing is sent.
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // startService is sent even while bound so playback is not tied to the binding. The play
        // action comes from the service, with the row index as TRACK_INDEX.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Cleared so the next title update looks the view up again.
        trackTitleView = null;
        // Not yet bound: bind with the same intent, and the connection callback updates the
        // controls. Already bound: update them now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlayerControls();
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id picks the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the track index, which onContextItemSelected reads
     * back. The info entry is added only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs phone hardware, matching the check in setRingtone.
        if (ringtoneEnabled && hasPhoneHardware())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio324549_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared helper, with the "material" tag, whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 comes back from the write-settings screen. The result code is not used;
        // canWriteSettings is checked again instead, and a grant continues to the
        // storage-permission step with the saved row.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                    setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
            }
            else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index placed there by onCreateItemContextMenu; NO_POSITION
        // means the item did not come from a row and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        // Groups 1 to 3 set tones, going through the write-settings screen first if needed. 4
        // shares, 6 shows track info, 11 and 12 download, 13 cancels, 14 and 15 play, 16 pauses,
        // 17 stops, 18 rewinds progress and 19 deletes the cached file. Every handled group
        // returns true, even if nothing was done.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsAndSet(1, trackIndex);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsAndSet(2, trackIndex);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsAndSet(3, trackIndex);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        String text;
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Share text comes from formatNowPlaying, with the app name in the
                            // listening_to format as a fallback for an empty result.
                            text = formatNowPlaying(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // The item is stored before showDialog(3) because onPrepareDialog(3) reads
                        // it to choose and start the fetch task.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    // Download-and-play applies only to downloadable, non-live items.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so these
                        // intents are not merged with earlier ones that have equal intents.
                        int cacheRequestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio324549_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            autoplayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                        Intent loadIntent = Audio324549_PlaylistManager.createLoadIntent(this, "Audio324549_playlist.json");
                        // The service is also given a PendingIntent that reloads the saved
                        // playlist file, so it can rebuild the list before playing.
                        autoplayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, cacheRequestId, autoplayIntent, 0);
                        if (autoplayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the cache service directly when it is connected; otherwise the same
                        // download is requested by an intent carrying the autoplay PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                        else {
                            Intent cacheIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(cacheIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this row is the current item of the playlist
                    // the service is playing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // On the current track the player also seeks to 0; for any other row only the
                    // stored progress is reset, and that needs the cache service. Rows are redrawn
                    // only if something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here keeps a late fetch result from posting dialogs to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play sends the list's current index, or 0 with no list. Prev and next go to the service when
     * it plays this list; otherwise they only move the local selection and redraw. Shuffle
     * toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop are sent through startService with actions supplied by the
                // service.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        // With the player elsewhere, moving the selection only redraws the rows;
                        // nothing is played.
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Pins the share item to the bar when shareInMenu is set and removes it otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a pending animation request is then
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                // Runs each time the menu opens, so the checked submenu entries always match the
                // stored modes.
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            int id;
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result false passes the item on to the superclass.
        boolean result = true;
        int id = item.getItemId();

        // Saves the scroll position, then rebuilds the list from resources.
        if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.repeat_mode_all) {
            // Repeat choices need a playlist; without one the item goes to the superclass.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                result = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                result = false;
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                result = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            // Shuffle items are applied here and then also passed to the superclass, since result
            // is set false.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        }
        else if (id == R.id.share) {
            // Share text preference order: the service's now-playing text, not equal to no_track,
            // plus the URI of a remote item; then the local current item; then the app name.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackText = audioService.getNowPlayingText();
                if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, trackText);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = formatNowPlaying(playlist.getCurrentItem());
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
        }
        else {
            result = false;
        }
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Dialog 2 shows track info and is inflated once. Its OK button and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // track info progress
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the dialog means the next request creates a new one and
                            // runs onPrepareDialog(3) again.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // Each section's heading, rule and text are shown only when its string is
                // non-empty. Nothing is filled unless showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View ruledLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    ruledLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    ruledLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruledLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    ruledLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // newly set description.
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
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (ruledLine != null)
                            ruledLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    return;
                }
                break;
            // Starts the fetch that ends in showTrackInfo. A live item whose URI differs from
            // lastErrorHtml gets a MetadataTask; any other live item is shown at once with empty
            // metadata. Assets get an AssetMetadataTask on a file descriptor, and other items a
            // FileInfoTask on their URI. Without a pending item, a runnable reporting failure is
            // posted.
            case 3: // track info progress
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (hasNewErrorHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audio324549MetadataDownloadCallback metadataCallback = new Audio324549MetadataDownloadCallback(this, item);
                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, TrackMetadata.empty());
                    }
                    else {
                        pendingTrackInfoItem = item;
                        Audio324549TrackInfoLoadedCallback fileInfoCallback = new Audio324549TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(fileInfoCallback);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens the URI as it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // runnable that shows the item's info is posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio324549ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileTask = new FileInfoTask(fileInfoCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio324549UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * True when the string is non-null and differs from lastErrorHtml; a null string always gives
     * false.
     */
    private boolean hasNewErrorHtml(String html)
    {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * The request code is the tone type passed by setRingtoneWithPermission. An empty grantResults
     * array, from a cancelled prompt, counts as a denial. The pending request is cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: re-expanded if the manager last
        // reported EXPANDED, or reloaded with a one-day maximum age if it reported SAVED.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio324549_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60L * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding, so that a
        // save does not overlap an expansion.
        if (playlistExpandable) {
            if (!Audio324549_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistToService();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also when only serviceBinding is set releases a bind request whose connection
        // has not arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are nulled after unregistering so onStart registers them again.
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

        stopTrackBlink();
        trackTitleView = null;

        // Cached views are dropped so they are looked up again after restart.
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here captures the scroll position and player state even when the activity is only
        // paused.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and flags that onCreate reads back. The scroll offset is
     * read from the live view only while the dialog is shown; otherwise the last stored value is
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        // The refresh flags are saved so a recreated activity shows the same menu and progress.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses a START action but not startService, so the service is created by
        // BIND_AUTO_CREATE; playTrack and the play button start it explicitly.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324549.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the idle or current state at once; the connection callback updates it again once
        // the service is bound.
        updatePlayerControls();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteColor)
    {
        // -1 means no swatch colour, so the controls' background is left as it is.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(paletteColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: views and listeners first, then saved dialog state, then the autoplay extra,
     * then the playlist source. If the manager is busy, the activity waits for its broadcast. An
     * expandable list is loaded; otherwise the list is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before any receiver is created, since onStart registers all of them through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio324549_activity_title);

        // The controls stub is replaced by the music_controls layout; NO_ID lets the inflated view
        // keep the id from its own layout.
        ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            mediaControls.setInflatedId(View.NO_ID);
            final View inflatedView = mediaControls.inflate();
            if (inflatedView == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        boolean showingStatus = false;

        // Saved state restores the dialog texts, status text and refresh flags.
        if (savedInstanceState != null) {
            showingStatus = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingStatus;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as a dialog being shown, which makes the playlist load
            // below ask for a stored copy of maximum age 0.
            if (pendingTrackInfoItem != null)
                showingStatus = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so recreation after a rotation does
        // not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoplayPending = false;

        // While the manager is loading or expanding, its broadcast will bring the list. Only the
        // flags are set here, and the refresh animation only if it is expanding.
        if (Audio324549_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio324549_track_types, R.array.Audio324549_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio324549_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio324549_track_types, R.array.Audio324549_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the latest playlist when track info is being shown or fetched, else accept a day-old one
                loadPlaylist(!showingTrackInfo && !showingStatus ? 24 * 60L * 60 * 1000 : 0L);
            }
            else {
                // A non-expandable list is built here from the four resource arrays with the
                // stored modes, and shown without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio324549/playlist_771580_688754_324549";
                expander = expander.withResources(this, R.array.Audio324549_track_files, R.array.Audio324549_track_titles, R.array.Audio324549_track_descriptions, R.array.Audio324549_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Initial tint from the toolbar theme; onToolbarSwatchReady applies the palette colour
        // later.
        applyThemeColors(-1);
    }
}
