/*
 * Drives one audio playlist screen: it binds to AudioService for playback, asks the
 * Audio320846_PlaylistManager service to load, expand and save the playlist, and reflects service
 * and manager broadcasts in a seek bar, play and pause buttons, shuffle and repeat indicators and
 * a RecyclerView list. The activity's playlist and the service's queue are reconciled on service
 * connection and on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and shuffle and repeat modes are stored
 * in shared preferences and pushed to both. A per-row context menu leads to ringtone setting
 * behind write-settings and storage permission steps, sharing, cache actions and a track-info
 * dialog whose lookup task starts in onPrepareDialog. Binding and receivers are set up in onStart
 * and released in onStop, and dialog and refresh state survive recreation through the saved
 * instance state.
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
 * Acts as its own click listener for the control bar, and as the item-click and context-menu
 * listener of the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio320846 extends AndromoActivity implements View.OnClickListener,
                                                                 PlaylistAdapter.ItemClickListener,
                                                                 PlaylistAdapter.ContextMenuListener
{
    // Fixed feature switches; some call sites ignore the result.
    private static boolean audioCaching() { return false; }
    private static boolean isDebugLogging() { return false; }
    private static boolean isSeekBarEnabled() { return true; }
    private static boolean isNowPlayingTextEnabled() { return true; }

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the material parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ActivityHelper libraryHelper =
            new AndromoActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return libraryHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    private boolean configChanging;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent color, which is later
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;

    /**
     * A ringtone request pending across dialogs, the permission prompt and the write-settings
     * screen: the menu group id, which doubles as request code, and the playlist position. -1 in
     * either means nothing is pending; completion, refusal and cancel paths reset both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Defaults to STREAM and is refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio320846_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF, so the default is 0xDFFFFFFF, white with alpha 0xDF;
     * applyThemeColors replaces it, and tintColor starts out equal to it.
     */
    private int accentColor = Color.WHITE - 0x20000000;
    private int tintColor = accentColor;
    /**
     * Last toolbar swatch from onToolbarSwatchReady, also painted behind the music control bar.
     */
    private int toolbarColor;

    /**
     * True between onServiceConnected and an unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call already made, so onStart does not bind twice; onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * These switches gate both the entries built in onCreateItemContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the toolbar share item is always shown with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * The visibility the next blink tick applies to the current-time label; flipped on every tick.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * the activity, where dialogs are also shown.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list; replaced when the manager loads or expands one, and swapped
     * for the service's own instance on connect when both are the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;

    private int displayRotation = -1;


    /**
     * Non-null only while the options menu has a refresh entry, that is while needRefresh holds.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed, so onCreateOptionsMenu can
     * start the spinner once the item is there; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Set for expandable playlists, whose menu offers refresh; saved across recreation.
     */
    private boolean needRefresh;


    /**
     * Used for all three receivers registered in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    private CacheSession cacheSession;
    private boolean cacheServiceBound;
    /**
     * Set by AudioCacheServiceConnection; cache actions in the context menu call the bound service
     * directly when it is present and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * True when the track resources need expanding by the playlist manager; such playlists are
     * loaded asynchronously, saved in onStop and re-synced in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once both playlist and service are ready; cleared when that
     * point is reached.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * whichever of refreshPlaylistAdapter and onServiceConnected first finds both playlist and
     * service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Content view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Description scroll offset, read from the live view on save and reapplied after the dialog
     * lays out.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the track-info dialog is filled until OK or cancel; saved so recreation
     * reloads the playlist at once.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched, set before the progress dialog opens; onPrepareDialog
     * starts its lookup, and showTrackInfo or a progress cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog can cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * Handles the AudioService binding: it adopts or seeds the service's playlist and runs any
     * pending auto-play once both sides exist.
     */
    private class AudioServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through serviceRef; the later null checks on
            // audioService allow for get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();
            isDebugLogging();

            // A service already paused on this playlist restarts the blinking time label that
            // marks paused playback.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkRunnable != null)
                        blinkRunnable.start();
                }
            }

            // When the service holds a non-empty queue that isSameAs this playlist, the activity
            // adopts the service's instance, and the adapter is pointed at it, so both share one
            // cursor and state; when the service's queue is null or empty, this playlist is handed
            // to it; a different non-empty queue is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(audioCaching());
                        audioCaching();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    // Each setPlaylist call in this class is followed by startIndex = 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(audioCaching());
                }

                audioCaching();

                // An explicit track from the intent wins over the generic pending request; both
                // are cleared so refreshPlaylistAdapter will not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed from the stored modes even when no playlist is set yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    }

    /**
     * On connect the cache service is given audio_cache.dat through switchFile and then
     * Audio320846_cache.dat through loadCache; on disconnect the cache session is dropped with the
     * flag.
     */
    private class AudioCacheServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio320846_cache.dat");
            audioCaching();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheSession = null;
            audioCaching();
        }
    }

    /**
     * One connection object per kind, reused for every bind and unbind so unbindService gets the
     * same object bindService was given.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection();
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();

    /**
     * Url of the last live stream whose metadata download failed, used by isNewHtml and saved
     * under LastBad7Html; volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Static bridge with package access, so helper classes can reach the private showTrackInfo
     * instance method.
     */
    static void showTrackInfo(Audio320846 audio, AudioItem audioItem, TrackMetadata metadata)
    {
        audio.showTrackInfo(audioItem, metadata);
    }

    /**
     * Builds share text for an item: the title with a parenthetical of the non-empty artist, album
     * and year joined by commas, then the uri appended for remote items. Example: title Song,
     * artist A, no album, year 1999, remote uri u gives Song (A, 1999) u. An empty title uses the
     * uri alone, and a null item gives an empty string; every result is passed through the
     * listening_to format.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String parentheticalText = title + " (";
                    if (hasArtist)
                    {
                        parentheticalText += artist;
                        if (hasAlbum)
                            parentheticalText += ", " + album;
                        if (hasYear)
                            parentheticalText += ", " + year;
                    } else if (hasAlbum)
                    {
                        parentheticalText += album;
                        if (hasYear)
                            parentheticalText += ", " + year;
                    } else if (hasYear)
                        parentheticalText += year;

                    parentheticalText += ")";
                    title = parentheticalText;
                }

                nowPlayingText = title;

                if (audioItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";

                    nowPlayingText += audioItem.uri;
                }
            } else
            {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Storage step of setting a sound: WRITE_EXTERNAL_STORAGE must be granted. If it already is,
     * the sound is set at once; otherwise the permission is requested, first through a rationale
     * dialog when the system says one should be shown.
     */
    private void requestPermissionAndSetRingtone(int requestCode, int trackIndex)
    {
        // Stored before any dialog so the dialog callbacks and onRequestPermissionsResult can find
        // the request and track again.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        int permissionAlreadyGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionAlreadyGranted != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldProvideRationale)
            {
                String permissionRequest = getString(R.string.file_save_permission_request);

                // showConfirmDialog gives this one listener to both buttons, so the switch tells
                // OK from Cancel by which.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The answer arrives in onRequestPermissionsResult, which reads
                                // permissionTrackIndex, so the fields stay set on this path.
                                ActivityCompat.requestPermissions(Audio320846.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            }
                            break;

                            default:
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };

                // Dismissing by back or an outside touch presses no button, so the pending request
                // is cleared here as well.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(permissionRequest, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the group id to its RingtoneManager type; an unknown code sets nothing but
            // still clears the pending fields below.
            switch (requestCode)
            {
                case MENU_GROUP_ID_RINGTONE:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case MENU_GROUP_ID_NOTIFICATION:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case MENU_GROUP_ID_ALARM:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Settings step used when the app may not yet write system settings: a dialog explains why,
     * and OK opens the system screen for this package; the flow resumes in onActivityResult.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // This is the Settings.ACTION_MANAGE_WRITE_SETTINGS action, and the
                        // package: data opens the screen for this app only.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        // Result arrives in onActivityResult with request code 50.
                        startActivityForResult(intent, 50);
                    }
                    break;

                    default:
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and
     * for the ringtone type a telephony radio; each failure shows a long toast and stops. When all
     * pass it hands the item, playlist folder and type to SetRingtoneService, whose results come
     * back on the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range index gives null and the could-not-get-item toast instead of an
                // exception.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The AudioItem itself travels as an extra, so the service works on the item
                    // as it was at this moment.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; alarm is tested first, and any
     * type other than alarm, ringtone or notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else
            stringId = R.string.alarm_sound;

        return getString(stringId);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist within maxAgeMillisecs;
     * the outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.action.LOAD", null,
                this, Audio320846_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320846_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.action.SAVE", null,
                this, Audio320846_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320846_playlist.json");
        // The playlist object goes through the manager's static current playlist rather than the
        // intent, so it must be set before startService.
        Audio320846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position, then handles
     * any pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as item-click and context-menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio320846));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is the first fully visible row written by savePlaybackState, 0 when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play needs both playlist and service; when either is missing the requests stay set
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean workingOnSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Only start playback if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !workingOnSamePlaylist))
                {
                    // Example: the intent asks for track 3 while the service is paused on another
                    // playlist, so track 3 starts; if it is paused on this same playlist nothing
                    // starts, yet the request is still consumed below.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else
            {
                // No pending request means nothing more to do, and autoPlayPending is already
                // false.
                if (!autoPlayPending)
                    return;

                boolean workingOnSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !workingOnSamePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to build the playlist from the track resource arrays and save it
     * afterwards. A bare expander-built playlist carrying the key, id and stored modes is
     * published first as the manager's current playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio320846_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio320846/playlist_771580_688754_320846";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio320846_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320846_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320846_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320846_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320846_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320846_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Shows looked-up stream info: it clears the pending task and item, then posts the dialog work
     * to the handler so it runs on the handler's looper.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // The empty check is by reference against TrackMetadata.empty(), which
                    // onPrepareDialog passes for a url marked bad.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // Example: item title Radio and stream title Song give Radio, a blank
                        // line, then Song; an empty stream title leaves just Radio. The Shoutcast
                        // text lists online status, current and unique listeners, peak, max and
                        // bitrate, one per line.
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? audioItem.title + separator +
                                separator + metadata.getStreamTitle() : audioItem.title;
                        trackInfoShoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share onClick, and callers switch on the button constant; onCancel covers
     * dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * statusText keeps the title even while the view is missing; it is saved across recreation and
     * compared with no_track elsewhere to tell an idle bar from a live title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            // Looked up lazily because onStop and playTrack drop the reference, so the current
            // layout's view is found again.
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Collapses the refresh action view and drops any queued start request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Expands the refresh action view now if the menu item exists; otherwise remembers the request
     * so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when there is a playlist; nothing is written without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition reports -1 when no row is fully visible,
            // which is saved as row 0.
            if (pos == -1)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * toolbarColor -1 means derive the accent from the toolbar theme's text color, keeping the old
     * accent if no toolbar theme resolves; any other value is used as is. Accent colors play,
     * pause, previous and next, the title and both time labels.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
            }
        } else
            accentColor = toolbarColor;

        tintColor = accentColor;

        // tintColor starts equal to the accent and, when a toolbar theme exists, becomes that
        // theme's secondary color for the accent; it colors the shuffle and repeat indicators
        // until their update methods recolor them by mode.
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr), accentColor);
        }

        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null)
            playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null)
            pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(accentColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(accentColor);
        ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
        if (prevButtonView != null)
            prevButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButtonView = (ImageView)findViewById(R.id.next);
        if (nextButtonView != null)
            nextButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null)
            shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null)
            repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(accentColor);
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at index and the
     * service is known: the whole playlist is re-sent and the PLAY action carries the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter decides whether the index is playable; with no adapter or item, playback is
        // skipped though the cursor has already moved.
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // When not yet bound it binds with the same intent and returns; onServiceConnected
            // then runs updateControls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceQueuePlaylist = audioService.getPlaylist();
            if (serviceQueuePlaylist != null)
            {
                Playlist.checkState();
                // Callers set the playlist field to newPlaylist first, so this branch runs when
                // the service's queue does not match it yet is still the same playlist by
                // isSameAs.
                if (!serviceQueuePlaylist.matches(playlist))
                {
                    if (!serviceQueuePlaylist.isSameAs(newPlaylist))
                        return;

                    // Keeps the service's index when newPlaylist has the same item there;
                    // otherwise searches by item, then by uri. Example: the service plays index 5
                    // but that item sits at 2 in the new list, so indexOf gives 2. A track not
                    // found leaves -1 and the cursor untouched.
                    int queueIndex = serviceQueuePlaylist.getCurrentIndex();
                    if (queueIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(queueIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            queueIndex = newPlaylist.indexOf(serviceItem);
                            if (queueIndex == -1)
                                queueIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else
                            queueIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(queueIndex))
                        newPlaylist.setCurrentIndex(queueIndex);
                }
                // The service's playback state is copied whenever the service has a queue.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service gets newPlaylist whenever both are non-null, matched or not.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets up controls and the list, restores saved dialog and refresh state, then gets a playlist
     * from the manager or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio320846_activity_title);

        // The control bar is a ViewStub; NO_ID keeps the inflated root's own id, and a failed
        // inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View bar = stub.inflate();
            if (bar == null)
                stub.setVisibility(View.GONE);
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
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Fixed size lets RecyclerView skip re-measuring itself when row contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAccentColor(this);

        // True when the dialog was showing or a lookup was still pending at save time; either
        // forces an immediate playlist reload below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            restoringTrackInfo = false;

        // Auto-play extras are read only on a fresh start, so recreation after rotation does not
        // replay the requested track.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded asynchronously and offers
        // refresh, while a fixed one is built synchronously from the resource arrays and shown at
        // once; with the manager busy, its pending broadcast will bring the playlist.
        if (!Audio320846_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320846_track_types, R.array.Audio320846_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Reload right away while track info is being shown or restored.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAgeMillisecs = 0;
                // The default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                loadPlaylist(maxAgeMillisecs);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio320846/playlist_771580_688754_320846";
                expander = expander.withResources(this, R.array.Audio320846_track_files, R.array.Audio320846_track_titles,
                        R.array.Audio320846_track_descriptions, R.array.Audio320846_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else
        {
            // Recomputed only on a fresh start; after recreation the saved values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320846_track_types, R.array.Audio320846_track_files);
                needRefresh = playlistExpandable;
            }

            // A running expand shows the spinner again, for example after rotation mid-refresh.
            if (Audio320846_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Theme-derived colors are applied now; onToolbarSwatchReady reapplies them when a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds to AudioService with a START action unless a bind is done or in flight, registers the
     * three local receivers once each, then syncs the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, so a repeated onStart without onStop does not
        // register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter(
                "com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");

            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Uses whatever service reference survives; a fresh binding updates the controls again in
        // onServiceConnected.
        updateControls();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List position and playback state are saved on every pause.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entry matching the stored mode is checked: any
        // shuffle mode other than SEQUENTIAL checks the on entry, and repeat modes other than
        // ONE_TRACK and ALL_TRACKS check off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = sub.findItem(itemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = sub.findItem(itemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh entry exists only while needRefresh holds; a progress request queued earlier
        // is replayed once the item exists.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable)
        {
            if (!Audio320846_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds even when a bind was only in flight, since bindService was already called.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Views are dropped so they are looked up again after a restart, and the blink and spinner
        // stop with the screen.
        stopTimeBlink();
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, re-syncs with the manager: an EXPANDED status starts a fresh
        // expand, SAVED a load with the one-day limit, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio320846_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle instState)
    {
        super.onSaveInstanceState(instState);

        // Keys mirror those read in onCreate.
        if (pendingItem != null)
            instState.putParcelable("GettingTrackInfo", pendingItem);

        instState.putString("LastBad7Html", lastBadHtml);
        instState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                instState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instState.putString("TrackInfoTitle", trackInfoTitle);
        instState.putString("TrackInfoAlbum", trackInfoAlbum);
        instState.putString("TrackInfoArtist", trackInfoArtist);
        instState.putString("TrackInfoYear", trackInfoYear);
        instState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instState.putString("TrackInfoDescription", trackInfoDescription);
        instState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        instState.putBoolean("NeedRefreshAction", needRefresh);
        instState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen.
        if (requestCode == 50)
        {
            // If settings became writable the ringtone flow continues with the storage step;
            // otherwise the pending request is dropped.
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestPermissionAndSetRingtone(permissionRequestCode, permissionTrackIndex);
            } else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Reads as (API 23 or later and Settings.System.canWrite) or below API 23, so older
        // releases always pass and newer ones need the user's grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.
                canWrite(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    private boolean hasTelephony()
    {
        // Defaults to true; only a TelephonyManager reporting PHONE_TYPE_NONE makes it false, so a
        // missing manager counts as telephony.
        boolean ok = true;

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                ok = false;
        }

        return ok;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context items carry the playlist position as item id, set in onCreateItemContextMenu,
        // and the action as group id.
        int position = item.getItemId();
        // -1 is not a playlist position, so such items go to the superclass.
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Sound items pass the write-settings step first when it is needed, then the
            // storage-permission step; a disabled switch still consumes the item.
            case MENU_GROUP_ID_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionAndSetRingtone(MENU_GROUP_ID_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(MENU_GROUP_ID_RINGTONE, position);
                    }
                }
                return true;

            case MENU_GROUP_ID_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionAndSetRingtone(MENU_GROUP_ID_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(MENU_GROUP_ID_NOTIFICATION, position);
                    }
                }
                return true;

            case MENU_GROUP_ID_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionAndSetRingtone(MENU_GROUP_ID_ALARM, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(MENU_GROUP_ID_ALARM, position);
                    }
                }
                return true;

            case MENU_GROUP_ID_SHARE:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String title = formatNowPlaying(audioItem);

                            // An empty formatted string falls back to listening_to with the app
                            // name.
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                            startActivity(intent);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;

            case 6: // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        // Only the item is recorded and the progress dialog opened; the lookup
                        // itself starts in onPrepareDialog for PROGRESS_DIALOG_ID.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                return true;

            case 11: // download, then play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are handled; anything else is still
                    // consumed.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        // Distinct request codes keep these PendingIntents from matching earlier
                        // ones, since with flags 0 a matching PendingIntent is returned as it was,
                        // with its old extras.
                        int requestCode = IdGenerator.next();

                        Playlist playlistCopy = playlist;
                        String trackTitle = audioItem.title;

                        // This PLAY intent is not started here; it is wrapped in autoPlayIntent
                        // and handed to the cache service with the download, carrying the track
                        // index, playlist id, manager prefix, optional title and a PendingIntent
                        // that loads the saved playlist.
                        Intent playIntent = new Intent(
                            "com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null)
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                playlistCopy.id);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio320846_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", trackTitle);

                        Intent playlistLoadIntent = Audio320846_PlaylistManager.createLoadIntent(this,
                            "Audio320846_playlist.json");
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // Uses the bound cache service when present; otherwise starts
                            // AudioCacheService with a DOWNLOAD intent carrying the uri, AUTOPLAY
                            // true and the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri,
                                        false, true, autoPlayIntent);
                            } else
                            {
                                Intent intent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            case 12: // download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Queues a plain download: through the bound service, or with a DOWNLOAD
                    // intent and AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            case 13: // cancel download
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            // Both groups play the track at the position.
            case 14:
            case 15:
            {
                playTrack(position);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                return true;
            }

            case 16: // pause
            {
                // Pause and stop act only when the service plays this playlist and the position is
                // its current track.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            case 17: // stop
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            case 18: // rewind
            {
                // On the current track it seeks to 0 and clears the stored progress; on another
                // track it only clears stored progress, which needs the bound cache service. The
                // list is redrawn only when something was reset.
                if (audioService != null && playlist != null)
                {
                    boolean ok = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        ok = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        ok = true;
                    }

                    if (ok)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            case 19: // delete cached file
            {
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // unbound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    private static String getEventName()
    {
        // Always gives audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // ok decides whether the superclass also sees the item: shuffle items leave it false, and
        // repeat items set it only when a playlist exists.
        boolean ok = false;

        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                ok = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ok = false;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ok = false;
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
            }
            break;

            case R.id.share:
            {
                // Prefers the service's now-playing text unless it equals no_track, appending the
                // uri for a remote current item; without a service track it formats the playlist's
                // current item. Example: text Song and remote uri u give listening_to of Song,
                // then a space and u.
                String title = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0)
                    {
                        if (!currentTitle.equals(getString(R.string.no_track)))
                            title = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = formatNowPlaying(playlist.getCurrentItem());
                }

                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                ok = true;
            }
            break;

            case R.id.refresh:
            {
                // The list position is saved before the expand replaces the playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                ok = true;
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
            }
            break;
        }

        return ok ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Track-info dialog contents, filled by showTrackInfo or a lookup callback and saved across
     * recreation; a null or empty field hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    private boolean isNewHtml(String html)
    {
        // True for a non-null url other than the last one whose metadata download failed;
        // onPrepareDialog uses it to skip the network fetch for that url.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the track-info dialog around a view kept in trackInfoView, and an indeterminate
     * progress dialog shown while info loads. The framework keeps each created dialog per id until
     * removeDialog, and onPrepareDialog refills it before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Closing either way clears showingTrackInfo so recreation
                                        // will not treat the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case PROGRESS_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the running lookup and forgets the item; removeDialog
                        // runs only when a task was running.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown together when the value is non-empty
        // and hidden together otherwise.
        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    // An empty or null title shows track_has_no_title.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    view.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG_ID)
        {
            // Lookup choice: a live stream whose url is not marked bad gets a MetadataTask, while
            // a bad one shows the dialog at once with empty metadata. Other items report to an
            // Audio320846TrackInfoLoadedCallback, through AssetMetadataTask for packaged assets or
            // FileInfoTask on the uri otherwise.
            final AudioItem pendingTrack = pendingItem;
            if (pendingTrack != null)
            {
                if (pendingTrack.source.isLive())
                {
                    if (isNewHtml(pendingTrack.uri))
                    {
                        pendingItem = pendingTrack;
                        Audio320846MetadataDownloadCallback receiver = new Audio320846MetadataDownloadCallback(this, pendingTrack);
                        MetadataTask metadataTask = new MetadataTask(receiver);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { pendingTrack.uri });
                        return;
                    }

                    showTrackInfo(pendingTrack, TrackMetadata.empty());
                    return;
                }

                pendingItem = pendingTrack;
                Audio320846TrackInfoLoadedCallback receiver = new Audio320846TrackInfoLoadedCallback(this, pendingTrack);

                if (pendingTrack.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(receiver);
                    pendingTask = assetTask;

                    try
                    {
                        String fileUri = pendingTrack.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder tracks and uri a.mp3 open the asset tracks/a.mp3; a null
                        // or empty folder opens a.mp3.
                        String trackFileName = folder != null && !"".equals(folder) ?
                                folder + "/" + fileUri : fileUri;

                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFileName) });
                        return;
                    }
                    catch (IOException ioe)
                    {
                        // A missing asset still gets a dialog, posted through
                        // Audio320846ShowTrackInfoRunnable with the item.
                        ioe.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Audio320846ShowTrackInfoRunnable(this, pendingTrack));
                        return;
                    }
                }

                FileInfoTask fileInfoTask = new FileInfoTask(receiver);
                pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[] { pendingTrack.uri });
                return;
            }

            // With no pending item, Audio320846UnableToGetTrackInfoRunnable is posted instead.
            if (handler != null)
                handler.post(new Audio320846UnableToGetTrackInfoRunnable(this));
        }
    }

    private void updatePlayPauseButtons(boolean play)
    {
        // Pause shows only when play is requested and the service is on this playlist; in every
        // other case play shows. Example: a service playing another screen's list leaves play
        // visible here.
        play = play && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
    }

    /**
     * Polls the service once a second while it plays, updating seek bar and time; it stops
     * rescheduling when playback stops or the seek bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                    return;
                }

                isDebugLogging();
            }
        }
    };

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible while paused;
     * stopTimeBlink halts it and leaves the label visible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean isPlayingCurrentPlaylist()
    {
        // The service counts as playing this screen only when both exist and its queue isSameAs
        // this playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateControls()
    {
        // The seek bar is found again on every call. With the service on this playlist, it enables
        // seeking and sets max, position and total time, fills the title when none is shown or it
        // reads no_track, and starts the one-second polling while playing. Otherwise everything
        // resets to 0:00 and no_track, the blink stops and the list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        if (fromTouch && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopTimeBlink()
    {
        if (blinkRunnable != null && currentTimeView != null)
        {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play re-sends the playlist and starts its current index, or 0 without one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev)
            {
                // Previous and next go through the service only when it plays this playlist;
                // otherwise they just move the local cursor and redraw the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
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
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL shows the shuffle icon in tintColor, SHUFFLE keeps the current icon in
        // accentColor, and any other mode resets to the icon in tintColor; a null mode makes the
        // switch throw NullPointerException.
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                }
                break;

                case SHUFFLE:
                {
                    color = accentColor;
                }
                break;

                default:
                {
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF and ALL_TRACKS show the repeat icon, ONE_TRACK the repeat-one icon; OFF is tinted
        // tintColor and the other two accentColor, set by the filter applied after the switch.
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                {
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                }
                break;

                case ONE_TRACK:
                {
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                }
                break;

                case ALL_TRACKS:
                {
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                }
                break;

                default:
                {
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the modes, separate from the activity preferences that
        // savePlaybackState uses.
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // The local playlist is shuffled on SHUFFLE; the service's queue is reshuffled only when
        // there is no local playlist or its order differs from the local one. The mode is stored
        // as PLAYLIST_MODE and a non-empty message is toasted.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceQueuePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (serviceQueuePlaylist != null)
        {
            serviceQueuePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !serviceQueuePlaylist.hasSameOrder(playlist))
                    serviceQueuePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Pushes the mode to the service and the playlist, updates the indicator, stores
        // REPEAT_MODE and toasts a non-empty message.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored name wins, defaulting to SEQUENTIAL, and valueOf throws
        // IllegalArgumentException for an unknown name; the playlist and service fallbacks apply
        // only if the preferences object is null.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same lookup as getShuffleMode, with REPEAT_MODE defaulting to OFF.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; others play at once.
        if (position >= 0)
        {
            playTrack(position);

            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Item ids are the row position so onContextItemSelected knows the row; the track-info
        // entry needs a non-null item, and the ringtone entry needs telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(MENU_GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu group id stored earlier, and the track comes from
        // permissionTrackIndex; only the first grant result is checked, and both fields are
        // cleared after every result, granted or not.
        switch (requestCode)
        {
            case MENU_GROUP_ID_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case MENU_GROUP_ID_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case MENU_GROUP_ID_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor)
    {
        // -1 means no swatch, so the bar keeps its background; colors are still reapplied from
        // titleColor, where -1 again means derive from the theme.
        if (swatch != -1)
        {
            toolbarColor = swatch;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    // Context menu group ids; the first four double as permission request codes.
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_ALARM = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    /**
     * Dialog ids share values with menu group ids but live in the separate showDialog namespace.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Last text given to setTrackTitle.
     */
    private String statusText;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the activity's, takes the
     * stored modes, is synced into the service and shown; a failed load falls back to expanding,
     * and expand results or errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean arePlaylistsEqual;
            if ("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service exists and its
                // queue is null or isSameAs the old playlist; only then is the new playlist set on
                // the service again after the list refresh.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                    arePlaylistsEqual = false;
                else
                    arePlaylistsEqual = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio320846_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back at once, carrying the modes just applied.
                    savePlaylist();
                    if (arePlaylistsEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isSeekBarEnabled();
                    updateControls();
                    isDebugLogging();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkRunnable != null)
                                blinkRunnable.start();
                        }
                    }

                    audioCaching();
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved, or too old: build it from the resources.
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist))
                    arePlaylistsEqual = false;
                else
                    arePlaylistsEqual = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio320846_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (arePlaylistsEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    audioCaching();
                }

                // Ends the spinner started by expandPlaylist, whether or not a playlist came back.
                stopRefreshProgress();
            } else if (!"com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.evnelia.moba.ml.yuassana.Audio320846.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws IllegalArgumentException for an unknown status name; only
                // ERROR_EXPANDING needs action, stopping the spinner.
                String playlistStatus = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
            {
                String states = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                int playerType = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(states);
                switch (newState)
                {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00 before playback starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A stopped service blanks a live title but leaves no_track as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                    case Playing:
                    {
                        isSeekBarEnabled();
                        // updateControls restarts the one-second polling for the new track.
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    }
                    break;

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null)
                            blinkRunnable.start();
                    }
                    break;

                    default:
                    break;
                }

                // Every state change redraws the list so row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else
                    isDebugLogging();
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();

                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; a stopped service blanks any other title, as the
                // Stopped case does.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            audioCaching();
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback in the
     * background, then redraws the list if any record changed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio320846 activity;

        @Override
        protected final void onCancelled()
        {
            return;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean playlistChanged = (Boolean)result;
            // Unboxes the Boolean from doInBackground; a cancelled task or a missing list does
            // nothing.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            return;
        }

        @Override
        protected final Object doInBackground(Object params[])
        {
            // playlistChanged first means the service plays this playlist, then is overwritten at
            // the end with whether any record changed.
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // A record counts as downloaded only when isCacheAllowed is true, its file name is
                // non-empty and the file exists.
                boolean networkAvailable = NetworkUtils.isCacheAllowed();
                boolean wifiAvailable = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    playlistChanged = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // so no row is treated as current.
                    AudioItem currentItem = playlistChanged ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    int position = 0;
                    boolean changed = false;
                    while (position < size && !isCancelled())
                    {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isItemReady(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Records flagged cached lose the flag when the file is gone;
                                // unflagged records in DOWNLOADED gain the flag if the file exists
                                // and drop to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    boolean downloaded = false;
                                    if (networkAvailable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                                        downloaded = true;
                                    if (!downloaded)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean downloaded = false;
                                    if (networkAvailable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                                        downloaded = true;
                                    if (downloaded)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading when isDownloadAllowed holds, and
                                // PLAYING or STREAMING marks left on non-current rows become
                                // STOPPED.
                                if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistChanged || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, untouched when stopped.
                            if (playlistChanged && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        position++;
                    }

                    playlistChanged = changed;
                } else
                {
                    // Without a service only the file-presence checks run.
                    int size = activity.playlist.size();
                    int position = 0;
                    boolean changed = false;
                    while (position < size && !isCancelled())
                    {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isItemReady(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean downloaded = false;
                                    if (networkAvailable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                                        downloaded = true;
                                    if (!downloaded)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean downloaded = false;
                                    if (networkAvailable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                                        downloaded = true;
                                    if (downloaded)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }

                        position++;
                    }

                    playlistChanged = changed;
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(playlistChanged);
        }
    }
}
