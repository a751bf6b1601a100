/*
 * Screen that lists audio tracks and drives playback through a bound AudioService, with play,
 * pause, previous, next, shuffle and repeat controls and a seek bar. When the resource arrays are
 * expandable, the playlist is loaded, expanded and saved by Audio324085_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver; otherwise it is built at once
 * from resource arrays. The fields playlist and audioService are shared by the service connection,
 * the receivers and the click handlers, so nearly every path null-checks them first. A per-track
 * context menu starts a background info fetch behind dialog 3 that ends in dialog 2, and it can
 * set a track as ringtone, notification or alarm once the needed permissions are granted. Shuffle
 * and repeat modes persist in a private preferences file, and the info dialog's contents survive
 * rotation through the instance state bundle.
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

import com.evnelia.moba.ml.yuassana.Playlist.AdvanceReason;
import com.evnelia.moba.ml.yuassana.Playlist.ExpandMode;
import com.evnelia.moba.ml.yuassana.Playlist.PlaylistExpander;
import com.evnelia.moba.ml.yuassana.Playlist.RepeatMode;
import com.evnelia.moba.ml.yuassana.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio324085 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Actions of the audio service's local broadcasts; onStart registers AudioServiceReceiver for
     * all five, and that receiver ignores them unless this playlist is the one playing.
     */
    private static final String AUDIOSERVICE_STATE_CHANGED = "com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED";
    private static final String AUDIOSERVICE_POSITION_CHANGED = "com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED";
    private static final String AUDIOSERVICE_NOWPLAYINGTEXT_CHANGED = "com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIOSERVICE_TRACK_CHANGED = "com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED";
    private static final String AUDIOSERVICE_ERROR = "com.evnelia.moba.ml.yuassana.broadcast.ERROR";

    /**
     * Result actions of SetRingtoneService, registered in onStart for SetRingtoneReceiver.
     */
    private static final String SET_RINGTONE_RINGTONE_SET = "com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR = "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR";

    /**
     * Result actions from the playlist manager; PlaylistManagerReceiver handles LOADED,
     * NOT_LOADED, EXPANDED and ERROR, and SAVED needs no work.
     */
    private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR = "com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.broadcast.ERROR";

    /**
     * Key put on every PlaylistExpander this activity builds, both for the direct build in
     * onCreate and for the one seeded in expandPlaylist.
     */
    private static final String PLAYLIST_RESOURCE_FILE_ID = "Audio324085/playlist_771580_688754_324085";
    /**
     * JSON file the playlist manager loads from, saves to and writes after expanding;
     * loadPlaylist, savePlaylist, expandPlaylist and the download play intent all use it.
     */
    private static final String PLAYLIST_FILE = "Audio324085_playlist.json";

    /**
     * Cache file names used when the cache service connects: switchFile gets CACHE_FILE first,
     * then loadCache reads CACHE_FILE_ROOT.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILE_ROOT = "Audio324085_cache.dat";

    /**
     * Dialog ids for showDialog and removeDialog: 2 is the AlertDialog holding the track info
     * view, 3 is the indeterminate ProgressDialog shown while info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Private preferences file holding the shuffle mode under PLAYLIST_MODE and the repeat mode
     * under REPEAT_MODE, stored as enum names. List position and playback state go to
     * getPreferences instead.
     */
    private static final String PREF_FILE = "com.evnelia.moba.ml.yuassana.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's own getPreferences store: savePlaybackState writes all three, and
     * refreshPlaylistView reads back the list index.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    // Saved instance state bundle keys.
    private final String SAVE_STATUS_TEXT = "StatusText";
    /**
     * onCreate reads each of these keys with the same constant that onSaveInstanceState writes
     * under, so renaming one on a single side loses that value across rotation.
     */
    private final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    private final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Saved instance state bundle keys used to save the contents of the info dialog, in case it's open when we rotate.
    private final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static boolean enabledFlag                                              = true;
    /**
     * Shared checker used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker                     = new AndromoActivity.ActivityHelper();

    /**
     * Contents of the track info dialog (id 2). showTrackInfo and the callback classes write them,
     * onPrepareDialog reads them, and onSaveInstanceState saves them.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * -1 means not yet resolved; onCreate then fills it from AppInfo.getAccentColor, and the share
     * paths pass it to AppInfo.getAppName.
     */
    int accentColor                                 = -1;
    private int toolbarColor;

    private String statusText;

    /**
     * Setting request in progress: code 1 is ringtone, 2 notification, 3 alarm, together with the
     * track index. Both are -1 when nothing is pending and are reset after every dialog outcome,
     * activity result or permission result.
     */
    private int permissionRequestCode               = -1;
    private int pendingTrackIndex                   = -1;

    private PlayerType playerType                   = PlayerType.STREAM;
    private Toast toast                             = null;
    /**
     * Tints for the controls: activeColor for the play controls and for shuffle or repeat when on,
     * inactiveColor for them when off. applyToolbarTheme replaces both starting values.
     */
    private int activeColor                         = -536870913;
    private int inactiveColor                       = -536870913;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested marks a bindService call
     * already made, so onStart and playTrack do not bind again before the connection arrives.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound                    = false;
    private boolean bindRequested                   = false;

    // Options
    private boolean ringtoneEnabled                 = true;
    private boolean notificationEnabled             = true;
    private boolean alarmEnabled                    = true;
    private boolean shareEnabled                    = true;
    private boolean showShareAction                 = true;

    private boolean retainingInstance;
    /**
     * Flipped by BlinkRunnable on each run, so consecutive runs alternate the current-time view
     * between visible and invisible.
     */
    private boolean blinkVisible                    = false;
    /**
     * Created while the activity is constructed on the main thread; showTrackInfo and
     * onPrepareDialog post dialog work through it so the work runs on that thread.
     */
    private final Handler handler                   = new Handler();
    private int rotation                            = -1;

    // Will hold the data for an item that we are getting information for.
    AudioItem pendingInfoItem;

    // Used to fetch track information in a background task.
    TrackInfoTask trackInfoTask;

    // Holds HTML we know is bad so we don't attempt to fetch it over and over.
    volatile String lastBadHtml;

    private CacheSession contextParams;

    // Makes the info dialog visible on next onPrepareDialog() call.
    boolean showingTrackInfo;

    private LocalBroadcastManager localBroadcastManager;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;

    private boolean cacheBound;
    /**
     * Connection for AudioCacheService. On connect it keeps the service, switches to CACHE_FILE
     * before loading CACHE_FILE_ROOT, and sets cacheBound; on disconnect it clears the flag. The
     * context menu download, delete and progress actions use cacheService when it is set and fall
     * back to service intents when it is null.
     */
    private ServiceConnection cacheConnection       = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile(CACHE_FILE);

            // Load cache.
            cacheService.loadCache(CACHE_FILE_ROOT);
            isVerboseLogging();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            contextParams = null;
            isVerboseLogging();
        }
    };

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Either
     * onServiceConnected or refreshPlaylistView plays it once and then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * True when Playlist.isExpandable finds the resource arrays need expansion. It decides whether
     * the playlist goes through the manager, whether onStop saves it, whether onRestart refreshes
     * it, and whether the refresh menu item exists.
     */
    private boolean playlistExpandable;

    private View trackInfoView;

    /**
     * needRefreshAction keeps the refresh item in the options menu; refreshItem is that item once
     * the menu is built, or null when it was removed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * Records a refresh progress request made before the menu item existed, so onCreateOptionsMenu
     * can start it; it is also saved across rotation.
     */
    private boolean progressWhenReady;

    private Playlist playlist;

    /**
     * Returns "audio_event": the lower-cased "Audio" plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any value other than the three
     * types throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getTypeName(int ringtoneType) {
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324085_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0. onCreate sets it false,
     * and it is cleared again once used.
     */
    private boolean autoPlayPending;

    /**
     * Row positions come from layoutManager: savePlaybackState reads the first fully visible one
     * and refreshPlaylistView scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Synchronizes playlist and cache.
    private PlaylistCacheSyncTask syncTask;

    private static boolean isPlaybackLogEnabled() {
        return true;
    }

    private static boolean isNowPlayingLogEnabled() {
        return true;
    }

    private static boolean isSeekLogEnabled() {
        return false;
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    /**
     * Static route that lets the callback classes call the private instance showTrackInfo for a
     * given activity.
     */
    static void showTrackInfo(Audio324085 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps that path to exists on disk. With no cache service it returns false before getItemPath
     * is called.
     */
    private boolean isCachedFileAvailable(final String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null string that is not the last failing one. onPrepareDialog uses it to skip
     * the metadata download for a live item whose uri equals lastBadHtml.
     */
    private boolean hasNewHtml(final String html) {
        return (null != html) && (!html.equals(lastBadHtml));
    }

    /**
     * Runs a ringtone, notification or alarm request once storage write permission is held. With
     * permission already granted it acts at once and resets the pending state. Without it, it asks
     * the user, either through a rationale dialog first or directly, and the rest happens in
     * onRequestPermissionsResult with the same request code.
     */
    private void checkStoragePermissionThenSet(final int requestCode, final int itemIndex) {
        // Stored before any prompt, so the dialog listener, onRequestPermissionsResult and
        // onActivityResult know which track and setting type to continue with.
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // A previous denial calls for an explanation dialog before the system prompt is shown
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show a dialog asking the user to allow the request.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // User doesn't want to grant permission.
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The system result arrives in onRequestPermissionsResult under this
                            // request code, 1, 2 or 3.
                            ActivityCompat.requestPermissions(Audio324085.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            // permissionRequestCode will be reset when we process the callback.
                            break;

                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returns with the pending state still set, since a positive answer continues
                // later in onRequestPermissionsResult.
                return;
            }

            // No explanation needed; request the permission.
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            // The pending code and index stay set, so onRequestPermissionsResult can use
            // pendingTrackIndex.
            return;
        }

        // We already have permission.  Set the ringtone or notification sound.
        switch (requestCode) {
        case 1:
            startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M), so older versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Asks Audio324085_PlaylistManager to load PLAYLIST_FILE, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. Callers pass a day, or 0 when the activity is being rebuilt with
     * track info in progress. PlaylistManagerReceiver handles the LOADED broadcast and falls back
     * to expandPlaylist on NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.action.LOAD", null, this,
                Audio324085_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Used when canWriteSettings is false. It stores the request, explains the need in a dialog,
     * and on OK opens the system write-settings screen; the flow resumes in onActivityResult under
     * request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        // Show a dialog asking the user to allow the request.
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // User doesn't want to grant permission.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // The system screen for allowing this package to modify settings; the package
                    // is selected through the package: URI.
                    Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    Uri uri = Uri.parse("package:com.evnelia.moba.ml.yuassana");
                    goToSettings.setData(uri);
                    startActivityForResult(goToSettings, 50);
                    // permissionRequestCode will be reset when we process the callback.
                    break;

                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument, while back or
     * an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Sets the tints of the playback controls. A toolbarTheme of -1 means the active color is
     * taken from the text color of the toolbar_theme attribute when it resolves; any other value
     * is used as the color itself. The inactive color is the theme's secondary color for that
     * primary, or the primary when no theme resolves.
     */
    private void applyToolbarTheme(final int toolbarTheme) {
        if (toolbarTheme == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeRes));
            }
        } else {
            this.activeColor = toolbarTheme;
        }

        int primaryColor = this.activeColor;
        inactiveColor = primaryColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeRes), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch to the active tint when a mode is on.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, that the device has telephony. Each failure
     * shows its own toast. Only when all pass does SetRingtoneService get the item, the playlist
     * folder and the type.
     */
    private void startSetRingtone(final int itemIndex, final int settingType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives a null item and the could-not-get-item toast instead of
                // an exception.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(settingType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (settingType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", settingType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeName(settingType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the list an adapter for the current playlist, creating one the first time, scrolls to
     * the saved list position, and then runs any pending autoplay. Playback starts only when the
     * service is stopped, or paused on a different playlist, so a paused track from this list is
     * not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio324085);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own store, separate from PREF_FILE; savePlaybackState
        // writes the index read here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItemIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }

        // Autoplay needs both the playlist and the service; if either is missing the request stays
        // pending for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            boolean isSamePlaylist;

            // An explicit track index takes priority over autoPlayPending, and it is cleared after
            // one attempt whether or not playback started.
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isSamePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isSamePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so there is nothing to reset.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Gets the repeat mode from the persisted preferences.
     *
     * @return the RepeatMode value.
     */
    private RepeatMode getRepeatMode() {
        // The preference comes first, defaulting to the name of OFF when never written. valueOf
        // throws IllegalArgumentException for a stored name that is not a RepeatMode constant. The
        // playlist, service and OFF fallbacks apply only when no preferences object is returned.
        RepeatMode repeatValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatValue = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatValue == null) {
            if (playlist != null) {
                repeatValue = playlist.repeatMode;
            } else if (audioService != null) {
                repeatValue = audioService.getRepeatMode();
            } else {
                repeatValue = RepeatMode.OFF;
            }
        }

        return repeatValue;
    }

    /**
     * Gets the shuffle mode from the persisted preferences.
     *
     * @return the ShuffleMode value.
     */
    private ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the persisted name (SEQUENTIAL when unset), then the
        // playlist, the service, and finally SEQUENTIAL.
        ShuffleMode shuffleValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleValue = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleValue == null) {
            if (playlist != null) {
                shuffleValue = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleValue = audioService.getShuffleMode();
            } else {
                shuffleValue = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleValue;
    }

    /**
     * Purpose: Determines if there is a telephony capability.
     */
    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
        // no phone.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without the item yet,
     * progressWhenReady records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        boolean needUpdate = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needUpdate = false;
        }

        progressWhenReady = needUpdate;
    }

    /**
     * Collapses the progress view if the item exists and always drops any deferred request, so a
     * later onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Saves the playback state for later retrieval.
     */
    private void savePlaybackState() {
        // Nothing is saved while layoutManager is null. A -1 from
        // findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored as 0.
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1)
                firstItemIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(SAVED_LIST_INDEX, firstItemIndex);
                    if (playlist != null) {
                        ed.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or expandPlaylist starts in the refresh handler.
                    ed.commit();
                }
            }
        }
    }

    /**
     * On connect it reconciles the two playlists. A non-empty service playlist with the same
     * tracks replaces the activity's, keeping the service's current index and state. An empty or
     * missing one receives the activity's playlist. A different non-empty playlist stays in the
     * service unless the autoplay below replaces it through playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Run first so the seek bar, times and buttons reflect the service that just bound.
            updateControls();
            isSeekLogEnabled();

            // A paused track on this playlist blinks the time display.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // Set the playlist in the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isVerboseLogging());
                        isVerboseLogging();

                        // recyclerView is set in onCreate, which runs before onStart requests the
                        // binding.
                        PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isVerboseLogging());
                }

                isVerboseLogging();

                // Autoplay requested before binding happens now; an explicit index takes priority
                // over autoPlayPending, and both are cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set up the shuffle and repeat modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * The view is looked up on first use and cached, and onStop does not clear this cache.
     */
    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Exactly one of play and pause is visible once both exist: pause only when playing is true
     * and the service's playlist is this one, so a track from another list shows play here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean playingCurrent = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText mirrors the title so handlers can compare it with the no_track string and
     * onSaveInstanceState can keep it.
     */
    private void setTitleText(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible while blinkTimer runs it,
     * which happens when playback of this playlist is paused. stopBlinking stops the timer and
     * shows the view again.
     */
    private class BlinkRunnable implements Runnable {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }

    /**
     * Copies the service position into the seek bar and current time, then reposts itself a second
     * later while the service is playing. Once playback stops no further post is made, and
     * updateControls starts the chain again.
     */
    private class ProgressRunnable implements Runnable {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // If playing, continue monitoring playback position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }

                isSeekLogEnabled();
            }
        }
    }

    // Timer to blink away the playtime if necessary.
    private BlinkTimer                          blinkTimer                          = new BlinkTimer(
                                                                                        new BlinkRunnable());

    /**
     * A single shared instance posted by updateControls and by itself.
     */
    private Runnable                            progressRunnable                    = new ProgressRunnable();

    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Builds the share text: title, then the non-empty album, artist and year in parentheses,
     * separated by commas, then the uri for remote items. For title "Song", no album, artist
     * "Band" and year "1999" the body is "Song (Band, 1999)". An untitled item uses only its uri,
     * and a null item gives an empty body; the result is always formatted through listening_to.
     */
    private String buildListeningText(final AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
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

                message = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    message = item.uri;
                }
            }
        }

        // Insert the body into the string.
        return getString(R.string.listening_to, message);
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable with the inactive tint. SHUFFLE
     * changes only the tint to the active color and keeps whatever drawable is already there.
     */
    private void updateShuffleIcon(final ShuffleMode shuffleMode) {
        int icon = R.drawable.ic_shuffle_black_24dp;
        int color = inactiveColor;

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(icon));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                color = activeColor;

                shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(icon));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF shows the repeat drawable in the inactive tint, ONE_TRACK the repeat-one drawable in the
     * active tint, and ALL_TRACKS the repeat drawable in the active tint.
     */
    private void updateRepeatIcon(final RepeatMode repeatMode) {
        int icon = R.drawable.ic_repeat_black_24dp;
        int color = inactiveColor;

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(icon));
                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                icon = R.drawable.ic_repeat_one_black_24dp;
                color = activeColor;
                repeatImage.setImageDrawable(getResources().getDrawable(icon));
                repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(icon));

                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatImage.setColorFilter(color);
                repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(icon));
                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, shuffling each. The
     * service's list is shuffled only when its order differs from the activity's. When both are
     * the same object, as after onServiceConnected adopts the service's list, the single shuffle
     * above already covers it. The mode is then shown, persisted and optionally toasted.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Pick up preference changes directly when playing.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Changed on the service's own list so the new mode affects what is playing right away,
        // even for a list from another screen.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Update the persisted preference.
        SharedPreferences sp = getPrefs();
        // Persisted with commit, so getShuffleMode, which reads the preference first, returns the
        // new mode on the next call.
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode and update the icon.
     *
     * @param repeatMode
     *            one of the Playlist.RepeatMode values.
     * @param toastText
     *            optional toast text message.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
        // The service gets the mode through setRepeatMode while the playlist field is set
        // directly; the saved preference is what getRepeatMode returns afterwards.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Update the persisted preference.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast so rapid mode toggles replace the text instead of queueing a separate toast
     * for each tap.
     */
    private void showToast(final String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The check most handlers use to tell whether the service's state belongs to this screen. It
     * is false while unbound, before a playlist exists, or when the service plays a different
     * list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the pending item and service reference before the
     * activity goes away.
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

    /**
     * Saves list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the current index, hands the whole playlist to the service and sends the play action
     * with that index. When the service is not bound, it binds with the same intent. Nothing is
     * sent when the adapter has no item at that index or the service reference is null.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is set in onCreate, and playTrack is reached only after that.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes setTitleText look it up again on its next call.
            titleView = null;

            // A bound service only needs its controls refreshed; otherwise binding now makes
            // onServiceConnected refresh them.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Hands the given playlist to the service, carrying over the current track and playback state
     * from the service's playlist when it holds the same tracks.
     */
    private void setPlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // Index remapping runs only when servicePlaylist.matches(playlist) is false. In
                // the receivers, playlist already holds the new list when this runs.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list with other tracks is left untouched, and the new list is not
                    // handed over at all.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();

                    // The service's index counts only if the new list holds the item the service is
                    // actually playing at that index. Otherwise the playing item is looked up in
                    // the new list, first as an object and then by URI. For example, if a reload
                    // reorders the tracks and the playing track moves from 3 to 5, the new playlist
                    // gets index 5.
                    if ((newIndex == -1)
                            || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem playItem = audioService.getCurrentItem();
                        if (playItem != null) {
                            newIndex = newPlaylist.indexOf(playItem);
                            if (newIndex == -1) {
                                // Match by URI.
                                newIndex = newPlaylist.indexOfUri(playItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that is not found in the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copy the playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The list is passed through the manager's static setter rather than in the intent, and it is
     * set before startService so it is in place when the service handles the SAVE action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.action.SAVE", null, this,
                Audio324085_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio324085_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Turns service broadcasts into UI updates. State changes toggle the play and pause buttons,
     * reset the bar and blink while paused; position changes move the bar; text changes update the
     * title; errors replace the title. Broadcasts for a playlist other than this one are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Do not process actions unless they pertain to the current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (AUDIOSERVICE_STATE_CHANGED.equals(action)) {
                final String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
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

                case Stopped:
                    // The bar may have been cleared by onStop, so it is looked up again before
                    // being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // The title is cleared on stop unless it already shows the no_track text,
                    // which is kept.
                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;

                case Playing:
                    isPlaybackLogEnabled();
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        // While paused the current time keeps blinking until Preparing, Stopped or
                        // Playing calls stopBlinking.
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                // Refresh the track status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawn after every state change so the rows can show the new status.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIOSERVICE_POSITION_CHANGED.equals(action)) {
                // Update the seek position.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    isSeekLogEnabled();
                }
            } else if (AUDIOSERVICE_NOWPLAYINGTEXT_CHANGED.equals(action)) {
                isNowPlayingLogEnabled();

                // Update the title.
                String titleText = intent
                        .getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track, so a stopped player shows no
                // stale track name.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }

                setTitleText(titleText);
            } else if (AUDIOSERVICE_TRACK_CHANGED.equals(action)) {
            } else if (AUDIOSERVICE_ERROR.equals(action)) {
                // Display the error message.
                String errorText = intent
                        .getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!SET_RINGTONE_RINGTONE_SET.equals(action)) {
                SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies playlists produced by the manager. On LOADED and EXPANDED it replaces the playlist,
     * reapplies the persisted modes, reconciles with the service, refreshes the list and the
     * icons. LOADED also saves the list and refreshes the controls and blinking, while EXPANDED
     * stops the refresh progress. NOT_LOADED falls back to expanding, and an expanding error stops
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_MANAGER_PLAYLIST_LOADED.equals(action)) {
                // Set the playlist.
                boolean isSamePlaylist = true;

                // Computed against the old playlist before it is replaced. It is false whenever
                // the service is unbound, which keeps the later audioService calls off a null
                // reference; it is true for a bound service that has no playlist.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                                && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                }

                // Read before the playlist field changes, so the persisted values override
                // whatever modes the loaded list carried.
                RepeatMode repeatModeValue = getRepeatMode();
                ShuffleMode shuffleModeValue = getShuffleMode();

                Playlist newPlaylist = Audio324085_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Adjust repeat and shuffle modes from preferences.
                    playlist.repeatMode = repeatModeValue;
                    playlist.shuffleMode = shuffleModeValue;

                    // Set the playlist content and playback state in the service.
                    setPlaylist(playlist);

                    refreshPlaylistView();

                    // Set up the shuffle and repeat modes.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back to PLAYLIST_FILE through the manager.
                    savePlaylist();

                    // When the service was on the old version of this list, it now gets the new
                    // object directly, after setPlaylist has copied the index and state into it.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isPlaybackLogEnabled();

                    // Update control states.
                    updateControls();

                    isSeekLogEnabled();

                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    isVerboseLogging();
                }
            } else if (PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(action)) {
                // A load that fails falls back to expanding from the resource arrays, which also
                // shows the refresh progress.
                expandPlaylist();
            } else if (PLAYLIST_MANAGER_PLAYLIST_EXPANDED.equals(action)) {
                // Set the playlist.
                boolean isSamePlaylist = true;

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                                && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                }

                RepeatMode repeatModeValue = getRepeatMode();
                ShuffleMode shuffleModeValue = getShuffleMode();

                Playlist newPlaylist = Audio324085_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Adjust repeat and shuffle modes from preferences.
                    playlist.repeatMode = repeatModeValue;
                    playlist.shuffleMode = shuffleModeValue;

                    // Set the playlist content and playback state in the service.
                    setPlaylist(playlist);

                    refreshPlaylistView();

                    // Set up the shuffle and repeat modes.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isVerboseLogging();
                }

                // Expansion is finished, so the progress stops even when no playlist came back.
                stopRefreshProgress();
            } else if (PLAYLIST_MANAGER_PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_MANAGER_ERROR.equals(action)) {
                String statusStr = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                    case ERROR_EXPANDING:
                        // Remove the animation.
                        stopRefreshProgress();
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isVerboseLogging();
        }
    }

    /**
     * Inflates the controls, wires their click listeners and sets up the list. It then restores
     * the dialog and refresh state from the bundle, takes autoplay from the intent on a fresh
     * start, and obtains the playlist: an expandable one is loaded by the manager, any other is
     * built from resource arrays at once. Binding the service and registering receivers are left
     * to onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio324085_activity_title);

        // The controls layout is inflated in place of the stub; with NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub stubControls = (ViewStub)findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            stubControls.setInflatedId(View.NO_ID);
            View inflated = stubControls.inflate();
            if (inflated == null) {
                stubControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonImage = (ImageButton)findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setOnClickListener(this);
        }

        buttonImage = (ImageButton)findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in later handlers, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean showingInfo = false;
        boolean changing = false;

        // Restores what onSaveInstanceState stored, so a rotation with the info dialog open or a
        // fetch pending brings back the same content and scroll position.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;

            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);

            // A non-null item means an info fetch was in progress when the state was saved.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                changing = true;
            }

            trackTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Autoplay from the intent applies only to a fresh start, so rotating does not restart the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, the playlist arrives later by broadcast; otherwise
        // it is loaded or built here.
        if (!Audio324085_PlaylistManager.isBusyLoading(this)) {
            // Load the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio324085_track_types,
                    R.array.Audio324085_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to one day old. When the activity is
                // being rebuilt with the info dialog open or an info fetch pending, max age 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !(showingInfo || changing) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with AUTOMATIC expansion, the persisted modes and this class name as id.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = PLAYLIST_RESOURCE_FILE_ID;

                PlaylistExpander fromResources = expander.withResources(this,
                        R.array.Audio324085_track_files,
                        R.array.Audio324085_track_titles,
                        R.array.Audio324085_track_descriptions,
                        R.array.Audio324085_track_types);
                fromResources.expandMode = ExpandMode.AUTOMATIC;
                fromResources.shuffleMode = getShuffleMode();
                fromResources.repeatMode = getRepeatMode();
                fromResources.id = getClass().getName();
                playlist = fromResources.build();

                refreshPlaylistView();
            }
        } else {
            // Expanding.
            if (savedInstanceState == null) {
                // After a rotation the flags came from the bundle; only a fresh start computes
                // them again.
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audio324085_track_types,
                                R.array.Audio324085_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A manager still expanding shows the refresh progress, deferred until the menu exists
            // if needed.
            if (Audio324085_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colors from the toolbar_theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu was built starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * For dialog 2 it fills the inflated track info view from the track fields, hiding the
     * heading, divider and value of each empty field. For dialog 3 it starts the background fetch
     * for pendingInfoItem: MetadataTask for live streams, AssetMetadataTask for assets,
     * FileInfoTask otherwise. Results come back through the callback objects, and showTrackInfo
     * replaces dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        TextView titleTextView;
        View dividerHeading;
        View dividerLine;
        TextView valueTextView;

        switch (id) {
        case TRACK_INFO_DIALOG: {
            // trackInfoView exists only after onCreateDialog built dialog 2; showingTrackInfo is
            // cleared by that dialog's OK and cancel listeners.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Title
                titleTextView = (TextView)trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String titleText = ((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle
                            : getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }

                // Artist
                dividerHeading = trackInfoView.findViewById(R.id.artist_heading);
                dividerLine = trackInfoView.findViewById(R.id.artist_line);
                valueTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, shoutcast and description each follow the same rule: a
                // non-empty value shows its heading, line and text; an empty or null value hides
                // all three.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    // Show the field.
                    if (dividerHeading != null) {
                        dividerHeading.setVisibility(View.VISIBLE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }

                    if (valueTextView != null) {
                        valueTextView.setText(trackArtist);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the field.
                    if (dividerHeading != null) {
                        dividerHeading.setVisibility(View.GONE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }

                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                dividerHeading = trackInfoView.findViewById(R.id.album_heading);
                dividerLine = trackInfoView.findViewById(R.id.album_line);
                valueTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    // Show the field.
                    if (dividerHeading != null) {
                        dividerHeading.setVisibility(View.VISIBLE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }

                    if (valueTextView != null) {
                        valueTextView.setText(trackAlbum);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the field.
                    if (dividerHeading != null) {
                        dividerHeading.setVisibility(View.GONE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }

                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                dividerHeading = trackInfoView.findViewById(R.id.year_heading);
                dividerLine = trackInfoView.findViewById(R.id.year_line);
                valueTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    // Show the field.
                    if (dividerHeading != null) {
                        dividerHeading.setVisibility(View.VISIBLE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }

                    if (valueTextView != null) {
                        valueTextView.setText(trackYear);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the field.
                    if (dividerHeading != null) {
                        dividerHeading.setVisibility(View.GONE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }

                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast information
                dividerHeading = (View)trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                dividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                valueTextView = (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    // Show the field.
                    if (dividerHeading != null) {
                        dividerHeading.setVisibility(View.VISIBLE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }

                    if (valueTextView != null) {
                        valueTextView.setText(trackShoutcast);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the field.
                    if (dividerHeading != null) {
                        dividerHeading.setVisibility(View.GONE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }

                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descHeading = (View)trackInfoView
                        .findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView
                        .findViewById(R.id.description_text);

                if ((trackDescription != null)
                        && (trackDescription.length() > 0)) {
                    // Show the field.
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (descText != null) {
                        descText.setText(trackDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the view has been laid out.
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };

                            scrollView.post(runnable);
                        }
                    }
                } else {
                    // Hide the field.
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }
            break;

        case GET_TRACK_INFO_DIALOG: {
            // The item set by onContextItemSelected, or restored from the bundle after rotation,
            // decides which task runs.
            AudioItem item = pendingInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A uri equal to lastBadHtml skips the download and opens the dialog with
                    // empty metadata instead.
                    if (hasNewHtml(item.uri)) {
                        // Kept set while the fetch runs so onSaveInstanceState can store it and
                        // the fetch can restart after rotation.
                        pendingInfoItem = item;

                        Audio324085MetadataDownloadCallback callback = new Audio324085MetadataDownloadCallback(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;

                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    Audio324085TrackInfoLoadedCallback callback = new Audio324085TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when there is one: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; without a folder the uri
                            // is used as is.
                            String assetName = ((folder != null) && !"".equals(folder)) ? (folder + "/" + uri) : uri;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio324085ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;

                        fileTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Reaching dialog 3 with no pending item posts the runnable that closes it with an
                // error toast.
                if (handler != null) {
                    handler.post(new Audio324085UnableToGetTrackInfoRunnable(this));
                }
            }
        }

            break;
        }

    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu is shown; unknown repeat modes check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                default:
                    // Default to repeat off.
                    break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        // The share text prefers the service's now-playing text, adding the uri for remote items.
        // Without a service track it uses the playlist's current item, and with neither, or with
        // an empty result, it names the app.
        case R.id.share: {
            String extraText = "";
            AudioItem audioItem = null;

            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))) {
                    extraText = getString(R.string.listening_to, title);
                }

                audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote()) {
                    if (extraText.length() > 0) {
                        extraText += " ";
                    }

                    extraText += audioItem.uri;
                }
            } else if ((playlist != null)
                    && (playlist.getCurrentIndex() != -1)) {
                audioItem = playlist.getCurrentItem();
                extraText = buildListeningText(audioItem);
            }

            if (extraText.length() == 0) {
                extraText = getString(R.string.listening_to,
                    AppInfo.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, extraText);
            startActivity(intent);
            result = true;
        }
            break;

        // Shuffle choices leave result false, so super.onOptionsItemSelected also receives them.
        case R.id.shuffle_mode_off:
            // Turn shuffle mode off.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            // Turn shuffle mode on.
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        // Repeat choices do nothing until a playlist exists, and then they also count as handled.
        case R.id.repeat_mode_off:
            // Turn repeat mode off.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            // Repeat current track.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            // Repeat all tracks.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.stop:
            // Stop the current track.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            result = true;
            break;

        case R.id.refresh: {
            // Save playback state so we can regenerate the list with the same last played item and scroll position.
            savePlaybackState();
            // Started after savePlaybackState has written the position and current track.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
            break;

        default:
            break;
        }

        // Items not handled here go to the base activity's menu handling.
        if (!result) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Seeds the manager with a playlist from an expander carrying the resource key, AUTOMATIC
     * mode, the persisted modes and this class name, then asks it to expand the four resource
     * arrays and save the result to PLAYLIST_FILE. The outcome arrives as PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        PlaylistExpander expander;
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324085.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio324085_PlaylistManager.class);
        expander = new PlaylistExpander(this);
        expander.key = PLAYLIST_RESOURCE_FILE_ID;
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // Stored before startService, so it is in place when the service handles the EXPAND
        // intent.
        Audio324085_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio324085_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio324085_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio324085_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio324085_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * For expandable playlists, returning to the activity re-expands a list the manager reports as
     * EXPANDED, or reloads one reported as SAVED with a one-day limit; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio324085_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Resets every control to idle when the service is not playing this playlist. Otherwise it
     * sets the bar range to the duration, shows position and total time, restarts progress polling
     * while playing, attaches the scrub listener and updates the buttons.
     */
    private void updateControls() {
        // Looked up again on each call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so none keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's now-playing text replaces the title only when none is shown or
                    // it is the no_track text, so an error message already shown stays.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String timeText = "0:00";

                    // A position of -1 puts the bar at 0 and shows 0:00; a duration of -1 likewise
                    // shows 0:00 as total.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // Starts the ProgressRunnable chain, which then reposts itself every second
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Scrubbing
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only changes made by the user seek. Progress set by code, with fromUser false,
                        // is not sent back to the service.
                        if (fromUser)
                            if (audioService != null) {
                                // Only adjust the seek position if we're still playing the last track.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Update the current time neverthless, in case we're changing the contents of the list.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                    }
                });

                // The service reference is non-null on this branch, checked by
                // isPlayingCurrentPlaylist above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or at 0 when there is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
                break;

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
                break;

            // When this playlist is not the one playing, previous and next only move the list's
            // current index and redraw the rows, without starting playback.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
                break;

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
                break;

            // The toggle reads the persisted mode, so it flips whatever the preference currently
            // holds.
            case R.id.indicator_shuffle: {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            case R.id.indicator_repeat: {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }

            default:
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Acts only once the time view exists; after stopping the timer it makes the view visible,
     * since the last blink may have hidden it.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group ids added here are what onContextItemSelected switches on, and each item id
     * carries the track position: 6 is info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Keep in sync with the onContextItemSelected() method.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemIndex = item.getItemId();

        // Keep in sync with the onCreateContextMenu() method.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action and the item id is the track position. Groups 1 to 3 use
        // the same codes as the permission requests.
        switch (item.getGroupId()) {
        case 6:
            // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // Stored before showDialog because onPrepareDialog reads pendingInfoItem to
                    // start the fetch for dialog 3.
                    pendingInfoItem = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            break;

        case 1:
            // Set ringtone
            if (ringtoneEnabled) {
                // Each setting first needs write-settings access, then storage permission. Code 1,
                // 2 or 3 carries the setting type through both steps and any dialogs.
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(1, itemIndex);
                } else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
            }
            break;

        case 2:
            // Set notification sound.
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(2, itemIndex);
                } else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
            }
            break;

        case 3:
            // Set alarm sound.
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(3, itemIndex);
                } else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
            }
            break;

        case 4:
            if (shareEnabled) {
                Intent intent = null;
                String extraText = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        extraText = buildListeningText(audioItem);
                        if (extraText.length() == 0) {
                            extraText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, extraText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 11: {
            // Download the track and play it when finished.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);

                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    // Distinct request codes keep the play PendingIntent and the load
                    // PendingIntent from replacing each other or earlier ones.
                    int id = IdGenerator.next();

                    final Playlist playlistCopy = playlist;
                    final String title = audioItem.title;

                    // Set the play action with context parameters in case the user wants to play from the notification.
                    Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this,
                            AudioService.class);
                    // The play intent carries what is needed to start the track later: the index,
                    // player type, playlist id, manager prefix, title, and a PendingIntent that
                    // reloads PLAYLIST_FILE.
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                    if (playlistCopy != null) {
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", playlistCopy.id);
                    }

                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio324085_PlaylistManager.getPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio324085_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    final PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);

                    if (pendingIntent != null) {
                        // A bound cache service downloads directly with the play PendingIntent.
                        // Otherwise a DOWNLOAD intent starts the cache service with autoplay and
                        // the same PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            // Start service to download the item.
                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
            break;

        case 12: {
            // Download button.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);

                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    // The same download without autoplay, through the bound service or a DOWNLOAD
                    // intent.
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
        }
            break;

        case 13:
            if (playlist != null) {
                if (cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

        // Both ids act like tapping the row: play that track.
        case 14:
        case 15:
            // Calls the play button action.
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause and stop act only when this row is the service's current track on this
            // playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18:
            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;

                // When this row is playing now, the service seeks to 0 and the cached progress is
                // reset. For any other row only the cached progress is reset, and only with a
                // cache service. The list is redrawn only if one of these ran.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                    changed = true;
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
                AudioItem audioItem = playlist.getItem(itemIndex);

                if (audioItem != null) {
                    // Deletion goes through the bound cache service when available, else through a
                    // DELETE intent.
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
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
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Kept so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
            // view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            // Clearing the flag stops onPrepareDialog from filling the view and
                            // onSaveInstanceState from saving the dialog as open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // The Back key has been pressed.
                            showingTrackInfo = false;
                        }
                    }).create();

        case GET_TRACK_INFO_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling aborts a running fetch, clears the pending item and removes dialog 3 so
            // it is rebuilt on its next use; with no task running nothing is done.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            });
            return progressDialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Clears the task and pending item at once, then on the handler's thread closes dialog 3 and
     * fills the fields. With metadata, the title gets the stream title after a blank line and the
     * shoutcast field lists status, listeners and bitrate. With null or empty() metadata only
     * title and description are set. It then opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingInfoItem = null;

        // The dialog has to be shown on the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // Compared by reference with TrackMetadata.empty(). For item title "Radio" and
                    // stream title "Song" the dialog title is "Radio", two line separators, then
                    // "Song".
                    if ((info != null) && (info != TrackMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        trackTitle = (info.getStreamTitle().length() > 0)
                                ? item.title + separator + separator + info.getStreamTitle()
                                : item.title;

                        StringBuilder buf = new StringBuilder();
                        buf.append(getString((info.online != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)).append(separator);

                        buf.append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator);
                        buf.append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator);
                        buf.append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator);
                        buf.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackShoutcast = buf.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Metadata never supplies artist, album or year here, so old values from an
                    // earlier track are cleared.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Binds the audio service once and registers the three local receivers. Each is guarded, so a
     * second onStart before onStop does not bind or register twice; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Provide receiver for now-playing changes.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter();
            audioIntentFilter.addAction(AUDIOSERVICE_STATE_CHANGED);
            audioIntentFilter.addAction(AUDIOSERVICE_NOWPLAYINGTEXT_CHANGED);
            audioIntentFilter.addAction(AUDIOSERVICE_POSITION_CHANGED);
            audioIntentFilter.addAction(AUDIOSERVICE_TRACK_CHANGED);
            audioIntentFilter.addAction(AUDIOSERVICE_ERROR);
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Provide receiver for setting ringtone status.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter();
            setRingtoneIntentFilter.addAction(SET_RINGTONE_RINGTONE_SET);
            setRingtoneIntentFilter.addAction(SET_RINGTONE_ERROR);
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        // Provide receiver for managing the playlist.
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter();
            playlistIntentFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_LOADED);
            playlistIntentFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
            playlistIntentFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
            playlistIntentFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
            playlistIntentFilter.addAction(PLAYLIST_MANAGER_ERROR);
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Run without a connection yet, this shows the idle state until onServiceConnected
        // refreshes it.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task, then
     * unbinds and unregisters everything onStart set up and resets the blinking, cached views and
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio324085_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        // Cancel the playlist cache synchronization task.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind the audio service.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Remove service state changed receiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove set ringtone receiver.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Remove playlist manager receiver.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlinking();
        // Dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A color of -1 leaves the controls' background unchanged. The theme value is passed on, where
     * -1 means resolve the colors from the theme attribute.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int theme) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsHolder = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(theme);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        // Request 50 is the return from the write-settings screen. If access is now granted, the
        // stored request continues with the storage permission check; otherwise the pending state
        // is cleared.
        case 50: {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // Now attempt the call again that we already approved.
                    checkStoragePermissionThenSet(permissionRequestCode,
                            pendingTrackIndex);
                }
            } else {
                // If the user did not grant permission, reset the pending index.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
            final int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermissionThenSet; a grant starts the stored setting
        // for pendingTrackIndex, and an empty or denied result does nothing.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission is granted, set the ringtone.
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
            break;

        case 2: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission is granted, set the notification sound.
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
            break;

        case 3: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission is granted, set the alarm sound.
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset for every code, granted or not, so no stale request is left for a later callback.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves what onCreate restores: the pending info item, the last failing uri, whether the info
     * dialog is showing, its fields and scroll position, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        boolean saveGetting = (pendingInfoItem != null);
        if (saveGetting) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingInfoItem);
        }

        outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // Scroll is read from the live view only while the dialog is shown; otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // If the track info dialog is open, save its scroll position in the instance state bundle.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Brings the cache state of every playlist item in line with the cached files and the
     * current playback state.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads from its background thread.
         */
        Audio324085 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReadable = NetworkUtils.isCacheAllowed();
                boolean canDownload = NetworkUtils.isDownloadAllowed();

                // With the audio service bound, each item's cache flags are corrected and the item
                // this service is playing from this playlist gets PLAYING, STREAMING or PAUSED.
                // Without it, only the cache flags are corrected.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no item matches as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);

                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A cached flag is cleared when storage is not readable or the
                                // file is gone. A DOWNLOADED item without the flag gets it back if
                                // the file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when downloads are allowed.
                                // PLAYING or STREAMING items that are not this service's current
                                // track are set to STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused leaves the current item's state
                                    // as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when some state changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
