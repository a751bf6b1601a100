/*
 * Shows a playlist of audio tracks with transport controls and drives playback through a bound
 * AudioService, redrawing the controls whenever the service sends a local broadcast. The list
 * comes from Audio324553_PlaylistManager: this activity starts load, expand or save requests as
 * service intents, and the manager hands the list back through its static current-playlist slot.
 * PlaylistManagerReceiver picks that list up when the matching broadcast arrives. The playlist
 * field, the audioService reference and the stored shuffle and repeat preferences are the state
 * that the handlers below share. onStart binds the service and registers the three receivers, and
 * onStop saves, unbinds and unregisters them, so broadcasts reach this screen only between those
 * two calls. Each row's context menu offers a track info dialog, ringtone, notification and alarm
 * setting behind runtime permission steps, sharing, and cache download actions.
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
 * Listens for taps on the transport buttons, for row clicks from PlaylistAdapter and for its
 * context menu requests, all routed back into this activity.
 */
public class Audio324553
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the given style name.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    
    private boolean configChanging;
    /**
     * The list shown on screen. It is replaced when the manager reports a loaded or expanded list,
     * and it is swapped for the service's own instance when both describe the same list. It is
     * null until one of those paths sets it.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onServiceConnected and dropped in onDestroy; every use below checks it for null
     * first, because taps and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound turns true when
     * the connection arrives. onStart binds only when both are false, which keeps a second bind
     * from being issued while the first one is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private View trackInfoView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created along with the activity, so runnables posted to it run on the activity's thread
     * whichever thread posts them.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or refreshPlaylistView uses it once and then puts it back to -1.
     */
    private int autoPlayTrack = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Copy of the text last put in the title view. It is kept even when the view is missing, is
     * compared with the no_track string to decide whether a new title may overwrite it, and is
     * saved across recreation.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop, so a sync task never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags decide which context menu entries are added and whether the chosen entry acts;
     * the share flag also controls whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * -1 means not yet resolved; onCreate then asks AppInfo for the accent color, which is later
     * used when building the app-name share text.
     */
    int accentColor = -1;
    /**
     * Both tints start at the same constant and are overwritten by applyColorTheme; controls get
     * defaultTint and the shuffle and repeat indicators get activeTint.
     */
    private int activeTint = -536870913;
    private int defaultTint = -536870913;
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Background color applied to the music controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingDownload;
    
    /**
     * Keeps exactly one of the play and pause buttons visible. Pause shows only when the caller
     * says playback is running and the service also holds this activity's list. For example, with
     * isPlaying true while the service plays another activity's list, play stays visible. The
     * button views are looked up on first use and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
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
            if (isPlayingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Only checks that the service is bound and holds a list that isSameAs this one; it does not
     * look at the playback state, so a paused or stopped service holding this list also counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
        {
            playingThisPlaylist = true;
        }
        return playingThisPlaylist;
    }
    
    /**
     * statusText is updated before the view lookup, so later title checks see the new text even
     * when the view is not found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    
    /**
     * Looks the view up lazily and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * A permission request in progress, kept across dialogs, the system settings screen and the
     * runtime permission prompt. Codes 1, 2 and 3 stand for ringtone, notification and alarm, the
     * index names the playlist row, and -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    
    /**
     * From API 23 the WRITE_SETTINGS grant is checked at run time with Settings.System.canWrite;
     * on older releases there is no such check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }
        
        return canWriteSettings;
    }
    
    /**
     * A missing TelephonyManager also counts as cellular-capable, so only a device that reports
     * PHONE_TYPE_NONE is treated as unable to ring.
     */
    private boolean isCellularCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Stores the pending request, then asks the user to open the system settings screen that
     * grants WRITE_SETTINGS. Choosing OK starts that screen with request code 50, which
     * onActivityResult picks up to continue with the storage step; Cancel or backing out clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        
        // showChoiceDialog wires the same click listener to both buttons, so the listener has to
        // tell them apart by the which argument.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener()
                         {
                             @Override
                             public void onClick(DialogInterface dialog, int which)
                             {
                                 switch (which)
                                 {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         // The package URI makes the settings screen open on this
                                         // app's entry.
                                         intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                                         // The 50 here must match the request code
                                         // onActivityResult tests for.
                                         startActivityForResult(intent, 50);
                                         break;
                                         
                                     default:
                                         permissionRequestCode = -1;
                                         permissionTrackIndex = -1;
                                         break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener()
                         {
                             @Override
                             public void onCancel(DialogInterface dialog)
                             {
                                 permissionRequestCode = -1;
                                 permissionTrackIndex = -1;
                             }
                         });
    }
    
    /**
     * Second permission step: storage write access. When it is missing, the system prompt is shown
     * either straight away or after a rationale dialog, and onRequestPermissionsResult continues
     * using the stored track index. When it is already granted, the request code picks the
     * ringtone type right here and the pending request is cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has denied the permission before, so an explanation is shown
            // first and the prompt only follows an OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which)
                                     {
                                         switch (which)
                                         {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // The stored request code is used here, since the
                                                 // listener runs later and only the fields carry the
                                                 // request across.
                                                 ActivityCompat.requestPermissions(Audio324553.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                 break;
                                                 
                                             default:
                                                 permissionRequestCode = -1;
                                                 permissionTrackIndex = -1;
                                                 break;
                                         }
                                     }
                                 },
                                 new DialogInterface.OnCancelListener()
                                 {
                                     @Override
                                     public void onCancel(DialogInterface dialog)
                                     {
                                         permissionRequestCode = -1;
                                         permissionTrackIndex = -1;
                                     }
                                 });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // starts nothing but still clears the pending request.
            switch (requestCode)
            {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }
            
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    
    /**
     * Validates before handing the work to SetRingtoneService. External storage must be mounted, a
     * list must exist, the index must name an item, the item must not be a live stream, and a
     * ringtone needs a cellular-capable device. Each failure shows a toast and starts nothing;
     * success passes the item, the list folder and the type as extras, and results come back as
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
            {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null)
            {
                // A live stream has no finite file, so it cannot be made a sound of any type.
                if (audioItem.source.isLive())
                {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type is refused on a non-cellular device; notification and
                // alarm sounds still go ahead.
                if (!isCellularCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                 .show();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its label for toasts. Only the ringtone, notification and
     * alarm types are accepted; any other value throws IllegalArgumentException, so callers must
     * pass one of those three.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int typeLabelResourceId;
        
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelResourceId = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelResourceId = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                typeLabelResourceId = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(typeLabelResourceId);
    }
    
    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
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
     * Mirrors AudioService broadcasts into the controls: state changes, position ticks,
     * now-playing text and errors. Registered only between onStart and onStop.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about a list other than this activity's are dropped here, so another
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
    
                // The state travels as an enum name; a missing or unknown name makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // A new track is loading: the title is taken from the service, pause is shown,
                    // blinking stops and the bar and time restart at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
    
                    // Stopped clears the title unless it already shows no_track. For example,
                    // "Song A" becomes an empty title, while "no track" text is left as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
    
                    // updatePlaybackUi re-reads duration and position and schedules the
                    // once-a-second progress updater while playing.
                    case Playing:
                        isStateLoggingEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
    
                    // Paused makes the current-time text blink until the next state change stops
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                        
                    default:
                        break;
                }
                
                // Rows show per-track state, so every state change redraws the whole list;
                // recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
            {
                // The broadcast position goes both to the bar and through TimeFormatter to the
                // current-time label; without a bar the tick is ignored.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    isProgressLoggingEnabled();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingLoggingEnabled();
                String nowPlayingText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // becomes an empty title unless no_track is already showing, which matches the
                // Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Receives results of the LOAD, EXPAND and SAVE requests sent to Audio324553_PlaylistManager.
     * The list itself is fetched from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: true when the service is bound and holds
                // either no list or the list being replaced. It decides whether the service is
                // handed the new list below, and computing it after the assignment would compare
                // against the wrong list.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                
                // The stored shuffle and repeat choices are read first and copied onto the loaded
                // list, so a reload never resets what the user picked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio324553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track and playback state onto the new list
                    // before the view is rebuilt, so the playing row stays marked.
                    setPlaylistFromLoader(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded list is written back at once; the expand path below skips
                    // this because its request already asks for saving.
                    savePlaylist();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isStateLoggingEnabled();
                    updatePlaybackUi();
                    isProgressLoggingEnabled();
                    
                    // After a reload while the service is paused on this list, the time text goes
                    // back to blinking.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                action))
            {
                // No usable saved list, so the list is rebuilt from the track resources;
                // PLAYLIST_EXPANDED arrives when that finishes.
                expandPlaylist();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                action))
            {
                // Same hand-over as the loaded case, without a save, because the expand request
                // carries SAVE_AFTER_EXPANDING.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio324553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromLoader(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                
                // Stops the refresh spinner even when the manager returned no list, so it never
                // keeps turning after an expand ends.
                stopRefreshAnimation();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as a PlaylistStatus name. Only an expanding error needs UI
                // work, stopping the spinner; save and load errors leave the screen as it is.
                String statusString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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
    
    /**
     * The list is published through the manager's static slot before the SAVE intent starts,
     * because the service writes whatever that slot holds to PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.action.SAVE", null, this, Audio324553_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        
        Audio324553_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    /**
     * Reconciles a new list with what the service is playing, then hands it to the service.
     * Callers assign playlist to newPlaylist first, so the matches check compares the service's
     * list with the new one. A different list (not isSameAs) leaves the service untouched.
     * Otherwise the current index is carried over and the playback state copied.
     */
    private void setPlaylistFromLoader(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkState();
                
                if (!currentPlaylist.matches(playlist))
                {
                    // The service is playing some other list, so returning here keeps it on that
                    // list and skips the setPlaylist below.
                    if (!currentPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // A stored index of -1, or an index whose item in the new list is not the item
                    // the service is playing, is recomputed. The lookup tries item identity first
                    // and falls back to matching the URI.
                    if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentTrack = -1;
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    
                    // An index of -1 or one outside the new list leaves the new list's own index
                    // in place. For example, when the playing item sat at 3 in the old list and
                    // appears at 5 in the new one, indexOf gives 5 and row 5 becomes current.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                
                // Copying the state lets rows of the new list show playing or paused for the
                // current track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Asks the manager to read PLAYLIST_FILENAME, passing maxAge in milliseconds; onCreate passes
     * 0 or 24*60*60*1000 = 86,400,000. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.action.LOAD", null, this, Audio324553_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Text for the track info dialog. showTrackInfo fills it, onCreate restores it from the saved
     * bundle, and onPrepareDialog reads it each time the dialog is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    String trackInfoDescription;
    /**
     * Compared with a live item's URI by hasNewStatusHtml to decide whether metadata is fetched;
     * volatile because it may be read and written from different threads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched and the task fetching it; both are cleared when the
     * result is shown, when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    boolean showingTrackInfo;
    
    /**
     * Package-level static entry points that reach this instance's private track info state from
     * outside the class; the return values are fixed at 0 or null.
     */
    static void showTrackInfo(Audio324553 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio324553 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio324553 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Audio324553 audio) {
        audio.pendingTask = null;
        return null;
    }
    
    /**
     * Clears the pending fetch, then posts the dialog work to uiHandler, so the fields and dialogs
     * are touched on the activity's thread whatever thread delivers the metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clearing these first marks the fetch as done, so the progress dialog's cancel listener
        // no longer cancels a task that has already finished.
        pendingTask = null;
        pendingItem = null;
        
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the result dialog is shown, so the two
                    // are never up together.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String description;
                    // The empty metadata is recognised by identity with TrackMetadata.empty(); any
                    // other instance takes the metadata branch.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // A stream title is added under the item title after one blank line, for
                        // example "Radio One", a blank line, then the stream title.
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        description = getString(metadata.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline) + newLine +
                                      getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                      getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + newLine +
                                      getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + newLine +
                                      getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies the fields set above into
                    // the dialog's views.
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewStatusHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Null or empty text shows nothing. A single Toast is created once and then given new text, so
     * a quick series of mode changes replaces the message rather than queueing several.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean hasNewStatusHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * OK and Cancel share one click listener, while backing out of the dialog goes to the cancel
     * listener; callers therefore clear their pending state in both places.
     */
    private void showChoiceDialog(String prompt,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }
    
    /**
     * Applies the mode to this activity's list and to the service's list, updates the icon, stores
     * the choice and shows the message. The service's list is shuffled only when this list is
     * missing or their order differs, so a list object shared by both is not shuffled twice.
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
        
        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
                {
                    currentPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(shuffleMode);
        
        // The stored value is what getShuffleMode returns, so it is what later loads, menus and
        // taps start from; commit writes it before continuing.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                e.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Shuffle on takes defaultTint; sequential or any other mode restores the plain shuffle icon
     * with activeTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * The service gets the mode first, then this list, then the icon and the stored preference, so
     * playback, display and later loads agree.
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
        
        updateRepeatIcon(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                e.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and ONE_TRACK take defaultTint while OFF and
     * any other mode take activeTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Both icons follow the stored preferences rather than the list, so they stay right before any
     * list exists.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * An argument of -1 means no color was supplied: defaultTint is then taken from the toolbar
     * theme's text color, and stays as it was if the theme attribute is missing. activeTint is the
     * theme's secondary color, falling back to defaultTint. Transport buttons and time labels get
     * defaultTint and the two mode indicators get activeTint.
     */
    private void applyColorTheme(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResourceId));
                defaultTint = primaryColor;
            }
        }
        else
        {
            defaultTint = primaryColor;
        }
        
        activeTint = defaultTint;
        int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0)
        {
            activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResourceId), defaultTint);
        }
        
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(defaultTint);
        }
        
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(defaultTint);
        }
        
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(defaultTint);
        }
    }
    
    /**
     * A named preferences file for shuffle and repeat modes; the list position and track index are
     * stored separately through getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * The stored name wins, with SEQUENTIAL as default; a stored name that is not an enum constant
     * makes valueOf throw. The list and service fallbacks are reached only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE,
                                                                       Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE,
                                                                     Playlist.RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Marks the row current, then asks the service to play it. The item comes from the adapter,
     * and nothing is sent when the row has no item or the service is not bound yet. The service
     * gets this list with auto-play off and a play intent carrying TRACK_INDEX, and the same
     * intent binds the service when it is not bound yet.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
                    
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // Dropping the cached title view makes updatePlaybackUi's titleView == null test true,
            // so the title is refreshed from the service on the next update.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * Connects the activity to AudioService and reconciles the two lists. A service with no list
     * or an empty list is given this one. A service that already holds the same list becomes the
     * owner, and this activity adopts its instance. A pending auto-play track or refresh is then
     * started.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes from the binder's reference and can still be null here; the checks
            // below allow for that.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            
            updatePlaybackUi();
            isProgressLoggingEnabled();
            
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's instance makes current index and playback state
                    // shared without copying, and the adapter is switched to the same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                    isAutoPlayEnabled();
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isAutoPlayEnabled();
                
                // An explicit auto-play track wins over a pending refresh, which plays row 0; each
                // is cleared after its single use.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            
            updateModeIcons();
        }
        
        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    
    /**
     * Background pass that makes the cache service's entries agree with files on disk and with
     * live playback, then redraws rows when anything changed. The activity field must be set
     * before execute, because doInBackground reads everything through it.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Audio324553 activity;
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            String uri;
            CacheItem cacheItem;
            boolean changed = false;
            // Without a list or a cache service there is nothing to check, and the task reports no
            // change.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null && activity.audioCacheService == null)
                {
                }
            }
            else
            {
                // The network rules are read once per run, so a rule change mid-run applies from
                // the next run.
                boolean cacheEnabled = NetworkUtils.isCacheAllowed();
                boolean autoDownloadEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no row
                    // matches as current.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            // Only entries the cache service reports as ready are checked against
                            // disk.
                            if (activity.audioCacheService.isItemReady(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry stays cached only while caching is allowed and
                                // its file name is non-empty and the file exists; otherwise its
                                // cached flag is cleared.
                                if (cacheItem.cached)
                                {
                                    boolean cacheOk = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!cacheOk)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes cached when its file checks out
                                    // and goes back to NONE otherwise; either way the row needs
                                    // redrawing.
                                    boolean cacheOk = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (cacheOk)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A queued entry starts downloading only when auto-download is
                                // allowed and the item is a downloadable, non-live file. A PLAYING
                                // or STREAMING mark on any row other than the one the service is
                                // playing becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlaying || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row the service is playing gets its state from the service
                            // itself (streaming, playing or paused), whether or not its cache
                            // entry was ready.
                            if (isPlaying && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only the cached and downloaded checks run. An entry that is
                    // already consistent, or in neither state, continues past changed=true. For
                    // example, a cached entry with its file present is skipped, while a downloaded
                    // entry is promoted or reset and marks the run as changed.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.isItemReady(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean cacheOk = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!cacheOk)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheOk = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (cacheOk)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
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
        protected final void onPostExecute(Object result)
        {
            // A cancelled task leaves the list alone, since the activity may already be stopped.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Builds the event name by lowercasing "Audio" and adding "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    // Fixed flags; callers ignore or forward the result.
    private static boolean isStateLoggingEnabled()
    {
        return true;
    }
    
    private static boolean isProgressLoggingEnabled()
    {
        return false;
    }
    
    private static boolean isNowPlayingLoggingEnabled()
    {
        return true;
    }
    
    private static boolean isAutoPlayEnabled()
    {
        return false;
    }
    
    /**
     * Inflates audio_main, which holds the controls stub, the recycler and the ad container looked
     * up in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio324553_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /**
     * Parent screens are named by a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    /**
     * Delegates to the shared helper, passing the style name "material".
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
    
    /**
     * A webPageColor of -1 means no color was found, and the controls bar keeps its background;
     * the theme is applied in either case, and a defaultColor of -1 makes applyColorTheme derive
     * its tint.
     */
    @Override
    protected void onToolbarSwatchReady(int webPageColor, int defaultColor)
    {
        if (webPageColor != -1)
        {
            toolbarColor = webPageColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        
        applyColorTheme(defaultColor);
    }
    
    /**
     * Puts the current list into the recycler, restores the saved scroll position and may start
     * playback. An adapter is created on first use and otherwise just given the new list. Once
     * both list and service exist, a pending auto-play track or refresh plays, but only when the
     * service is stopped or paused on another list.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, click listener and context menu listener, which
            // is how row clicks reach onItemClick and onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324553));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Read from the activity's own preferences, where savePlaylistPosition wrote it; 0
            // when nothing was saved.
            int listIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on some other list. Paused on this list leaves the user's pause alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so a launch request is acted on once at
                // most.
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(0);
                }
            }
            else
            {
                // With neither request pending there is nothing to reset, so the method ends here.
                return;
            }
            
            refreshPending = false;
        }
    }
    
    /**
     * Rebuilds the list from the track resource arrays through the manager. A list built from the
     * expander, carrying the stored modes, key and this class's name as id, is published first
     * through the static slot. Then the intent passes the resource ids and asks for saving
     * afterwards. The spinner starts here and stops when PLAYLIST_EXPANDED or an expanding error
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio324553_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio324553_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324553_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324553_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324553_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324553_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshAnimation();
    }
    
    /**
     * playlistExpandable says whether the track resources describe a list the manager must expand.
     * refreshMenuItem is the refresh action found when the menu is built. refreshSpinning
     * remembers a spinner request made before that item exists. needRefreshAction decides whether
     * the refresh item stays in the menu.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    
    /**
     * Stores the first fully visible row, and when a list exists its playback state name and
     * current index, in the activity's own preferences; refreshPlaylistView scrolls back to that
     * row.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as in an empty list; position 0 is stored
            // instead.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        ed.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry's item id is the row position, so onContextItemSelected gets the track index from
     * getItemId and the action from the group id. Entries appear only for valid rows, and the
     * ringtone entry also needs a cellular-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneEnabled && isCellularCapable())
        {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Dispatches on the menu group, with the item id serving as the row index. An item id of -1 or
     * an unknown group goes to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // The item is parked in pendingItem before showDialog, because onPrepareDialog for
                // the progress dialog reads it to start the fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                    
                // Two permission steps: WRITE_SETTINGS first, through the settings screen when
                // needed, then storage access in setRingtoneWithPermission. Codes 1, 2 and 3 carry
                // the sound type through both.
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                    
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                    
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                    
                // Queues a download that starts playback when finished. A play intent for this
                // row, tagged with the list id and manager prefix, is wrapped in a PendingIntent
                // together with a second PendingIntent that reloads the saved list. The cache
                // service fires it after the download.
                case MENU_GROUP_CACHE_MENU:
                {
                    boolean cacheUpdated = true;
                    if (playlist == null)
                    {
                        cacheUpdated = false;
                    }
                    else if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null)
                        {
                            cacheUpdated = false;
                        }
                        else if (!audioItem.isDownloadable() || audioItem.source.isLive())
                        {
                            cacheUpdated = false;
                        }
                        else
                        {
                            PendingIntent playTrackPendingIntent = null;
                            // Each PendingIntent gets a fresh request code from IdGenerator, since
                            // PendingIntents with the same code and an equal intent would be
                            // treated as one and extras alone would not tell them apart.
                            int playTrackRequestCode = IdGenerator.next();
                            Playlist thisPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            
                            Intent playTrackIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                                                null,
                                                                this,
                                                                AudioService.class);
                            playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                                                     itemId);
                            playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE",
                                                     0);
                            if (thisPlaylist != null)
                            {
                                playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                                         thisPlaylist.id);
                            }
                            playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                                     Audio324553_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", trackTitle);
                            }
                            
                            Intent loadPlaylistIntent = Audio324553_PlaylistManager.createLoadIntent(this,
                                                                                                     PLAYLIST_FILENAME);
                            playTrackIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                                     PendingIntent.getService(this,
                                                                              IdGenerator.next(),
                                                                              loadPlaylistIntent,
                                                                              0));
                            playTrackPendingIntent = PendingIntent.getService(this,
                                                                              playTrackRequestCode,
                                                                              playTrackIntent,
                                                                              0);
                            if (playTrackPendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the URI, auto-play set and the play
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, playTrackPendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                                    playTrackPendingIntent);
                                    startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    
                    if (cacheUpdated)
                    {
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    
                    break;
                }
                
                // Plain download without auto-play, allowed only for downloadable, non-live items.
                case MENU_GROUP_CACHE_PLAY_ITEM:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null)
                        {
                        }
                        else if (!audioItem.isDownloadable() || audioItem.source.isLive())
                        {
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                    
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case MENU_GROUP_CACHE_CANCEL_ITEM:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                    
                case MENU_GROUP_PLAY_ITEM:
                case MENU_GROUP_PLAY_QUEUE_ITEM:
                {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                
                // Pause and stop act only when the service holds this list and the row is its
                // current track, so a stale menu cannot pause another track.
                case MENU_GROUP_PAUSE_ITEM:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    
                case MENU_GROUP_STOP_ITEM:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    
                // Resets the row's saved playback progress to 0. When the row is the service's
                // current track on this list, playback also seeks to the start; rows redraw only
                // when something was reset.
                case MENU_GROUP_LIST_CACHE_ITEM:
                {
                    boolean listChanged = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            listChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            listChanged = true;
                        }
                    }
                    
                    if (listChanged)
                    {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                
                // Removes the cached copy, directly through the bound cache service or by a DELETE
                // intent to it.
                case MENU_GROUP_CACHE_DELETE_ITEM:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null)
                        {
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                
                // Shares the row's description as plain text through the system chooser path; an
                // empty description falls back to the app name line.
                case MENU_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String nowPlayingText = describeNowPlaying(audioItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to,
                                                               AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    
                default:
                    return super.onContextItemSelected(item);
            }
            
            return true;
        }
        
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a share line from the item's tags. With a title, non-empty artist, album and year
     * follow in parentheses, separated by commas, and a remote item adds its URI after a space.
     * Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)". Without a
     * title the URI alone is used, and the result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String artistName = audioItem.artist;
                String albumTitle = audioItem.album;
                String recordingYear = audioItem.year;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean haveYear = recordingYear != null && recordingYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear)
                {
                    nowPlayingText = nowPlayingText + " (";
                    if (haveArtist)
                    {
                        nowPlayingText = nowPlayingText + artistName;
                        if (haveAlbum)
                        {
                            nowPlayingText = nowPlayingText + ", " + albumTitle;
                        }
                        if (haveYear)
                        {
                            nowPlayingText = nowPlayingText + ", " + recordingYear;
                        }
                    }
                    else if (haveAlbum)
                    {
                        nowPlayingText = nowPlayingText + albumTitle;
                        if (haveYear)
                        {
                            nowPlayingText = nowPlayingText + ", " + recordingYear;
                        }
                    }
                    else if (haveYear)
                    {
                        nowPlayingText = nowPlayingText + recordingYear;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (audioItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            }
            else
            {
                nowPlayingText = audioItem.uri;
                if (nowPlayingText == null || nowPlayingText.length() <= 0)
                {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, then gets a list. For an
     * expandable list a load is started unless the manager is already busy; otherwise the list is
     * built here from resources. Audio volume, ad, display rotation and colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio324553_activity_title);
        
        // The controls stub is replaced by the music_controls layout. With NO_ID the inflated root
        // keeps the id from its own layout, and the stub is hidden if inflation gives no view.
        ViewStub ivStub = (ViewStub)findViewById(R.id.music_controls);
        if (ivStub != null)
        {
            ivStub.setLayoutResource(R.layout.music_controls);
            ivStub.setInflatedId(View.NO_ID);
            View v = ivStub.inflate();
            if (v == null)
            {
                ivStub.setVisibility(View.GONE);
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
        
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }
        
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }
        
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }
        
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }
        
        // True when the track info dialog was showing or a fetch was pending; either forces the
        // load below to ask for a maximum age of 0.
        boolean haveSavedState = false;
        if (savedInstanceState != null)
        {
            haveSavedState = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = haveSavedState;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            
            haveSavedState = haveSavedState || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POSITION, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        
        Intent intent = getIntent();
        // Read only on a fresh launch, so recreating after rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        refreshPending = false;
        // When the manager is already loading, no second request is sent; the flags are worked out
        // and the spinner shown if an expand is running.
        if (!Audio324553_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio324553_track_types,
                                                       R.array.Audio324553_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start asks for a list no older than 24*60*60*1000 = 86,400,000 ms (one
                // day); a restore with dialog state asks for 0.
                long maxPlaylistAge = showingTrackInfo || haveSavedState ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // A list that needs no expansion is built here from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                                                                              R.array.Audio324553_track_files,
                                                                              R.array.Audio324553_track_titles,
                                                                              R.array.Audio324553_track_descriptions,
                                                                              R.array.Audio324553_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes these; after recreation the values restored from the
            // bundle are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this,
                                                          R.array.Audio324553_track_types,
                                                          R.array.Audio324553_track_files);
                playlistExpandable = needRefreshAction;
            }
            boolean expanding = Audio324553_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // -1 makes applyColorTheme take its tint from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyColorTheme(-1);
    }
    
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }
    }
    
    /**
     * The cache service reference and its connection. On connect the service switches to
     * CACHE_FILENAME and then loads BACKUP_CACHE_FILENAME, in that order; a disconnect clears the
     * bound flag and the pending download.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            
            audioCacheService.switchFile(CACHE_FILENAME);
            audioCacheService.loadCache(BACKUP_CACHE_FILENAME);
            isAutoPlayEnabled();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingDownload = null;
            isAutoPlayEnabled();
        }
    };
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Handles the transport and mode buttons. Play hands the service this list and plays its
     * current track, or 0 without a list. Prev and next go through the service when it holds this
     * list; otherwise they only move this list's current row and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int vId = v.getId();
            
            if (vId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    
                    startService(intent);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (vId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (vId == R.id.prev)
            {
                // isPlayingThisPlaylist is true only with a bound service, so audioService is
                // non-null inside this branch.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
            else if (vId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Moving the local list without the service only changes which row is marked
                    // current; nothing starts playing.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
            else if (vId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // For example, a tap while repeat is OFF stores ONE_TRACK and shows the
                // repeating_current_song message.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                        
                    default:
                        break;
                }
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally left blank
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is about to be recreated for a configuration change and cleared
        // again in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Request code 50 returns from the WRITE_SETTINGS screen. The result code is not consulted;
     * the grant is checked again instead, and when a request is still pending it moves on to the
     * storage step. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Coming back to a stopped screen with an expandable list: an EXPANDED status starts a fresh
     * expansion, a SAVED status loads the saved file when it is under a day old, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio324553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxPlaylistAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxPlaylistAge);
            }
        }
    }
    
    /**
     * Binds AudioService with a START intent unless a bind is done or pending, and registers the
     * three local receivers, each guarded by a null check so repeated starts register once. The
     * controls are then redrawn from whatever state is known; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playbackMode = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        updatePlaybackUi();
    }
    
    /**
     * Polls the service once a second while it plays, reposting itself on the seek bar. The
     * polling stops when playback stops or when onStop has dropped the seek bar reference. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };
    
    /**
     * A running fetch is cancelled and the item dropped, so no info dialog is built for a
     * destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // The scroll position is saved on every pause, so it survives the process being killed
        // while in the background.
        savePlaylistPosition();
        
        configChanging = false;
    }
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds the service and unregisters the receivers. Dropping the cached views and
     * stopping the blink and spinner follow, so nothing updates a stopped screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable)
        {
            boolean saveNeeded = !Audio324553_PlaylistManager.isSavingOrExpanding(this);
            if (saveNeeded)
            {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind that never connected is undone too, so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        stopBlinking();
        // With seekBar null the progress updater stops reposting itself, and both views are looked
        // up afresh next time.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    /**
     * The spinner lives in the refresh menu item's action view. Without that item yet,
     * refreshSpinning records the request, and onCreateOptionsMenu starts the spinner once the
     * item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    
    /**
     * Looks the bar up when needed and puts it and the current-time label back to zero.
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
        setCurrentTimeText("0:00");
    }
    
    /**
     * blinkTimer's runnable toggles the current-time label's visibility on each tick.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }
    
    /**
     * Leaves the label visible after stopping, so it is never stuck hidden halfway through a
     * blink.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Redraws the controls from the service. When it holds this list, the bar is enabled with the
     * track duration as its maximum, and position and duration fill the labels, with -1 shown as
     * "0:00". Polling starts while playing. Otherwise everything is reset and no_track is shown.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no view is cached yet, no
                    // status is known, or no_track is showing, so an error message stays up until
                    // then.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // Only drags by the user reach the service; progress set from code arrives with
                // fromUser false and does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    // Seeking happens only while the service holds this list, but
                                    // the label follows the drag either way.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The branch condition already required a bound service, so audioService is
                // non-null here.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Options menu. Refresh saves the scroll position and expands the list again, and share sends
     * a text built from the service or the list. The shuffle items leave consumed false, so the
     * base class also sees them. The repeat items act only with a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;
        
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // isPlaying holds the share text here, not a flag.
                String isPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // This local statusText hides the field of the same name; the field is not
                    // changed.
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        isPlaying = getString(R.string.listening_to, statusText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (isPlaying.length() > 0)
                        {
                            isPlaying = isPlaying + " ";
                        }
                        isPlaying = isPlaying + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    isPlaying = describeNowPlaying(audioItem);
                }
                if (isPlaying.length() == 0)
                {
                    isPlaying = getString(R.string.listening_to,
                                          AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, isPlaying);
                startActivity(intent);
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    consumed = false;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    consumed = false;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    consumed = false;
                }
                break;
                
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
                
            default:
                consumed = false;
                break;
        }
        
        if (!consumed)
        {
            if (super.onOptionsItemSelected(item))
            {
                consumed = true;
            }
        }
        
        return consumed;
    }
    
    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode marks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu menuShuffle = shuffleItem.getSubMenu();
            if (menuShuffle != null)
            {
                MenuItem shuffleOnOff = menuShuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOnOff != null)
                {
                    shuffleOnOff.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu menuRepeat = repeatItem.getSubMenu();
            if (menuRepeat != null)
            {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                        
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                        
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                        
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatRadio = menuRepeat.findItem(itemId);
                if (repeatRadio != null)
                {
                    repeatRadio.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The share item is forced into the action bar with its icon or removed when hidden, and the
     * refresh item is kept only for an expandable list. A spinner requested earlier is started
     * once the item exists; the base class overload is then given the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Builds the two managed dialogs. The track info dialog's view is inflated here and kept in
     * trackInfoView, since onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset; OK or cancel clears showingTrackInfo. The progress dialog is indeterminate.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                                                            .setView(trackInfoView)
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which)
                                                                {
                                                                    showingTrackInfo = false;
                                                                }
                                                            })
                                                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                            {
                                                                @Override
                                                                public void onCancel(DialogInterface dialog)
                                                                {
                                                                    showingTrackInfo = false;
                                                                }
                                                            })
                                                            .create();
                
            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a fetch is pending; showTrackInfo clears
                        // pendingTask first, so a finished fetch is never cancelled here.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        
        return super.onCreateDialog(id);
    }
    
    /**
     * Runs each time a managed dialog is shown. For track info, each section (heading, divider
     * line and text) appears only when its value is non-empty. For the progress dialog this is
     * where the fetch for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                   ? trackInfoTitle
                                   : getString(R.string.track_has_no_title));
                    }
                    
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // The saved offset is applied in a posted runnable, after the new
                                // text has been laid out, so scrolling reaches the restored
                                // position.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                
                break;
            }
            
            // Chooses how to fetch info for pendingItem. A live item fetches stream metadata when
            // its URI differs from lastBadHtml and otherwise shows the dialog with empty metadata.
            // An asset item reads through an asset file descriptor, and anything else is read as a
            // file path. With no item, an unable-to-get-info runnable is posted.
            case GETTING_TRACK_INFO_DIALOG:
            {
                final AudioItem audioItem = pendingItem;
                
                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        if (hasNewStatusHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            
                            Audio324553MetadataDownloadCallback metadataHandler = new Audio324553MetadataDownloadCallback(this, audioItem);
                            MetadataTask metadataTask = new MetadataTask(metadataHandler);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        Audio324553TrackInfoLoadedCallback infoHandler = new Audio324553TrackInfoLoadedCallback(this, audioItem);
                        
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(infoHandler);
                            pendingTask = assetInfoTask;
                            try
                            {
                                String assetName = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String path = assetName;
                                // Assets live under the list's folder when it has one: folder
                                // "music" and asset "a.mp3" give "music/a.mp3", while an empty
                                // folder leaves "a.mp3".
                                if (folderName != null && !"".equals(folderName))
                                {
                                    path = folderName + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened ends the fetch and still shows
                                // the dialog from the item's own fields.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Audio324553ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileInfoTask = new FileInfoTask(infoHandler);
                            pendingTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    uiHandler.post(new Audio324553UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }
    
    /**
     * When true, the next service connection or list refresh plays row 0 if the service is idle;
     * both paths clear it after use.
     */
    boolean refreshPending;
    
    /**
     * The same lazily cached view is the one blinkTimer hides and shows.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    private Toast toast = null;
    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; they must differ from
     * each other.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the two sides must use
     * the same key.
     */
    final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String STATE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String STATE_STATUS_TEXT = "StatusText";
    final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Cache file names: the cache service switches to the first and then loads the second on
     * connect.
     */
    final static String CACHE_FILENAME = "audio_cache.dat";
    final static String BACKUP_CACHE_FILENAME = "Audio324553_cache.dat";
    /**
     * Key given to the playlist expander both when expanding through the manager and when building
     * the list directly.
     */
    private final static String PLAYLIST_KEY = "Audio324553/playlist_771580_688754_324553";
    /**
     * The file the manager loads, saves and expands into for this screen.
     */
    private final static String PLAYLIST_FILENAME = "Audio324553_playlist.json";
    /**
     * The first two keys live in the named preferences file from getPrefs; the other three live in
     * the activity's own preferences used by savePlaylistPosition.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Context menu group ids; onContextItemSelected switches on them, so each must stay distinct.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_MENU = 11;
    private static final int MENU_GROUP_CACHE_PLAY_ITEM = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_ITEM = 13;
    private static final int MENU_GROUP_PLAY_ITEM = 14;
    private static final int MENU_GROUP_PLAY_QUEUE_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_LIST_CACHE_ITEM = 18;
    private static final int MENU_GROUP_CACHE_DELETE_ITEM = 19;
    
    /**
     * Flips the current-time label between visible and invisible on every tick while playback is
     * paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(textBlinkState ?
                    View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label and the next one shows it again.
     */
    private boolean textBlinkState = false;
    
    /**
     * Saves the pending item, the last bad URI, dialog fields, refresh flags and status text for
     * onCreate to restore. The dialog's scroll offset is read from the live view only while it is
     * showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    
    /**
     * Request codes 1, 2 and 3 come from the storage permission prompt and map to ringtone,
     * notification and alarm; the track index comes from the stored field. The pending request is
     * cleared afterwards whatever the result, including for codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }
}
