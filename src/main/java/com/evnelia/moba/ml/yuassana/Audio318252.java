/*
 * Shows one audio playlist in a RecyclerView with play, pause, skip, seek, shuffle and repeat
 * controls. Playback runs by sending intents to a bound AudioService, and the UI follows that
 * service's state through local broadcasts. onCreate builds the UI and either builds the playlist
 * directly from resource arrays or asks Audio318252_PlaylistManager to load or expand it, with the
 * result delivered later to PlaylistManagerReceiver; onStart binds the audio service and registers
 * three receivers, and onStop undoes both. The playlist field is shared by the UI, the service
 * hand-over code and the receivers, and several paths replace it with the service's or the
 * manager's instance so both sides work on one object. Long-press menus set a track as a system
 * sound through a two-stage permission flow, share a description, show track info in a dialog, or
 * drive the cache service.
 */
package com.evnelia.moba.ml.yuassana;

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
 * The activity passes itself to PlaylistAdapter three times, as context, item click listener and
 * context menu listener, so list taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu. Control button taps arrive in onClick.
 */
public class Audio318252
        extends
        AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean			enabled						= true;

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle: one shows the
     * finished track info, the other is the progress dialog that is shown while that info is being
     * fetched.
     */
    private static final int		DIALOG_TRACK_INFO			= 2;
    private static final int		DIALOG_GETTING_TRACK_INFO	= 3;

    /**
     * Sent as the PLAYER_TYPE extra on every play and start intent to the audio service, and used
     * as the default when a state broadcast lacks that extra.
     */
    private static final int		PLAYER_DOWNLOAD				= 0;

    /**
     * Period at which progressUpdater reposts itself while the service is playing, so the seek bar
     * and the current time text move once per second.
     */
    private static final long		MONITOR_INTERVAL			= 1000L;	// In milliseconds.

    /**
     * These three values serve as both the runtime permission request codes and the context menu
     * group ids. The same constant therefore routes a long-press choice in onContextItemSelected
     * and the permission answer in onRequestPermissionsResult. Groups 4, 6 and 11 to 19 are plain
     * literals.
     */
    private static final int		PERMISSION_RINGTONE			= 1;
    private static final int		PERMISSION_NOTIFICATION		= 2;
    private static final int		PERMISSION_ALARM			= 3;

    /**
     * Request code for the system write-settings screen opened with startActivityForResult.
     * Keeping it at 50 keeps it apart from the runtime permission codes 1 to 3 that share
     * onRequestPermissionsResult and onActivityResult handling.
     */
    private static final int		PERMISSION_WRITE_SETTINGS	= 50;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is passed as the maximum age when loading the
     * saved playlist file in onCreate and onRestart.
     */
    private static final long		MILLISECS_PER_ONE_DAY		= 86400000L;

    /**
     * Evaluates to "audio_event" ("Audio" lowered, then "_" and "event"), and is returned by
     * getEventAction.
     */
    private static final String		EVENT_ACTION				= "Audio".toLowerCase()
                                                                        + "_"
                                                                        + "event";

    /**
     * Set once in onCreate, while still -1, from AppInfo.getAccentColor, and later passed to
     * AppInfo.getAppName to build the fallback share text when an item yields no description.
     */
    int								appId						= -1;
    /**
     * While a permission request or the write-settings screen is pending, these hold the request
     * code (1 to 3) and the playlist position to use afterwards. Despite its name,
     * pendingRingtoneType stores the list position. Both are -1 when nothing is pending, and every
     * dialog cancel path resets them.
     */
    private int						pendingRequestCode			= -1;
    private int						pendingRingtoneType			= -1;

    private PlayerType				playerType					= PlayerType.STREAM;

    /**
     * A single Toast is kept and re-texted by showToast, so quick taps on the shuffle or repeat
     * buttons replace the message instead of queuing a string of toasts.
     */
    private Toast					toast						= null;

    /**
     * Both tints start at the same value and are recomputed in applyThemeColors. activeTint
     * colours play, pause, times, title and enabled mode indicators; inactiveTint colours the
     * shuffle and repeat indicators when their mode is off.
     */
    private int						activeTint					= 0xdfffffff;
    private int						inactiveTint				= 0xdfffffff;
    /**
     * Background colour received in onToolbarSwatchReady and applied to the music controls bar so
     * it matches the toolbar.
     */
    private int						toolbarColor;

    /**
     * Each flag gates both adding its context menu entry and acting on it in
     * onContextItemSelected. shareMenuVisible separately decides whether the options menu keeps
     * its share action.
     */
    private boolean					ringtoneMenuEnabled			= true;
    private boolean					notificationMenuEnabled		= true;
    private boolean					alarmMenuEnabled			= true;
    private boolean					shareMenuEnabled			= true;
    private boolean					shareMenuVisible			= true;

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set,
     * then clears both.
     */
    private boolean					serviceBound				= false;
    private boolean					serviceBinding				= false;
    /**
     * Obtained from the binder on connection and nulled in onDestroy. Almost every caller checks
     * it for null, because the activity runs before the connection arrives and after it is lost.
     */
    private AudioService			audioService;
    private ServiceConnection		audioConnection				= new ServiceConnection()
                                                                {
                                                                    // Called when the connection with the service is
                                                                    // established.
                                                                    @Override
                                                                    public final void onServiceConnected(ComponentName className, IBinder binder)
                                                                    {
                                                                        // The binder is cast to ServiceBinder and the
                                                                        // service is taken from its serviceRef. audioService
                                                                        // is then checked for null below before anything
                                                                        // beyond the controls refresh uses it.
                                                                        ServiceBinder b = (ServiceBinder) binder;
                                                                        audioService = (AudioService) b.serviceRef.get();
                                                                        serviceBound = true;
                                                                        // The controls are refreshed before the playlist
                                                                        // hand-over, so the seek bar and buttons show
                                                                        // whatever the service was already doing when the
                                                                        // activity reconnects.
                                                                        updateSeekAndControls();
                                                                        // A service that is paused on this same playlist
                                                                        // makes the current time blink, which is the same
                                                                        // paused signal AudioServiceReceiver gives on a
                                                                        // Paused broadcast.
                                                                        if (audioService != null
                                                                                && isPlayingThisPlaylist()
                                                                                && audioService
                                                                                        .getPlaybackState() == AudioService.PlaybackState.Paused)
                                                                        {
                                                                            if (blinker != null)
                                                                            {
                                                                                blinker.start();
                                                                            }
                                                                        }

                                                                        // Make sure the service has this playlist and set
                                                                        // its
                                                                        // index to 0. If the service has a playlist, see
                                                                        // if
                                                                        // it is the same as this activity's playlist. If
                                                                        // so,
                                                                        // use the service playlist's expanded items.
                                                                        if (playlist != null
                                                                                && audioService != null)
                                                                        {
                                                                            Playlist loadedPlaylist = audioService
                                                                                    .getPlaylist();
                                                                            if (loadedPlaylist == null
                                                                                    || loadedPlaylist
                                                                                            .size() == 0)
                                                                            {
                                                                                audioService
                                                                                        .setPlaylist(playlist);
                                                                                audioService.startIndex = 0;
                                                                                audioService
                                                                                        .setAutoPlay(false);
                                                                            } else if (playlist
                                                                                    .isSameAs(loadedPlaylist))
                                                                            {
                                                                                // Adopting the service's instance means later index
                                                                                // changes, shuffles and isSameAs checks work on the
                                                                                // object the service plays from, so the list rows
                                                                                // and the player cannot drift apart.
                                                                                playlist = loadedPlaylist;
                                                                                audioService.startIndex = 0;
                                                                                audioService
                                                                                        .setAutoPlay(false);

                                                                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                                                                        .getAdapter();
                                                                                if (adapter != null)
                                                                                {
                                                                                    adapter.setPlaylist(loadedPlaylist);
                                                                                }
                                                                            }

                                                                            // autoPlayTrack comes from the launching intent only
                                                                            // on a fresh start. Resetting it to -1 after one use
                                                                            // keeps a later reconnect from replaying it; for
                                                                            // example, a launch with AutoPlayTrack 3 plays track
                                                                            // 3 on the first connection and nothing on the next.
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
                                                                        // The indicators are refreshed after connecting
                                                                        // because getShuffleMode and getRepeatMode can fall
                                                                        // back to the service's modes when no preferences
                                                                        // are available.
                                                                        updateShuffleIndicator(getShuffleMode());
                                                                        updateRepeatIndicator(getRepeatMode());
                                                                    }

                                                                    // Called when the connection with the service is
                                                                    // lost
                                                                    // unexpectedly.
                                                                    @Override
                                                                    public final void onServiceDisconnected(ComponentName className)
                                                                    {
                                                                        // Only the bound flag is cleared; the audioService
                                                                        // reference stays until onDestroy, so calls made in
                                                                        // the meantime still reach the old object.
                                                                        serviceBound = false;
                                                                    }
                                                                };

    private boolean					cacheBound;
    private AudioCacheService		cacheService;
    private CacheSession			cacheSession;
    private ServiceConnection		cacheConnection				= new ServiceConnection()
                                                                {
                                                                    @Override
                                                                    public final void onServiceConnected(ComponentName className, IBinder binder)
                                                                    {
                                                                        // The cache service must switch to its shared data
                                                                        // file before loading this activity's own cache
                                                                        // file, so the two calls keep this order.
                                                                        ServiceBinder b = (ServiceBinder) binder;
                                                                        cacheService = (AudioCacheService) b.serviceRef
                                                                                .get();
                                                                        cacheBound = true;
                                                                        cacheService.switchFile("audio_cache.dat");
                                                                        cacheService.loadCache("Audio318252_cache.dat");
                                                                    }

                                                                    @Override
                                                                    public final void onServiceDisconnected(ComponentName className)
                                                                    {
                                                                        // Dropping cacheSession with the connection keeps a
                                                                        // stale session from being reused after the cache
                                                                        // service goes away.
                                                                        cacheBound = false;
                                                                        cacheSession = null;
                                                                    }
                                                                };

    /**
     * The working playlist. onCreate may build it directly, the service connection may swap in the
     * service's instance, and the load and expand broadcasts replace it with the manager's loaded
     * playlist.
     */
    private Playlist				playlist;
    /**
     * View inflated for the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View					trackInfoView;
    /**
     * These values are the contents of the track info dialog. They are saved to and restored from
     * the instance bundle, so a rotation redraws the same dialog with the same scroll offset.
     */
    int								trackInfoScrollY;
    String							trackInfoTitle;
    String							trackInfoAlbum;
    String							trackInfoArtist;
    String							trackInfoYear;
    String							trackInfoShoutcast;
    String							trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog is active, and it is
     * saved under "GettingTrackInfo" so onCreate knows a fetch was under way.
     */
    AudioItem						pendingTrackItem;
    /**
     * Background task fetching track info. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared when the result is shown.
     */
    TrackInfoTask					pendingTask;
    /**
     * A live item whose URI equals this value skips the metadata download in onPrepareDialog and
     * shows empty metadata at once. It is saved under "LastBad7Html".
     */
    volatile String					lastBadHtml;

    private static ActivityHelper	activityHelper				= new ActivityHelper();

    /**
     * True when the resource track arrays need expanding through the playlist manager. It decides
     * whether onCreate loads or builds the list, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean					playlistExpandable;

    private TextView				titleView;
    private ImageButton				playButton;
    private ImageButton				pauseButton;
    private boolean					blinkState					= false;

    /**
     * Last text put in the title view by setTitleText. Callers compare it with the no_track string
     * to tell a real title from the placeholder, and it is restored from the bundle.
     */
    private String					statusText;

    protected RecyclerView			recyclerView;
    protected LinearLayoutManager	layoutManager;
    private boolean					autoPlayPending;
    /**
     * Track index requested by the launching intent. It is -1 when no request is pending.
     */
    private int						autoPlayTrack				= -1;
    /**
     * Set while the activity is being recreated for a configuration change, and cleared again in
     * onPause.
     */
    private boolean					retainingConfig;
    /**
     * Display rotation captured in onCreate.
     */
    private int						rotation					= -1;

    /**
     * Records a request to show the refresh spinner that arrived before the refresh menu item
     * existed, so onCreateOptionsMenu can replay it.
     */
    private boolean					refreshSpinnerActive;
    private MenuItem				refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean					needRefreshAction;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel clear it, and
     * onPrepareDialog draws nothing when it is false.
     */
    boolean							showingTrackInfo;

    /**
     * The receivers are registered in onStart and unregistered in onStop. A null field means that
     * receiver is not registered.
     */
    private LocalBroadcastManager	broadcastManager;
    private AudioServiceReceiver	audioReceiver;
    private SetRingtoneReceiver		ringtoneReceiver;
    private PlaylistManagerReceiver	playlistReceiver;
    /**
     * Cancelled and cleared in onStop if set.
     */
    private CacheSyncTask			cacheTask;

    /**
     * Gives code outside this class a way to reach the private instance method when it holds an
     * activity reference.
     */
    static void showTrackInfo(Audio318252 activity, AudioItem item, TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Before Android 6.0 (API 23) the WRITE_SETTINGS permission was granted at install, so only
     * newer releases need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available. Only a device that reports PHONE_TYPE_NONE,
     * such as a tablet without telephony, is treated as unable to ring, which hides the ringtone
     * menu entry.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second stage of setting a system sound, after write-settings access is confirmed. With
     * storage permission granted, it maps the request code to a RingtoneManager type and calls
     * setRingtoneItem at once. Otherwise it asks for the permission, either directly or after a
     * rationale dialog, and the answer comes back to onRequestPermissionsResult under the same
     * request code.
     */
    private void startRingtoneSave(int whichPermission, int position)
    {
        pendingRequestCode = whichPermission;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read here instead of whichPermission; it
                                // still holds the same value because nothing else changes it while
                                // this dialog is open.
                                ActivityCompat.requestPermissions(Audio318252.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
                // These returns leave the pending fields set on purpose, because
                // onRequestPermissionsResult reads pendingRingtoneType as the list position once
                // the user answers.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, whichPermission);
            return;
        }
        // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other code
        // sets nothing, but the pending state is still cleared.
        switch (whichPermission)
        {
            case PERMISSION_RINGTONE:
                setRingtoneItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION:
                setRingtoneItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM:
                setRingtoneItem(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, position valid, item
     * not live, and a phone present for ringtones. Each failure shows a toast and stops. When all
     * pass, the item, the playlist folder and the sound type go to SetRingtoneService, which does
     * the work away from this activity.
     */
    private void setRingtoneItem(int position, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String error = getString(
                    R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // An out-of-range position gives a null item and the error toast, not an exception.
        AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed file, so it cannot be saved as a sound.
        if (item.source.isLive())
        {
            String error = getString(R.string.unable_to_set_live_stream,
                    getTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need a phone; notification and alarm sounds are still allowed on devices
        // without one.
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Audio318252.this, SetRingtoneService.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Returns the display name used in error messages. Any value other than the three
     * RingtoneManager types throws, and callers pass only those three.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * First call creates the adapter and later calls give it the current playlist. The list then
     * scrolls back to the "listIndex" saved by savePlaybackState, and a pending autoplay request
     * is served. A request plays only when the service is stopped, or paused on a different
     * playlist, so a track paused in this playlist is not restarted. For example, AutoPlayTrack 2
     * with the service paused on this list plays nothing, yet autoPlayTrack still becomes -1.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio318252);
            recyclerView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that stores only the shuffle and repeat modes, under "PLAYLIST_MODE"
     * and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. Because getString supplies a
     * default and valueOf never returns null, the playlist, service and SEQUENTIAL fallbacks apply
     * only when getPrefs returns null. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            } else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            } else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same pattern as getShuffleMode, with "REPEAT_MODE" and a default of OFF; the playlist,
     * service and OFF fallbacks apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            } else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            } else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving in onPause means the list position and track index survive the activity being
        // killed while in the background.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's playback state name
     * and current index. NO_POSITION (-1), returned when no row is fully visible or the list is
     * empty, is stored as 0. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void savePlaybackState()
    {
        int firstItem;
        if (layoutManager == null) return;
        firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == RecyclerView.NO_POSITION)
        {
            firstItem = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstItem);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. playing is forced false when the service is busy with
     * another playlist, so this screen offers Play for its own list. The buttons are looked up
     * lazily because the controls come from an inflated stub and may be absent.
     */
    private void updatePlayButtons(boolean playing)
    {
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on first use and caches it. When the layout has no such view, it does
     * nothing.
     */
    private void setCurrentTimeText(String timeStr)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Steps run in a set order. First the local broadcast manager and title, then the controls
     * stub and its listeners, then the list. After that come restored state, launch extras, the
     * playlist itself, ads, rotation and finally the tints. The playlist step needs the list and
     * layout manager to exist, because refreshAdapter uses both.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Audio318252_activity_title);

        // Inflates the music controls into the stub's place. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: the next calls use the view without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
        {
            appId = AppInfo.getAccentColor(this);
        }

        Intent intent;

        boolean gettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState. A saved pendingTrackItem means a
        // track info fetch was in progress, which later forces a zero maximum age for the playlist
        // load.
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            refreshSpinnerActive = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // Extras are read only on a fresh start. On a rotation the bundle is non-null, so the
        // autoplay request is not repeated.
        if (intent != null && state == null)
        {
            autoPlayTrack = intent
                    .getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }
        autoPlayPending = false;

        // Create the expandable playlist and initialize with values that were
        // saved, if any.
        if (!Audio318252_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio318252_track_types, R.array.Audio318252_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 replaces the one-day age of 86,400,000 ms when a track info dialog is showing
                // or being fetched.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo ? 0
                        : MILLISECS_PER_ONE_DAY);
                loadPlaylist(maxAgeMillis);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                // Uses the same key, modes and id as expandPlaylist, so a list built here and one
                // expanded later describe the same playlist.
                expander.key = "Audio318252/playlist_771580_688754_318252";
                expander = expander.withResources(this,
                        R.array.Audio318252_track_files,
                        R.array.Audio318252_track_titles,
                        R.array.Audio318252_track_descriptions,
                        R.array.Audio318252_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else
        {
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio318252_track_types, R.array.Audio318252_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio318252_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream and
        // not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this,
                contentAdLayout);

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the text colour from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real colour.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio318252_activity_title);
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

    /**
     * A background of -1 means no swatch colour, so the controls bar keeps its colour; the text
     * colour is still passed on, and -1 there again means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColorPrimary)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColorPrimary);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this,
                contentAdLayout);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A textColorPrimary of -1 is a sentinel that means resolve the colour from the toolbar theme
     * attribute. If that attribute is absent, activeTint keeps its previous value, initially
     * 0xdfffffff. inactiveTint starts equal to activeTint and becomes a secondary colour derived
     * from it when the theme exists. The shuffle and repeat indicators get the inactive tint here;
     * updateShuffleIndicator and updateRepeatIndicator recolour them per mode.
     */
    private void applyThemeColors(int textColorPrimary)
    {
        if (textColorPrimary == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColorPrimary = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this,
                        themeId));
                activeTint = textColorPrimary;
            }
        } else
        {
            activeTint = textColorPrimary;
        }
        inactiveTint = activeTint;

        // If the toolbar theme is defined, derive the inactive tint from it.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this,
                    themeId), activeTint);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeTint);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeTint);
        }
    }

    /**
     * Keeps the share action in the action bar with its icon, or removes it. The refresh item is
     * kept only for expandable playlists, and its reference is stored so updateRefreshMenu can
     * turn it into a spinner. A spinner requested before the menu existed is replayed here.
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
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive)
            {
                updateRefreshMenu();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // The menu item has been selected. Perform the item action.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String shareText = null;
        Intent intent = null;

        int id = item.getItemId();
        boolean handled = false;

        // The refresh item saves the list position and starts a new expansion. Stop goes to the
        // service only when it is connected. The repeat items count as handled only when a
        // playlist exists; otherwise they fall through to the superclass.
        switch (id)
        {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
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
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text prefers what the service is playing: the listening_to string with
                // the now-playing text, then a space and the URI for a remote item. A title that
                // is empty or equals no_track leaves only the URI. Without a track in the service,
                // the playlist's current item is described. Otherwise the text falls back to the
                // listening_to string with the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    shareText = "";
                    if (title != null && title.length() > 0
                            && !title
                            .equals(getString(R.string.no_track)))
                    {
                        shareText = getString(
                                R.string.listening_to,
                                title);
                    }
                    AudioItem currentItem = audioService
                            .getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                } else
                {
                    shareText = "";
                }
                String itemSummary = shareText;
                if (itemSummary.length() == 0)
                {
                    itemSummary = getString(
                            R.string.listening_to, AppInfo.getAppName(
                                    this,
                                    appId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemSummary);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    // Create a context menu item when long pressing a list item.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else
        {
            // There was no current item. Provide some sort of title for the
            // context menu.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isPhoneAvailable())
        {
            menu.add(PERMISSION_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(PERMISSION_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(PERMISSION_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 carries no list position, so it goes straight to the superclass. Every
     * handled group returns true even when its guards did nothing; unknown groups fall to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        int cacheId;

        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            // Setting a sound takes two permissions in sequence. Write-settings access comes
            // first, through the system screen if needed, and that path resumes in
            // onActivityResult; startRingtoneSave then handles storage access.
            case PERMISSION_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneSave(PERMISSION_RINGTONE, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(
                                PERMISSION_RINGTONE, itemId);
                    }
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneSave(PERMISSION_NOTIFICATION, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(
                                PERMISSION_NOTIFICATION, itemId);
                    }
                }
                break;
            case PERMISSION_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneSave(PERMISSION_ALARM, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(PERMISSION_ALARM,
                                itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled)
                {
                    // The selected row is described by describeItem. A missing item or playlist
                    // shows an error toast, and no share sheet opens.
                    String shareText = null;
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist
                                .getItem(itemId);
                        if (item != null)
                        {
                            shareText = describeItem(item);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(Audio318252.this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(Audio318252.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(Audio318252.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Only remembers the item and opens the progress dialog; onPrepareDialog does the
            // actual fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        item.source.isLive();
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a track and then plays it. The play intent is wrapped in a PendingIntent
            // that the cache service fires when done, and its request code comes from IdGenerator,
            // so PendingIntents for different downloads do not share an identity. A second
            // PendingIntent that reloads the playlist file travels with it. The cache service is
            // called directly when connected; otherwise it is started with the same data as intent
            // extras.
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    // Missing, non-downloadable or live items are skipped silently.
                    if (item == null || !item.isDownloadable()
                            || item.source.isLive())
                    {
                        break;
                    }

                    cacheId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = item.title;

                    Intent playIntent = new Intent(
                            "com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, Audio318252.this,
                            AudioService.class);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE",
                            PLAYER_DOWNLOAD);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio318252_PlaylistManager.getPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                    {
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio318252_PlaylistManager
                            .createLoadIntent(this,
                                    "Audio318252_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent
                            .getService(this,
                            IdGenerator.next(),
                            loadIntent,
                            0);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);
                    PendingIntent autoPlayIntent = PendingIntent
                            .getService(this,
                            cacheId,
                            playIntent,
                            0);
                    if (autoPlayIntent != null)
                    {
                        // Download through the cache service if it is
                        // connected. Otherwise start the service.
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri,
                                    false, true, autoPlayIntent);
                        } else
                        {
                            intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(intent);
                        }
                        getEventAction();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same guards as download-and-play, but AUTOPLAY is false and no play intent is
            // attached.
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable()
                            || item.source.isLive())
                    {
                        break;
                    }

                    if (cacheService != null)
                    {
                        cacheService.downloadFile(item.uri);
                    } else
                    {
                        intent = new Intent(
                                "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
                        intent.putExtra(
                                "com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Cancelling needs a connected cache service; there is no intent-based fallback as
            // there is for download and delete.
            case 13: // Cancel
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14: // Play
            case 15:
                playTrack(itemId);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track on this same
            // playlist; a long press on any other row does nothing.
            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId));
                    if (isCurrentPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId));
                    if (isCurrentPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the service's current track, playback seeks to 0 and its cached progress is
            // zeroed. For any other track only the cached progress is zeroed, which needs the
            // cache service. The list is redrawn only when something was reset.
            case 18: // Reset progress
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    boolean isCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId));
                    if (isCurrentPlaylist)
                    {
                        // It is the current track. Seek the player back to the
                        // beginning and reset the cached progress.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(
                                    playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemId),
                                0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView
                                .Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(item.uri);
                        } else
                        {
                            intent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Opens the system write-settings screen for this package after a confirmation dialog. The
     * screen returns through onActivityResult with request code 50, and the pending code and
     * position are stored first so that callback knows what to resume.
     */
    private void requestWriteSettingsPermission(int permissionId, int position)
    {
        pendingRequestCode = permissionId;
        pendingRingtoneType = position;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri
                                .parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent,
                                PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(prompt, onClickListener,
                onCancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(
            String promptMessage,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(promptMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Handles the storage permission answer for request codes 1 to 3. An empty grantResults array,
     * which the platform gives when the request is interrupted, counts as not granted. The pending
     * fields are cleared after every answer, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingRingtoneType carries the list position saved by startRingtoneSave
                    // before the request.
                    setRingtoneItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Settings.ACTION_MANAGE_WRITE_SETTINGS reports no useful result code, so access is checked
     * again here. When access is now granted and a request is pending, it resumes with the storage
     * permission step; otherwise the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        if (requestCode == PERMISSION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    startRingtoneSave(pendingRequestCode, pendingRingtoneType);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 with no playlist.
     * Previous and next use the service's rewind and skip actions only when it plays this
     * playlist; otherwise they just move the playlist's own current index and redraw the rows.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();

        if (viewId
                == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(
                        "com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                        (playlist == null ? 0 : playlist.getCurrentIndex()));
                intent.putExtra(
                        "com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE",
                        PLAYER_DOWNLOAD);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (viewId
                == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode)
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
            }
        }
    }

    private static String getEventAction()
    {
        return EVENT_ACTION;
    }

    /**
     * Runs once per dialog id until removeDialog discards it. The track info dialog keeps its
     * inflated view in trackInfoView for onPrepareDialog, and both of its exits clear
     * showingTrackInfo so it is not restored after a rotation. Cancelling the progress dialog
     * cancels the fetch task and removes the dialog, so the next showDialog builds a fresh one and
     * starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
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
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including after recreation. The info dialog is
     * filled here from the trackInfo fields, and showing the progress dialog is what starts the
     * fetch.
     */
    @Override
    protected void onPrepareDialog(
            int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // A dialog restored while showingTrackInfo is false, or before its view exists, is
                // left as is.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }
                TextView text = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (text != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    } else
                    {
                        text.setText(trackInfoTitle);
                    }
                }
                View heading, line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Each optional field controls a heading, separator line and text as one group. An
                // empty or null value hides all three, so the dialog has no blank sections;
                // artist, album, year, the trackInfoShoutcast summary and the description repeat
                // this pattern.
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
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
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
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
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
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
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
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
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
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the pending layout pass, when
                            // the scroll view knows its content height; scrolling earlier would be
                            // clamped to the top.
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
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses how to fetch info. With no item, a failure runnable is posted. A live item
            // downloads stream metadata unless its URI equals lastBadHtml, in which case empty
            // metadata is shown at once. A packaged asset is read through a file descriptor, and
            // any other item is read from its URI. Each task gets a callback holding this activity
            // and the item.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingTrackItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        Audio318252UnableToGetTrackInfoRunnable runnable = new Audio318252UnableToGetTrackInfoRunnable(
                                this);
                        handler.post(runnable);
                    }
                    break;
                } else if (item.source.isLive())
                {
                    boolean differs = differsFromLastHtml(item.uri);
                    if (differs)
                    {
                        pendingTrackItem = item;
                        Audio318252MetadataDownloadCallback callback = new Audio318252MetadataDownloadCallback(
                                this, item);
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else
                    {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else
                {
                    pendingTrackItem = item;
                    Audio318252TrackInfoLoadedCallback callback = new Audio318252TrackInfoLoadedCallback(
                            this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(
                                callback);
                        pendingTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist folder, for example folder
                            // "tracks" and URI "a.mp3" give "tracks/a.mp3". A null or empty folder
                            // leaves the URI unchanged.
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(fd);
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                Audio318252ShowTrackInfoRunnable runnable = new Audio318252ShowTrackInfoRunnable(
                                        this, item);
                                handler.post(runnable);
                            }
                        }
                    } else
                    {
                        FileInfoTask task = new FileInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null URI different from lastBadHtml; a null URI gives false, which leads
     * onPrepareDialog to show empty metadata.
     */
    private boolean differsFromLastHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Ticks the submenu entry matching the stored shuffle and repeat modes each time the menu
     * opens, so changes made with the indicator buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The keys match those read back in onCreate. The dialog's scroll offset is written only while
     * the dialog is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null)
        {
            bundle.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the audio service if it is not running; the START
     * action and player type go with the binding intent. The receivers are registered through
     * LocalBroadcastManager, so they only see broadcasts from inside this app.
     * updateSeekAndControls runs before any connection arrives, so the controls show the idle
     * state until onServiceConnected refreshes them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Bind the audio service. onServiceConnected() then updates the UI.
            serviceBinding = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", PLAYER_DOWNLOAD);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Set up receivers for communications from the audio service.
        if (audioReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            stateFilter
                    .addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter
                    .addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            stateFilter
                    .addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver,
                        stateFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        stateFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                        stateFilter);
            }
        }

        updateSeekAndControls();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here keeps a late result from trying to open a dialog on a destroyed
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * An expandable playlist is saved only while the manager is neither saving nor expanding, so
     * this save cannot overlap one already running. Unbinding also covers a bind that has not
     * connected yet. The title view and seek bar are dropped so they are looked up again after
     * restart, and a null seekBar also ends the progressUpdater loop.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio318252_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlink();
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * An EXPANDED status starts a new expansion, and a SAVED status reloads the file with a
     * one-day maximum age. Other statuses leave the current list alone.
     */
    @Override
    protected void onRestart()
    {
        // The activity is about to be restarted (after previously being
        // stopped).
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio318252_PlaylistManager
                    .getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = MILLISECS_PER_ONE_DAY;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Looks up the seek bar on each call because onStop clears it. When the service plays this
     * playlist, the seek range, position and times come from the service, with -1 shown as "0:00",
     * and progressUpdater starts if audio is playing. The title is replaced only when no title
     * view is cached or it shows nothing or no_track, so a real title set elsewhere is kept.
     * Otherwise every control is reset to idle and the rows are redrawn.
     */
    private void updateSeekAndControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist())
        {

            // If the current playlist is being played by the service, populate
            // the seekbar with the current track's duration and position.
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null
                        || statusText.equals(getString(
                        R.string.no_track)))
                {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    String time = TimeFormatter.format(duration);
                    setTotalTimeText(time);
                } else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater,
                            MONITOR_INTERVAL);
                }
            } else
            {
                seekBar.setProgress(0);
            }
            // User drags seek the player only when this playlist is the one playing; the time text
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTimeText(time);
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
            updatePlayButtons(audioService.isPlaying());
        } else
        {
            // This playlist is not being played: reset the controls.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(
                    R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each tick swaps the current time between visible and invisible. This blinking is the paused
     * signal: it starts on a Paused state and stops whenever playback resumes or stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Stops the blinking and forces the time view visible, so a stop during the invisible phase
     * does not leave the time hidden.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reposts itself every MONITOR_INTERVAL while the service is playing. The loop ends on the
     * first tick where the service is null, the seek bar is null or playback has stopped.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar == null)
            {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater,
                        MONITOR_INTERVAL);
            }
        }
    };

    /**
     * Also stores the text in statusText, which is saved with the instance state and compared with
     * no_track elsewhere.
     */
    private void setTitleText(String status)
    {
        statusText = status;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(status);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, then takes the item from the adapter and requires
     * both an item and a connected service. The service gets this playlist with autoplay off and a
     * play intent for the position. titleView is dropped so the next setTitleText looks it up
     * again. If the service is not bound, the play intent is reused to bind; otherwise the
     * controls refresh at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position)
                : null);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(
                        "com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
                startService(intent);

                titleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection,
                            BIND_AUTO_CREATE);
                } else
                {
                    updateSeekAndControls();
                }
            }
        }
    }

    /**
     * Updates the local playlist and the service's, shuffling each for SHUFFLE. The service's list
     * is not shuffled again when it already has the same order as the local list, which happens
     * when both are the same object. The mode is then written to preferences, and a toast appears
     * only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist loadedPlaylist = (audioService != null ? audioService
                .getPlaylist() : null);
        if (loadedPlaylist != null)
        {
            loadedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null
                    ? !loadedPlaylist.hasSameOrder(playlist) : true))
            {
                loadedPlaylist.shuffle();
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

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service is told first so the next track decision already uses the new mode. The local
     * playlist, indicator and stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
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

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Empty messages are ignored. The single Toast is created on first use and its text replaced
     * afterwards.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
        {
            return;
        }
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

    /**
     * SHUFFLE gets the active tint. Any other mode resets the icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active tint, ALL_TRACKS the plain repeat icon in
     * the active tint, and OFF the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
     * or stopped; the playback state is not checked.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist
                .isSameAs(audioService.getPlaylist()));
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.action.LOAD",
                null, this, Audio318252_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio318252_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setter; the intent carries only the file
     * name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.action.SAVE",
                null, this, Audio318252_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio318252_playlist.json");
        Audio318252_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a fresh playlist built with the same key, modes and id as in onCreate. The
     * four resource array ids and the file name go in the intent, and the manager saves once
     * expansion ends. The application context keeps the intent from depending on this activity.
     * The spinner starts here and stops when PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio318252_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.key = "Audio318252/playlist_771580_688754_318252";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio318252_PlaylistManager
                .setLoadedPlaylist(expander.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio318252_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio318252_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio318252_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio318252_track_types);

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio318252_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Before the menu exists, the spinner request is stored in refreshSpinnerActive for
     * onCreateOptionsMenu to replay. Once the item exists, its action view is expanded as the
     * spinner and the flag is cleared.
     */
    private void updateRefreshMenu()
    {
        refreshSpinnerActive = (refreshMenuItem == null);
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * Builds "title (album, artist, year)" from the parts present; for example title "Blue", album
     * "Sea" and artist "Band" give "Blue (Sea, Band)". A remote item adds a space and its URI. An
     * item without a title is described by its URI alone, and a null item by an empty string. The
     * result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    title = title + " (";
                    if (haveAlbum)
                    {
                        title = title + album;
                        if (haveArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (haveYear)
                        {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist)
                    {
                        title = title + artist;
                        if (haveYear)
                        {
                            title = title + ", " + year;
                        }
                    } else if (haveYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            } else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Clears the pending fetch state, then on the handler removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog, whose onPrepareDialog draws them. Without
     * metadata, only the item title and description are set. With metadata, a non-empty stream
     * title is added below the item title after a blank line, and five status lines go into
     * trackInfoShoutcast. Artist, album and year are set empty so their sections are hidden.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl;
                    String summary;

                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        summary = "";
                    } else
                    {
                        nl = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getStreamTitle().length() > 0 ? (item.title
                                + nl + nl + metadata.getStreamTitle())
                                : item.title);
                        summary = getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        summary += nl;
                        summary += getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        summary += nl;
                        summary += getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        summary += nl;
                        summary += getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        summary += nl;
                        summary += getString(
                                R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = summary;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * player. It returns true when it changed any entry, and onPostExecute then redraws the list.
     * activity must be assigned before execute, because doInBackground uses it right away. The
     * loops stop early once the task is cancelled.
     */
    final class CacheSyncTask
            extends
            AsyncTask
    {
        Audio318252	activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // fileAvailable below needs isCacheAllowed to be true and the file to exist. For
                // example, an entry flagged as cached loses that flag when isCacheAllowed is
                // false, even if its file is still on disk.
                boolean allowMobile = NetworkUtils
                        .isCacheAllowed();
                boolean downloadOverMobile = NetworkUtils
                        .isDownloadAllowed();
                AudioCacheService cacheService = activity.cacheService;
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so items are compared against a placeholder and not against
                    // the other list's track.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        // Only entries the cache service reports ready are examined. An entry
                        // flagged as cached loses the flag when its file is unavailable. A
                        // DOWNLOADED entry without the flag gains it when the file exists, or
                        // drops back to NONE when it does not.
                        if (cacheService.isItemReady(uri))
                        {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean fileAvailable = (allowMobile
                                        && activity.isCachedFileAvailable(cacheItem.fileName));
                                if (!fileAvailable)
                                {
                                    cacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileAvailable = (allowMobile
                                        && activity.isCachedFileAvailable(cacheItem.fileName));
                                if (fileAvailable)
                                {
                                    cacheService.setItemFlag(uri, true);
                                } else
                                {
                                    cacheService.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry starts downloading when isDownloadAllowed is true and
                            // the item is downloadable and not live. A PLAYING or STREAMING entry
                            // that is not the service's current track on this list becomes
                            // STOPPED, which clears marks left by an earlier track.
                            if (downloadOverMobile
                                    && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLive())
                                {
                                    cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && !(isCurrentPlaylist && isCurrentItem))
                            {
                                cacheService.setItemState(uri,
                                        CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's entry mirrors the service as STREAMING, PLAYING or
                        // PAUSED; a stopped service leaves the entry unchanged.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    cacheService.setItemState(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else
                                {
                                    cacheService.setItemState(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused())
                            {
                                cacheService.setItemState(uri,
                                        CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the file checks run, because no current track
                    // is known.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isItemReady(uri))
                        {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean fileAvailable = (allowMobile
                                        && activity.isCachedFileAvailable(cacheItem.fileName));
                                if (!fileAvailable)
                                {
                                    cacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileAvailable = (allowMobile
                                        && activity.isCachedFileAvailable(cacheItem.fileName));
                                if (fileAvailable)
                                {
                                    cacheService.setItemFlag(uri, true);
                                } else
                                {
                                    cacheService.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return (new Boolean(result));
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean b = (Boolean) object;
            boolean cancelled = isCancelled();
            // Nothing is redrawn when the task was cancelled or changed nothing.
            if (cancelled || !b)
            {
                return;
            }

            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * True only with a connected cache service, a non-empty path, and a file existing at the path
     * the service resolves for it.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return (cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists());
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist while keeping the user's stored
     * shuffle and repeat modes, pass it to the service and redraw the list. LOADED also writes it
     * back to the file and restarts the paused blink. NOT_LOADED starts an expansion, SAVED is
     * ignored, and only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, against the old local list. It is false
                // without a service and true when the service has no playlist or one that isSameAs
                // the old list; for example, a service holding another list gives false, so that
                // service is not switched below.
                boolean samePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio318252_PlaylistManager
                        .getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writing the loaded list back refreshes the saved file, with the modes just
                    // applied.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekAndControls();
                    if ((audioService != null && isPlayingThisPlaylist()))
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio318252_PlaylistManager
                        .getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.Audio318252.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorString = intent
                        .getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (errorString != null)
                {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(errorString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }

        /**
         * Because both callers set playlist to loadedPlaylist first, playlist here is the same
         * object as the argument. If the service holds a different list that is not the same
         * playlist, the method returns and leaves the service alone. If the service holds the same
         * playlist in another object, its current track is carried over. The old index is kept
         * when the new list has the service's current item there; otherwise the item is searched
         * by identity, then by URI. The service's playback state is copied before the new list is
         * given to it.
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist)
        {
            if (audioService == null)
            {
                return;
            }

            if (loadedPlaylist == null)
            {
                return;
            }

            Playlist oldLoadedPlaylist = audioService.getPlaylist();
            if (oldLoadedPlaylist != null)
            {
                Playlist.checkState();
                if (!oldLoadedPlaylist.matches(playlist))
                {
                    if (!oldLoadedPlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }
                    // Carry the service's current track over to the new
                    // playlist.
                    int index = oldLoadedPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(
                            loadedPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService
                                .getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loadedPlaylist
                                        .indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another
     * activity's playback does not move these controls. STATE_CHANGED updates the buttons, blink
     * and seek bar for the new state and redraws the rows. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver
            extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent
                        .getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra(
                        "com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", PLAYER_DOWNLOAD);
                // A state name that is missing or not a PlaybackState constant makes valueOf
                // throw, so the service must always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // A full refresh reloads duration and position and restarts
                        // progressUpdater, which stopped posting while playback was paused.
                        updateSeekAndControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The stopped track's title is blanked, but the no_track placeholder is
                        // left in place.
                        if (statusText != null
                                && !statusText.equals(getString(
                                R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent
                        .getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. With the service stopped, a real
                // title already on screen is blanked.
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                } else
                {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track)))
                        {
                            status = "";
                        }
                    }
                }
                setTitleText(status);
            } else if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
            {
                String status = intent
                        .getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (status != null)
                {
                    setTitleText(status);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends
            BroadcastReceiver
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

    public class AudioCacheServiceReceiver
            extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
