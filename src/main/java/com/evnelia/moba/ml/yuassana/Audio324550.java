/*
 * Runs one audio-list screen: a scrolling list of tracks above a player bar, driven by a
 * separately running AudioService that does the playing. The playlist is built straight from
 * resource arrays, or, when those arrays are expandable, it is loaded, expanded and saved as a
 * JSON file by Audio324550_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the player service and registers three local
 * receivers, and onStop undoes all of it. Player state reaches the seek bar, time labels and title
 * through service broadcasts and a one-second polling runnable. Shuffle and repeat choices are
 * kept in shared preferences and copied into both this screen's playlist and the service's.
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
 * The activity is its own click, row-click and row context-menu listener, so refreshList can pass
 * `this` three times when it builds the PlaylistAdapter, and all button and row events come back
 * to methods of this class.
 */
public class Audio324550 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * These three values do two jobs: they are the type passed to requestSaveTrack, and they are
     * also the request code given to ActivityCompat.requestPermissions. onRequestPermissionsResult
     * therefore switches on them to tell which kind of sound to set once storage access is
     * granted. Keep them distinct from MY_PERMISSIONS_REQUEST_WRITE_SETTINGS and from any request
     * code the superclass uses.
     */
    public final static int RINGTONE_DEFAULT = 1;
    public final static int RINGTONE_NOTIFICATION = 2;
    public final static int RINGTONE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the pending ringtone request once the user comes back.
     */
    private final static int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each one and onPrepareDialog
     * fills it or starts its work every time it is shown.
     */
    private final static int SHOW_TRACK_INFO_DIALOG = 2;
    private final static int LOADING_DIALOG = 3;

    /**
     * Context-menu group ids. Each menu item's id is the list position of its row, so
     * onContextItemSelected takes the position from getItemId and the action from getGroupId.
     */
    protected final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    protected final static int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    protected final static int CONTEXT_MENU_GROUP_ALARM = 3;
    protected final static int CONTEXT_MENU_GROUP_SHARE = 4;
    protected final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    protected final static int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    protected final static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    protected final static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    protected final static int CONTEXT_MENU_GROUP_PLAY = 14;
    protected final static int CONTEXT_MENU_GROUP_PLAY_STREAMING = 15;
    protected final static int CONTEXT_MENU_GROUP_PAUSE = 16;
    protected final static int CONTEXT_MENU_GROUP_STOP = 17;
    protected final static int CONTEXT_MENU_GROUP_REWIND = 18;
    protected final static int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    private static boolean initialFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Nearly every player action
     * checks it for null, because until the bind completes there is no service to talk to.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered, from onStart to onStop, so the null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver serviceStateReceiver;
    /**
     * Set by cacheConnection. Download, delete, cancel and rewind actions use cacheService
     * directly when it is present, and otherwise fall back to sending intents to
     * AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained once in onCreate; all three receivers are registered and unregistered through it,
     * so only broadcasts sent inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running sync never outlives the screen's visible
     * period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills its views, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved and restored across recreation and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog. It lives in fields, not in the view, so onSaveInstanceState
     * can store it and a recreated activity can rebuild the dialog with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before showDialog(LOADING_DIALOG), read by
     * onPrepareDialog to start the task, cleared when the info is shown or the load is cancelled,
     * and saved as a parcelable so a load in progress survives recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task. It is kept so that cancelling the loading dialog, or onDestroy,
     * can call cancel(true) on it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by hasNewHtml: a live stream whose uri equals this value gets empty info
     * instead of a network fetch. It is saved under the key "LastBad7Html". The field is volatile,
     * so a write made on any thread becomes visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist. It decides whether the list
     * comes through the playlist manager service, whether onStop saves it, and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and the playlist are both ready;
     * onServiceConnected and refreshList both clear it after use.
     */
    private boolean needAutoPlay;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item from the options menu. It stays null until onCreateOptionsMenu runs, and
     * also when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. Its OK button and its cancel listener
     * clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. After onServiceConnected sees an equal list in the service, this
     * may be the very same object the service plays from.
     */
    private Playlist playlist;
    private CacheSession cacheListener;

    /**
     * View references looked up lazily with findViewById. onStop and playTrack null some of them
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Colour passed to AppInfo helpers. -1 means not yet resolved, and onCreate then fills it from
     * AppInfo.getAccentColor.
     */
    int themeColorSource = -1;

    /**
     * The ringtone request waiting on a permission. -1 in both fields means none. They are set
     * before any permission prompt so that onRequestPermissionsResult and onActivityResult know
     * which track and which kind of sound to continue with.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and then only has its text replaced, so quick
     * successive messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Starting tint values. applyThemeColors replaces both, first from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbind or an unexpected disconnect.
     * serviceBindRequested becomes true as soon as bindService is called, so onStart does not bind
     * twice and onStop can also undo a bind that has not completed yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Gates for the row context menu and the share option. Each one is checked both when the menu
     * is built and again when an item is chosen.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;

    /**
     * Visibility phase for the elapsed-time label while paused; the blink runnable flips it on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Metadata results
     * are routed through it before they touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play once, taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It
     * is consumed by whichever of onServiceConnected or refreshList first has both a playlist and
     * the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service once bindService completes and brings this screen up to date
     * with it: the seek bar and title, a blink if paused, the shared playlist, any pending
     * auto-play, and the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service; audioService can still be null
            // afterwards, which is why each use below checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();
            isLoggingEnabled();

            // When the service is paused on this same list, the elapsed-time label starts
            // blinking, the same way a Paused broadcast starts it.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciling the lists. If the service already has a non-empty list equal to ours,
            // this screen adopts the service's object, and so its current index and state, and
            // points the adapter at it. If the service has no list or an empty one, ours is handed
            // over. If the service holds a different non-empty list, neither side changes, and the
            // service keeps playing its own list.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();

                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service gets this screen's list, with autoplay turned on only when
                    // isCacheEnabled is true.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // A track requested by the launching intent wins over the generic needAutoPlay.
                // Both are cleared afterwards, so a later rebind does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needAutoPlay = false;
                } else if (needAutoPlay) {
                    playTrack(0);
                    needAutoPlay = false;
                }
            }

            // Icons are redrawn from the stored preferences now that the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Android calls this only when the service's process goes away unexpectedly, not on
        // unbindService. onStop resets both bind flags for a normal unbind.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service from the binder, then calls switchFile and loadCache with fixed
     * file names, in that order, before any other code uses the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio324550_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache service also drops cacheListener; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheListener = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick flips the elapsed-time label. Starting from blinkVisible false, the first tick
     * hides it and sets the flag true, and the second tick shows it again. blinkTimer.start is
     * called when playback pauses, and stopBlinking stops it and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility((blinkVisible)
                                ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service once per second while playing. It reschedules itself only when isPlaying
     * is true, so the chain ends by itself on pause or stop. refreshPlayerUi starts it again when
     * playback is seen running.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                isLoggingEnabled();
                return;
            }

            // The service reports -1 when it has no position; the label then shows 0:00 instead of
            // a formatted time.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    private static boolean shouldRefreshUi()
    {
        return true;
    }

    private static boolean shouldShowNowPlaying()
    {
        return true;
    }

    private static boolean isLoggingEnabled()
    {
        return false;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    // Reached from the metadata listeners.
    static void showTrackInfo(Audio324550 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * These static helpers reset one field of the given activity and return the value just stored,
     * so the callback classes can clear state on it from outside.
     */
    static int resetTrackInfoScrollY(Audio324550 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingInfoItem(Audio324550 audio) {
        audio.pendingInfoItem = null;
        return null;
    }

    static TrackInfoTask clearMetadataTask(Audio324550 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Builds the share sentence for one item. For example, title "Song", empty album, artist "Ann"
     * and year "1999" give "Song (Ann, 1999)". A remote item then gets a space and its uri
     * appended. An item with no title falls back to its uri alone. The result is always wrapped in
     * the listening_to string, so it is formatted even when the item is null and the inner text
     * stays empty.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            // An empty string counts the same as null, so a blank album does not produce a stray
            // comma or empty brackets.
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // Brackets are added only when at least one detail exists. Album comes first, then
            // artist, then year, joined by ", ", so album "A" with year "2001" gives "Song (A,
            // 2001)".
            if (hasAlbum || hasArtist || hasYear) {
                String info = title + " (";
                if (hasAlbum) {
                    info += album;
                    if (hasArtist) {
                        info += ", " + artist;
                    }
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasArtist) {
                    info += artist;
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasYear) {
                    info += year;
                }
                info += ")";
                title = info;
            }

            // For a remote item the uri is appended after the title, giving the share text a link
            // to the stream.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            text = title;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Second step of setting a ringtone: external storage must be writable. The pending fields are
     * stored first so every path can find the request again. Without the permission the method
     * prompts and returns, and onRequestPermissionsResult, keyed by type, later calls
     * startSetRingtone with pendingPermissionTrack. With the permission already granted it starts
     * at once and clears the pending request.
     */
    private void requestSaveTrack(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Android asks for an explanation when the user has denied the permission before. The
            // rationale dialog then requests it only on OK, and any other answer or a cancel drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio324550.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale needed: prompt directly, with type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // Maps the type to the matching RingtoneManager constant; any other value does nothing
        // before the pending fields are cleared.
        switch (type) {
            case RINGTONE_DEFAULT:
                startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case RINGTONE_NOTIFICATION:
                startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RINGTONE_ALARM:
                startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. onCreate and onRestart pass 86400000 ms, which is 24
     * hours.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.action.LOAD", null,
                this, Audio324550_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio324550_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields and opens the info dialog. The pending load is forgotten first,
     * and the view work is posted to the main-thread handler, so a caller on any thread ends up
     * updating views on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The loading dialog is removed, not just dismissed, so the next
                    // showDialog(LOADING_DIALOG) creates it again and onPrepareDialog starts a
                    // fresh load.
                    removeDialog(LOADING_DIALOG);

                    String shoutcastText;
                    // Without real metadata the dialog shows only the item title, and the empty
                    // status text makes onPrepareDialog hide the stream status section.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        // With metadata, the title becomes the item title, a blank line, then the
                        // stream's current song title. The status text stacks online or offline,
                        // listeners, peak, maximum and bitrate, one per line, using the platform
                        // line separator.
                        String separator = System.getProperty("line.separator");

                        String songTitle = metadata.getStreamTitle();
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int statusId = (metadata.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;

                        shoutcastText = getString(statusId) + separator;

                        shoutcastText += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + separator;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + separator;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + separator;
                        shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are always blanked on this path, so those sections
                    // stay hidden for any item shown through here.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A freshly loaded dialog always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle icon: SEQUENTIAL shows the plain icon in the icon colour, and SHUFFLE tints the
     * current drawable with the accent colour. Any other value resets to the plain icon and icon
     * colour and returns before the shared tint line.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it matters: this screen's list, the service's list, the
     * icon and the stored preference, and then an optional toast. The menu items pass null text
     * and so show no toast; the player-bar button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        Playlist svcPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local list immediately; turning it off only changes
            // the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service's list is shuffled only if its order now differs from the local one, or
            // if there is no local list. When both references are the same object, as after
            // onServiceConnected adopts the service's list, it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcPlaylist.hasSameOrder(playlist)) {
                        svcPlaylist.shuffle();
                    }
                } else {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf.
        // commit writes synchronously, so the value is on disk before the method returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Repeat icon: OFF shows the plain icon in the icon colour, ONE_TRACK shows the repeat-one
     * icon in the accent colour, and ALL_TRACKS shows the plain icon in the accent colour. The
     * final setColorFilter decides the tint for all three.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: the mode goes to the service, the local list, the icon and
     * the REPEAT_MODE preference, and a toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through its which argument.
     * Back or a touch outside the dialog reaches cancelListener instead, so callers must clear
     * their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the service is playing this screen's list. Exactly one
     * of the two buttons is visible afterwards; playback of another list shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean hasCachedFile(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. With lastBadHtml still null, every
     * non-null uri passes.
     */
    private boolean hasNewHtml(String html)
    {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * First step of setting a ringtone on Android 6 and later: opens the system screen where the
     * user lets this package change system settings. onActivityResult continues the request when
     * the user returns, and declining or cancelling the prompt drops it.
     */
    private void requestWriteSettings(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data uri names this app's package, so the settings screen opens
                        // directly on this app's switch.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the service's place in
     * it. It is called right after `playlist` has been set to newPlaylist, so both names refer to
     * the same list here. A null service list means a plain handover. If the service's list does
     * not match and is not even the same list, the method returns and the service keeps its own
     * list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                // Index carrying is needed only when the service's list does not already match.
                // For example, if the service plays uri "b" at index 3 and the new list holds "b"
                // at index 1, then index 3 fails the areSame check and the lookup finds 1.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // If the service's stored index is -1 or does not point at the item being
                    // played in the new list, look the item up there. Matching is tried first by
                    // item, then by its uri. If both miss, the index stays -1 and the current index
                    // is left unchanged.
                    if ((index == -1) ||
                            !AudioItem.areSame(newPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        // The playlists look alike, so find the playing item in the new one.
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Synchronize the player state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text is ignored; otherwise the single shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0)) {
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
     * Works out the accent and icon colours and tints the player bar with them. With -1 the accent
     * comes from the toolbar theme's text colour, and stays unchanged if that theme attribute does
     * not resolve; any other value is used as given. The icon colour starts as the accent and is
     * replaced by the theme's secondary colour when the theme resolves.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            accentColor = color;
        }

        // Transport controls, title and times take the accent colour; only the shuffle and repeat
        // indicators take the icon colour.
        iconColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), accentColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Last step of setting a sound. The checks run in order: storage mounted, a playlist, a valid
     * index, not a live stream, and a ringtone only on a phone. Each failure shows a long toast
     * and stops. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and reports through broadcasts that SetRingtoneReceiver receives.
     */
    private void startSetRingtone(int index, int ringtoneType)
    {
        // Does the external storage directory exist?
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file, so it cannot be set as any kind of sound;
                    // the toast names the kind from getRingtoneTypeName.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label on first use and tolerates a layout without one.
     */
    private void setTotalTime(String totalTime)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Plays one row. It marks the row current in the local list, and returns quietly if the
     * adapter has no item there or the service is not connected yet. Otherwise the service gets
     * the list with autoplay off and a play intent with the row index.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The adapter's item is used only as a check that the row exists; the index itself is what
        // the service receives.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);

                startService(intent);
                // Nulling the title view makes refreshPlayerUi treat the title as missing, so it
                // copies the service's now-playing text into it.
                trackTitleView = null;

                // If not bound yet, the same play intent is used to bind. refreshPlayerUi then
                // runs from onServiceConnected instead of here.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTime(String elapsedTime)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsedTime);
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the text used in toasts. Only the three types
     * startSetRingtone receives are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Besides the label, this records statusText, which is saved across recreation and compared
     * with the no_track string to decide whether a title still needs filling.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A list with the
     * stored shuffle and repeat modes is registered with the manager first, then the EXPAND
     * request carries the array ids, the JSON file name and a flag to save afterwards. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio324550_PlaylistManager.class);

        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        e.key = "Audio324550/playlist_771580_688754_324550";
        e.expandMode = Playlist.ExpandMode.AUTOMATIC;
        e.shuffleMode = getShuffleMode();
        e.repeatMode = getRepeatMode();
        e.id = getClass().getName();

        // The Playlist object does not travel in the intent; it reaches the manager service
        // through this static setter, which runs before startService.
        Audio324550_PlaylistManager.setCurrentPlaylist(e.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio324550_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio324550_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio324550_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio324550_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio324550_playlist.json");

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the list adapter on first use or swaps in the current playlist, restores the saved
     * scroll row, and then performs a pending auto-play. It does nothing without a RecyclerView.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            // Do nothing if we're not using the list.
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio324550);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" lives in this activity's own getPreferences file, written by
        // savePlaylistState, not in the file getPrefs uses for the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different list, so a
        // session already running on this list is not restarted. autoPlayTrack is cleared even
        // when nothing was played, and needAutoPlay is cleared after either branch.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            needAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored repeat mode, OFF by default. Because getString falls back to OFF's name, the playlist
     * and service fallbacks apply only when no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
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
     * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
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
     * Records the first fully visible row, using 0 when none is fully visible (NO_POSITION), so
     * refreshList can scroll back. With a playlist it also stores the playback state name and the
     * current track index.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Gate used by most UI updates and by AudioServiceReceiver: the service must hold a list that
     * isSameAs this screen's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * From Android 6 (M) changing system sounds needs the separately granted write-settings
     * permission; on earlier versions it is treated as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True for any phone type other than none, CDMA and SIP included, and also when no
     * TelephonyManager is returned. Only devices reporting PHONE_TYPE_NONE get false, and they
     * lose the ringtone option.
     */
    private boolean isGsmPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * If the menu is not built yet, only the wish is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction()
    {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the refresh item's action view and drops any pending request to show it.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. If the service is on this
     * list and has a track, it sets the bar's range and position, fills empty titles, shows times,
     * starts polling while playing and attaches the seek listener. Otherwise the whole bar is
     * reset to its idle state.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on every call, since onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only filled when there is none yet or it still shows no_track,
                    // so text set by broadcasts is not overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        time = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    time = (duration != -1)
                            ? TimeFormatter.format(duration)
                            : "0:00";
                    setTotalTime(time);

                    // Polling starts only while playing; progressRunnable keeps itself going from
                    // there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags move playback, and only while the service still plays this list;
                // changes made by code, with fromTouch false, leave the service alone.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {

                            // When the progress value has changed
                            @Override
                            public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch)
                            {
                                if (fromTouch && (audioService != null)) {
                                    // Apply the changed value to the playback
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    // Update the text view to display the changed time
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar)
                            {
                            }
                        }

                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Clear out the UI
                seekBar.setEnabled(false);
                // The adapter is refreshed too, so rows drop any playing or paused marking.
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
        }
    }

    /**
     * Writes the current list to the JSON file through the playlist manager. As in expandPlaylist,
     * the list is handed over through the static setter before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.action.SAVE",
                null, this, Audio324550_PlaylistManager.class);

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio324550_playlist.json");
        Audio324550_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blink and forces the label visible, so a stop during the hidden phase does not
     * leave the time missing. It does nothing until the label has been looked up.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /*
    ** PlaylistAdapter.ItemClickListener implementation
    */

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION, means the row is gone, so the
        // click is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
    ** PlaylistAdapter.ContextMenuListener implementation
    */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds a row's menu. Every item uses the row position as its item id. The track-info
        // entry appears only when the row has an item, and the ringtone entry appears only on
        // devices isGsmPhone accepts.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isGsmPhone()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio324550_activity_title);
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached, passing the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the write-settings screen. If the permission is now granted and a request is
     * pending, the flow continues to the storage-permission step. If it is still refused, the
     * request is dropped. If it is granted with nothing pending, nothing happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
                boolean gotIt = canWriteSettings();
                if (gotIt && (pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestSaveTrack(pendingPermissionType, pendingPermissionTrack);
                } else if (!gotIt) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player bar buttons. Play, pause and stop go to the service as intents. Prev and next control
     * the service only when it plays this list; otherwise they move the local list's cursor and
     * redraw without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // Play resumes from the local list's current index, or track 0 when there is no
                // list.
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", track);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle from the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Handles row context-menu choices. The position comes from the item id. A known group that
     * breaks out of the switch still reaches the final return true, so the choice counts as
     * handled even when nothing applied; unknown groups and NO_POSITION go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        if (pos != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Only the item is recorded here; showing LOADING_DIALOG runs
                            // onPrepareDialog, which starts the metadata load for pendingInfoItem.
                            pendingInfoItem = audioItem;
                            showDialog(LOADING_DIALOG);
                        }
                    }
                    break;

                // Ringtone, notification and alarm share one path: write-settings permission first
                // if it is missing, otherwise straight to the storage-permission step.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestSaveTrack(RINGTONE_DEFAULT, pos);
                        } else {
                            requestWriteSettings(RINGTONE_DEFAULT, pos);
                        }
                        return true;
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestSaveTrack(RINGTONE_NOTIFICATION, pos);
                        } else {
                            requestWriteSettings(RINGTONE_NOTIFICATION, pos);
                        }
                        return true;
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestSaveTrack(RINGTONE_ALARM, pos);
                        } else {
                            requestWriteSettings(RINGTONE_ALARM, pos);
                        }
                        return true;
                    }
                    break;

                // Shares the row's description as plain text through the system chooser flow for
                // ACTION_SEND; a missing list or item shows a toast instead.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (allowShare) {
                        Intent intent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColorSource));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Download, then play. The play request is wrapped in a PendingIntent that the
                // cache service can fire after the download, when this screen may be gone. It
                // therefore carries the playlist id, the manager prefix, the title, and a nested
                // PendingIntent that reloads the playlist from JSON.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            // Separate IdGenerator codes keep this PendingIntent and the nested
                            // load one distinct, since PendingIntents with the same request code
                            // and equal intents are reused instead of created anew.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio324550_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio324550_PlaylistManager.createLoadIntent(this,
                                    "Audio324550_playlist.json");
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise an intent starts AudioCacheService with the uri, the
                                // autoplay flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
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
                    break;

                // Plain download: the same direct-or-intent choice, without autoplay.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the choice falls through as
                // handled with no effect.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_STREAMING:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                        return true;
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                        return true;
                    }
                    break;

                // Rewind: on the service's current track it seeks to 0 and resets the saved
                // progress. On any other row only the cache's saved progress is reset. The adapter
                // is refreshed when either happened.
                case CONTEXT_MENU_GROUP_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(pos), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file, directly through the bound service or else by a
                // DELETE intent to AudioCacheService.
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in order: broadcast manager, player bar, click listeners, list, restored
     * state, the launch intent's auto-play row, the playlist source, then volume stream, ad,
     * rotation and colours. The playlist comes from the manager service when the arrays are
     * expandable; otherwise it is built here and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio324550_activity_title);

        // The player bar is a ViewStub inflated here. With NO_ID the inflated root keeps the id
        // its own layout gives it, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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

        ImageButton playerButton;
        playerButton = (ImageButton) findViewById(R.id.prev);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }
        playerButton = (ImageButton) findViewById(R.id.next);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }
        playerButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }
        playerButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }


        // The recycler must exist in audio_main; several methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorSource == -1) {
            themeColorSource = AppInfo.getAccentColor(this);
        }

        // True when the info dialog was open or its data was still loading when state was saved;
        // the playlist load below then passes a max age of 0 instead of 24 hours.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extras are read only on a fresh start, so recreation after rotation does not play the
        // requested track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needAutoPlay = false;

        // If the manager is already loading, no new request is sent. A fresh start works out
        // whether there is a refresh action, a recreated one keeps its restored flag, and an
        // expansion in progress shows its progress.
        if (!Audio324550_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio324550_track_types, R.array.Audio324550_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable: the list arrives later through PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the refresh action appears in the menu.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // Not expandable: the list is built straight from the four resource arrays with
                // the stored modes and is shown immediately.
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.key = "Audio324550/playlist_771580_688754_324550";
                e = e.withResources(this,
                        R.array.Audio324550_track_files,
                        R.array.Audio324550_track_titles,
                        R.array.Audio324550_track_descriptions,
                        R.array.Audio324550_track_types);
                e.expandMode = Playlist.ExpandMode.AUTOMATIC;
                e.shuffleMode = getShuffleMode();
                e.repeatMode = getRepeatMode();
                e.id = getClass().getName();
                playlist = e.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio324550_track_types, R.array.Audio324550_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio324550_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // First colour pass from the theme; onToolbarSwatchReady may run it again with a real
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The activity keeps each one for reuse until removeDialog,
     * while onPrepareDialog refreshes the content on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // The info layout is inflated without a parent and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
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
                break;

            // Indeterminate spinner shown while metadata loads.
            case LOADING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task, clears the pending item and removes the
                // dialog so the next request rebuilds it. Nothing is cleared when no task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            removeDialog(LOADING_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept, and a progress request that came in early is replayed, only when needRefreshAction is
     * set; otherwise it is removed and refreshMenuItem is nulled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata task and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Options-menu actions. Refresh saves the scroll row and re-expands the list, share sends a
     * plain-text description, and the mode items set shuffle or repeat without a toast. The repeat
     * items count as handled only when a playlist exists; anything not marked handled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean eventHandled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            eventHandled = true;
        } else if (itemId == R.id.share) {
            // Share text prefers the service's now-playing text, with the uri appended for a
            // remote track. Without a service track it describes the local list's current row, and
            // as a last resort it uses the app name.
            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = describeItem(audioItem);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorSource));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            eventHandled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            eventHandled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                eventHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                eventHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                eventHandled = true;
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            eventHandled = true;
        }

        // Returns whatever the superclass decides for items not handled here.
        if (! eventHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the scroll row and the current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainedInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For track info it fills the title, using the
     * no-title text when empty, and shows each section's heading, divider and text only when that
     * field is non-empty. For the loading dialog it starts the right metadata task for
     * pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView textView;

                // Sections are hidden with GONE, not INVISIBLE, so empty ones take no space in the
                // dialog.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view;
                View viewLine;
                TextView viewText;

                view = trackInfoView.findViewById(R.id.artist_heading);
                viewLine = trackInfoView.findViewById(R.id.artist_line);
                viewText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (viewText != null) {
                        viewText.setText(trackInfoArtist);
                        viewText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                viewText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (viewText != null) {
                        viewText.setText(trackInfoAlbum);
                        viewText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                viewText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (viewText != null) {
                        viewText.setText(trackInfoYear);
                        viewText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                viewText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (viewText != null) {
                        viewText.setText(trackInfoShoutcast);
                        viewText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                viewText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (viewText != null) {
                        viewText.setText(trackInfoDescription);
                        viewText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling right away could be clamped against a not yet measured height.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }
                break;

            // Picks the metadata source. No item posts the "unable" runnable. A live stream with a
            // new uri fetches stream metadata over the network, and one whose uri equals
            // lastBadHtml shows empty info. A bundled asset reads the file from assets, and any
            // other item goes to FileInfoTask.
            case LOADING_DIALOG:
                AudioItem item = pendingInfoItem;
                // The dialog can be shown with no pending item, for example when an earlier load
                // cleared it; the runnable handles that case outside this call.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio324550UnableToGetTrackInfoRunnable(this));
                    }
                    return;
                }

                if (item.source.isLive()) {
                    boolean hasNew = hasNewHtml(item.uri);
                    if (hasNew) {
                        pendingInfoItem = item;

                        Audio324550MetadataDownloadCallback listener = new Audio324550MetadataDownloadCallback(this, item);

                        MetadataTask task = new MetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;

                    Audio324550TrackInfoLoadedCallback listener = new Audio324550TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try {
                            String trackFile = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        } catch (IOException e) {
                            // A missing asset clears the pending load and still shows the dialog
                            // for the item through the posted runnable.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio324550ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Each task gets a listener bound to this activity and item, and is stored
                        // in metadataTask so it can be cancelled.
                        FileInfoTask task = new FileInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        MenuItem subItem;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage prompt from requestSaveTrack, whose request code was the sound type.
     * On a grant it continues with the remembered track; on a denial nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_DEFAULT:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RINGTONE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RINGTONE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the user returns to a stopped screen with an expandable list, the manager's last status
     * decides what happens: EXPANDED expands again, SAVED reloads the JSON with a 24-hour max age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio324550_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the info dialog, a pending load, the refresh-action
     * flags and the title. The scroll offset is read from the live dialog only while it is
     * showing, and otherwise onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service, registers the three local receivers, and draws the player bar.
     * Binding uses the START action with BIND_AUTO_CREATE, so the service is created for the bind;
     * play requests are sent separately with startService.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // Binding happens only once per start; onStop clears both flags so the next onStart binds
        // again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, text, position, track and error broadcasts all go to one
        // AudioServiceReceiver.
        if (serviceStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceStateReceiver = new AudioServiceReceiver();
            if (serviceStateReceiver != null) {
                localBroadcastManager.registerReceiver(serviceStateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the bind completes, so it first shows the idle bar;
        // onServiceConnected calls it again with the service.
        refreshPlayerUi();
    }

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is busy, cancels the cache
     * sync, unbinds, unregisters every receiver, and drops cached views so the next start finds
     * them again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy keeps it from writing over a load or
        // expansion still in progress.
        if (playlistExpandable && !Audio324550_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is undone too, so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Each receiver is nulled after unregistering so onStart's null check registers it again.
        if (serviceStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceStateReceiver);
            serviceStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking is stopped so no timer keeps changing the label while the screen is not
        // visible.
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no toolbar colour: the player bar keeps its background. The title colour always
     * goes to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textTitleColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's list with the
     * stored modes, sync it with the service, and redraw; LOADED also saves it again and refreshes
     * the player bar. NOT_LOADED expands from the resource arrays, and ERROR hides the progress
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service should take the new list is decided before `playlist` is
                // replaced: only if it has no list, or was on this screen's old list. A service
                // playing another list is left alone.
                boolean updateService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                // Modes are read from preferences and forced onto the loaded list, so the user's
                // choice wins over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list arrives through the manager's static holder, not the intent; a null
                // holder aborts the whole update.
                Playlist newPlaylist = Audio324550_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist == null) {
                    return;
                }
                playlist = newPlaylist;

                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                refreshList();

                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

                // A loaded list is written back right away, even though it was just read.
                savePlaylist();

                if (updateService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                shouldRefreshUi();
                refreshPlayerUi();
                isLoggingEnabled();

                // A service paused on this list makes the elapsed time blink, as
                // onServiceConnected does.
                if ((audioService != null) && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                isCacheEnabled();

            } else if ("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list: the list is rebuilt from the resource arrays, and
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as LOADED, without the save and the player-bar refresh. The
                // progress indicator is hidden whether or not a list was returned.
                boolean updateService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio324550_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }

                hideRefreshAction();
            } else if ("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.Audio324550.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The error kind comes as a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not a constant.
                String statusName = intent.getStringExtra(
                        "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Applies player service broadcasts to the player bar. Every action is ignored unless the
     * service is playing this screen's list, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // The state extra is an AudioService.PlaybackState name; valueOf throws
                // NullPointerException if it is missing and IllegalArgumentException if it is
                // unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button before sound starts, clears the time and
                    // progress, and shows the service's now-playing text.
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

                    // Stopped resets the bar. The title becomes blank unless it already shows
                    // no_track, so a stopped screen shows no stale song name.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the one-second progress
                    // polling.
                    case Playing:
                        shouldRefreshUi();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time; Playing
                    // and Preparing stop the blink again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current row's marking follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                // Position pushes from the service move the bar and the label directly, alongside
                // the polling runnable.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped and the title is not no_track becomes blank, which keeps the cleared
                // stopped title from being filled again.
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                if ((text == null) || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // Error messages from the service take the title's place; a null message leaves
                // the title as it is.
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    /**
     * Background pass that makes each cache entry agree with the files on disk and with the
     * service's playback. doInBackground returns Boolean true when any entry changed, and
     * onPostExecute then redraws the list on the UI thread. The activity field has no constructor
     * to fill it and must be set before execute. Each loop checks isCancelled, so onStop's
     * cancel(true) stops it between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity whose playlist, cache service and player service the task reads.
         */
        Audio324550 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            if (activity.playlist == null) {
            } else if (activity.cacheService == null) {
            } else {
                boolean storageOk = NetworkUtils.isCacheAllowed();
                boolean downloadOk = NetworkUtils.isDownloadAllowed();

                // Without a player service only the files are checked. A cached entry whose file
                // is missing, or whose storage is not allowed, loses its cached flag. A DOWNLOADED
                // entry gains the flag when its file exists and is otherwise reset to NONE.
                // Entries the cache is not ready for are skipped.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;

                        // Entries the cache service is not ready for are skipped before getItem is
                        // called.
                        if (!activity.cacheService.isItemReady(key)) {
                            continue;
                        }

                        CacheItem entry = activity.cacheService.getItem(key);
                        if (entry.cached) {
                            if (storageOk && activity.hasCachedFile(entry.fileName)) {
                                continue;
                            }
                            activity.cacheService.setItemFlag(key, false);
                        } else {
                            if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (storageOk && activity.hasCachedFile(entry.fileName)) {
                                activity.cacheService.setItemFlag(key, true);
                            } else {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                } else {
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, and every use of isCurrent below also requires
                    // playlistMatches.
                    boolean playlistMatches =
                                activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistMatches)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        // A row counts as current when its item matches the item the service
                        // reports.
                        boolean isCurrent = item.matches(currentItem);
                        if (activity.cacheService.isItemReady(key)) {
                            CacheItem entry = activity.cacheService.getItem(key);
                            if (entry.cached) {
                                if (!(storageOk && activity.hasCachedFile(entry.fileName))) {
                                    activity.cacheService.setItemFlag(key, false);
                                    updated = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageOk && activity.hasCachedFile(entry.fileName)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = entry.state;

                            // A QUEUED entry starts downloading once downloads are allowed, but
                            // only for a downloadable, non-live item. A PLAYING or STREAMING entry
                            // that is not the current track of this list is set to STOPPED.
                            if (downloadOk && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!playlistMatches || !isCurrent)) {
                                // This keeps at most one row of this list marked as playing: stale
                                // marks from a previous track are turned into STOPPED.
                                activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change when stopped.
                        if (playlistMatches && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(key,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(key,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(key,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; a cancelled task, an unchanged cache or a missing list view
         * leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
