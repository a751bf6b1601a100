/*
 * Runs a playlist screen for audio tracks. It shows the list, drives a bound playback service, and
 * mirrors that service's state in the seek bar, title, play and pause buttons, and mode
 * indicators. The playlist is either built straight from resource arrays in onCreate or loaded or
 * expanded by a separate playlist manager service. That service's result comes back as a local
 * broadcast, which swaps in the new Playlist and syncs it with the playback service. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters them. Setting
 * a ringtone runs through dialogs, a system settings screen and a runtime permission prompt, with
 * pendingRequestCode and pendingRequestIndex carrying the chosen action and track across those
 * callbacks, while track details are fetched by background tasks behind a progress dialog and
 * shown in a second dialog fed by the trackInfo fields.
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
 * The screen's activity class. It also serves as the click listener for the player controls, and
 * as the item-click and context-menu listener that refreshPlaylistAdapter passes to its own
 * PlaylistAdapter.
 */
public class Audio318251 extends AndromoActivity
implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int accentColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a real title is already
     * showing.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in onServiceConnected. It is null until the first
     * connection and again after onDestroy. A disconnect does not clear it; only playbackBound is
     * reset.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection. Its presence decides whether cache actions run as direct
     * calls or are sent as start-service intents with DOWNLOAD or DELETE actions.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache entries with files and playback; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated when dialog 2 is created. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is restored after recreation and applied by a
     * posted scrollTo once the dialog is laid out; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings from here down feed the sections of dialog 2, and each section is
     * hidden when its string is null or empty. applyTrackMetadata fills them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is open. It is saved as
     * "GettingTrackInfo" so a recreated activity knows a fetch was under way, and it is cleared
     * when results arrive or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task for pendingItem. The progress dialog's cancel listener and onDestroy both
     * cancel it with interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URI compared by hasNewBadHtml. It is volatile, so a value written on one thread is
     * seen by the main thread. It round-trips through the "LastBad7Html" bundle key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. It gates loading in
     * onCreate, saving in onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a playlist and a service exist; consumed by
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null when the menu is not built yet or the
     * refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation should start but the menu item does not exist yet;
     * onCreateOptionsMenu starts it once the item appears. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track-info dialog is open. Its OK and cancel handlers clear it, and it is saved
     * so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After a bind or load it can be the very same object the service
     * holds, so index and mode changes made through either reference are seen by both.
     */
    private Playlist playlist;
    private CacheSession playbackHolder;
    private SeekBar seekBar;
    private TextView blinkingTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colour passed to AppInfo.getAppName. -1 means not yet set, and onCreate then fills it with
     * the app's accent colour.
     */
    int defaultColor = -1;
    /**
     * Ringtone action and list position carried across dialogs, the settings screen and the
     * permission prompt. The action is 1 for ringtone, 2 for notification and 3 for alarm,
     * matching the context-menu group ids. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Player type from PodcastPreferences, refreshed in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so repeated messages update one Toast instead of creating
     * a new one each time.
     */
    private Toast toast = null;
    /**
     * Colour for the main controls. tintColor is the secondary colour for the mode indicators in
     * their off state. applyThemeColors, called from onCreate, replaces both.
     */
    private int normalColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * playbackBound is true between onServiceConnected and a disconnect or onStop. playbackBinding
     * marks a bindService call that has not been undone, and onStop unbinds when either flag is
     * set.
     */
    private boolean playbackBound = false;
    private boolean playbackBinding = false;
    /**
     * Switches for the context-menu actions and the share action. onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies: true means the tick shows the label, false hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity, the main thread.
     * Work posted from task callbacks therefore runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlayPending and is reset to -1 once used, so a reconnect does not replay
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService, bound in onStart and by playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio318251.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio318251.this.playbackBound = true;
            // Refreshes the controls first, so the seek bar and title reflect the service before
            // the playlists are reconciled below.
            Audio318251.this.refreshControls();
            if (Audio318251.this.audioService != null && Audio318251.this.isPlayingThisPlaylist()
                    && Audio318251.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio318251.this.startTimeBlink();
            }
            // Reconciles playlists. If the service already holds a non-empty list that isSameAs
            // this one, the activity adopts the service's object so both share index and state. If
            // the service holds none or an empty one, it receives the activity's list. A different
            // non-empty list on the service is left alone.
            if (Audio318251.this.playlist != null && Audio318251.this.audioService != null) {
                Playlist servicePlaylist = Audio318251.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio318251.this.playlist.isSameAs(servicePlaylist)) {
                        Audio318251.this.playlist = servicePlaylist;
                        // Same reset that playTrack does: start index 0 and auto-play off on the
                        // service.
                        Audio318251.this.audioService.startIndex = 0;
                        Audio318251.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio318251.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio318251.this.audioService.setPlaylist(Audio318251.this.playlist);
                    Audio318251.this.audioService.startIndex = 0;
                    Audio318251.this.audioService.setAutoPlay(false);
                }
                // Consumes at most one pending auto-play: a specific track first, otherwise track
                // 0 when autoPlayPending is set. Both are cleared so a later reconnect does not
                // start playback again.
                if (Audio318251.this.autoPlayTrack >= 0) {
                    Audio318251.this.playTrack(Audio318251.this.autoPlayTrack);
                    Audio318251.this.autoPlayTrack = -1;
                    Audio318251.this.autoPlayPending = false;
                } else if (Audio318251.this.autoPlayPending) {
                    Audio318251.this.playTrack(0);
                    Audio318251.this.autoPlayPending = false;
                }
            }
            // Indicators are drawn from the saved preferences, not from the service's modes.
            Audio318251.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so later null checks on
            // it still pass.
            Audio318251.this.playbackBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the cache service from the binder, then calls switchFile and loadCache with
            // the two file names, in that order.
            Audio318251.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio318251.this.cacheBound = true;
            Audio318251.this.audioCacheService.switchFile("audio_cache.dat");
            Audio318251.this.audioCacheService.loadCache("Audio318251_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio318251.this.cacheBound = false;
            // Losing the cache service also drops playbackHolder.
            Audio318251.this.playbackHolder = null;
        }
    };
    // Toggles the current-time label so that it blinks while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick. Each call flips the label between VISIBLE and
        // INVISIBLE. INVISIBLE keeps the layout width, so the neighbouring controls do not
        // shift while it blinks.
        @Override
        public final void run() {
            if (Audio318251.this.blinkingTimeView != null) {
                TextView view;
                int visibility;
                if (Audio318251.this.blinkVisible) {
                    view = Audio318251.this.blinkingTimeView;
                    visibility = 0;
                } else {
                    view = Audio318251.this.blinkingTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio318251.this.blinkVisible = !Audio318251.this.blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling progress loop. Each run copies the service position into the seek bar and
     * label, then posts itself again 1000 ms later on the seek bar, but only while the service is
     * playing. Pausing or stopping therefore ends the chain. refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio318251.this.audioService != null) {
                if (Audio318251.this.seekBar != null) {
                    int position = Audio318251.this.audioService.getPosition();
                    // -1 means the service has no position. The label shows 0:00, and setProgress
                    // clamps the negative value to the bar's minimum.
                    if (position != -1) {
                        Audio318251.this.seekBar.setProgress(position);
                        Audio318251.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio318251.this.seekBar.setProgress(position);
                        Audio318251.this.setCurrentTime("0:00");
                    }
                    if (Audio318251.this.audioService.isPlaying()) {
                        Audio318251.this.seekBar.postDelayed(Audio318251.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. It takes the title, adds any non-empty album, artist and year
     * in parentheses joined by ", ", appends a space and the URI for remote items, and wraps the
     * result in the listening_to string. For example, title "Song" with no album, artist "Band"
     * and year "1999" gives "Song (Band, 1999)". An item without a title falls back to its URI,
     * and a null item fills the format with an empty string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail exists; with only a year the
                // result is "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String result = title + " (";
                    if (hasAlbum) {
                        result = result + album;
                        if (hasArtist) {
                            result = result + ", " + artist;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            result = result + year;
                        }
                    } else {
                        result = result + artist;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    }
                    title = result + ")";
                }
                // Remote items get their URI after the title and a space, so title "Song" gives
                // "Song " followed by the URI.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Starts the storage-permission step for setting the track at trackIndex as ringtone (1),
     * notification (2) or alarm (3). The pair is stored first because the rationale dialog and
     * onRequestPermissionsResult finish the work later. If the permission is already held,
     * setRingtone runs at once and the pair is cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means write access to external storage is
        // missing, and the ringtone cannot be written until it is granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user declined before and a new request should come with an
            // explanation; the confirm dialog shows it before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the pending request alive, so the
                        // permission result can still find the item index.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio318251.this.pendingRequestCode = -1;
                                Audio318251.this.pendingRequestIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code doubles as the permission request code, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio318251.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio318251.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio318251.this.pendingRequestCode = -1;
                                Audio318251.this.pendingRequestIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio318251.this.pendingRequestCode = -1;
                        Audio318251.this.pendingRequestIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt appears directly. requestCode is reused as the
            // permission request code so the result handler can pick the ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already granted, so the action runs now. Codes other than 1, 2 and 3 do
        // nothing.
        switch (requestCode) {
            case 1: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        // Cleared here because the request finished synchronously; the asynchronous paths above
        // clear the pair in their own callbacks.
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * PlaylistManagerReceiver handles it and falls back to expandPlaylist on NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.action.LOAD", null, this, Audio318251_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318251_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields for dialog 2. With metadata, the stream title follows the item
     * title after two line separators; for example, "Radio" and "Live Set" become "Radio", a blank
     * line, then "Live Set". The stream block then lists status, current and unique listeners,
     * peak, maximum and bitrate on five lines. Without metadata only the title and description are
     * set. Artist, album and year are blanked in both cases, so those sections stay hidden.
     */
    private void applyTrackMetadata(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastText;
        // Compared by reference with the object TrackMetadata.empty() returns.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = trackMetadata.getStreamTitle().length() > 0
                    ? audioItem.title + separator + separator + trackMetadata.getStreamTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackMetadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackMetadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackMetadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Static bridge to the private showTrackInfo, for code that holds the activity but cannot
     * reach its private members.
     */
    static void showTrackInfo(Audio318251 audio, AudioItem audioItem, TrackMetadata trackMetadata) {
        audio.showTrackInfo(audioItem, trackMetadata);
    }

    /**
     * Delivers fetched track info. The task and pending item are cleared on the calling thread.
     * The dialog work is then posted to the main-thread handler: remove the progress dialog, fill
     * the fields, reset the scroll and show dialog 2, in that order so onPrepareDialog sees the
     * new fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio318251.this.removeDialog(3);
                    Audio318251.this.applyTrackMetadata(audioItem, trackMetadata);
                    Audio318251.this.trackInfoScrollY = 0;
                    Audio318251.this.showingTrackInfo = true;
                    Audio318251.this.showDialog(2);
                    Audio318251.this.hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tintColor. SHUFFLE keeps the current icon in
     * normalColor. Any other value falls back to the shuffle icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.normalColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the icon, saves "PLAYLIST_MODE" and shows the message if there is one. When both
     * references point to one object, the first shuffle already gives the service list the same
     * order, so the check below skips a second shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A service list is reshuffled only if its order differs from the activity's, for
            // example when it is a separate object.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor. ONE_TRACK shows the repeat-one icon in normalColor.
     * ALL_TRACKS shows the repeat icon, and its final filter, applied after the switch, is
     * normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator
     * and saves "REPEAT_MODE". A null or empty message, as passed from the options menu, skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers dismissals without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist, so playback
     * of another playlist shows play here. Both button views are looked up on first use and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                // Exactly one of the play and pause buttons is visible
                // at a time.
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only when the cache service is present, the name is non-empty, and a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Shows an explanation, then opens the system screen where this package can be allowed to
     * modify system settings. Its result returns to onActivityResult with request code 50, which
     * resumes with requestRingtonePermission using the stored pair. Cancel or the negative button
     * clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio318251.this.pendingRequestCode = -1;
                        Audio318251.this.pendingRequestIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        Audio318251.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio318251.this.pendingRequestCode = -1;
                        Audio318251.this.pendingRequestIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio318251.this.pendingRequestCode = -1;
                Audio318251.this.pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Installs a newly loaded playlist on the service while keeping its place. If the service list
     * neither matches the old playlist nor isSameAs the new one, nothing changes. If it matches
     * the old one, the new list gets the playback state and is installed. Otherwise the current
     * index carries over; if that index now points to another item, the current item is searched
     * for by identity, then by URI. For example, with the service at index 3 and one track
     * inserted at the front, index 3 holds another track, so indexOf finds 4.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the end leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in both branches, so the new list reports what the
                // service is doing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the player controls. With -1, the normal colour comes from the toolbar theme's text
     * colour when that attribute resolves; otherwise the value passed in is used. tintColor is the
     * theme's secondary colour derived from the normal colour, or the normal colour itself when no
     * theme resolves. Play, pause, prev, next, title and times get normalColor; the shuffle and
     * repeat indicators get tintColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes));
                this.normalColor = color;
            }
        } else {
            this.normalColor = color;
        }
        this.tintColor = this.normalColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), this.normalColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.normalColor);
        }
        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.normalColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.normalColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. The checks run
     * in order: external storage mounted, a playlist present, a valid index with an item, not a
     * live stream, and a phone radio for the ringtone type. Each failed check shows a long toast
     * and stops.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // pass this check.
                    if (!this.hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index. The activity's current index moves even when nothing plays.
     * Playback needs an adapter item at that index and a service reference. The play command goes
     * through startService with the index, and if the service is not bound yet, the same intent is
     * also used to bind. Clearing trackTitleView makes the next refreshControls replace the title
     * with the service's now-playing text.
     */
    final void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.playbackBound) {
                this.playbackBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshControls();
        }
    }

    /**
     * The time label is looked up on first use; the blink timer toggles this same view.
     */
    private void setCurrentTime(String text) {
        if (this.blinkingTimeView == null) {
            this.blinkingTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.blinkingTimeView != null) {
            this.blinkingTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers may pass only the three type constants.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameId);
    }

    /**
     * statusText is stored even when no title view exists, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts an expansion of the track resources. A base Playlist with the fixed key, the saved
     * modes and this class name as id goes into the manager's static slot. The intent names the
     * resource arrays and the JSON file, and asks for a save after expanding. The refresh
     * animation runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio318251_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio318251/playlist_771580_688754_318251";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getSavedShuffleMode();
        playlistExpander.repeatMode = this.getSavedRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio318251_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318251_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318251_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318251_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318251_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318251_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the playlist and consumes any pending auto-play. The adapter is created once and
     * afterwards only given the new playlist. The list then scrolls to the "listIndex" saved by
     * savePlaylistState. Auto-play needs both a playlist and a service; without a service the
     * pending values stay for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio318251));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist. For example, a service paused
                // on this same playlist keeps its pause, and autoPlayTrack is dropped.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Reset even when nothing played, so a later refresh does not replay it.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences file shared by name, separate from getPreferences(Context.MODE_PRIVATE), which holds the
     * per-activity list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; valueOf throws IllegalArgumentException for an
     * unknown stored name. The fallback to the playlist, then the service, then OFF runs only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for "PLAYLIST_MODE", with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Also stores the playlist's playback state name and current index under "playerState" and
     * "currentTrack". Runs from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) return;
        // The first fully visible row is stored, and NO_POSITION (no fully visible row) becomes 0.
        // refreshPlaylistAdapter restores it.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * False when either object is missing or the service holds another playlist. Most UI updates
     * use it as their guard.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 this permission is granted at install. From API 23 on,
     * Settings.System.canWrite tells whether the user allowed it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Spins the refresh action when the menu item exists; otherwise marks the start as pending.
     * The flag is true only while a start is waiting for the item.
     */
    private void startRefreshAnimation() {
        boolean startPending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startPending = false;
        }
        this.refreshAnimating = startPending;
    }

    /**
     * Zeroes the bar and the label, looking up the bar first if it is not cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the action view if there is one, and clears the pending flag so
     * onCreateOptionsMenu does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Redraws the controls from the service, looking up the seek bar on every call. Without a
     * service on this playlist, it disables the bar, zeroes the times, shows no_track, stops
     * blinking and redraws the list. Otherwise the bar's maximum becomes the duration, and
     * position and total show as formatted times, with -1 shown as 0:00. The progress loop starts
     * if the service is playing, and a seek listener is installed.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when nothing useful shows, so text from a
            // NOW_PLAYING_TEXT_CHANGED broadcast stays.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int time = this.audioService.getPosition();
            String text;
            if (time != -1) {
                this.seekBar.setProgress(time);
                text = TimeFormatter.format(time);
            } else {
                this.seekBar.setProgress(0);
                text = "0:00";
            }
            this.setCurrentTime(text);
            time = this.audioService.getDuration();
            text = time != -1 ? TimeFormatter.format(time) : "0:00";
            this.setTotalTime(text);
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // Only changes made by the user count. They seek the service when it is playing this
        // playlist, and the label follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && Audio318251.this.audioService != null) {
                    if (Audio318251.this.isPlayingThisPlaylist()) {
                        Audio318251.this.audioService.seekTo(progress);
                    }
                    Audio318251.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to save it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.action.SAVE", null, this, Audio318251_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318251_playlist.json");
        Audio318251_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing when the label was never looked up. Otherwise the label is left VISIBLE, in
     * case the timer stopped it mid-blink.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer == null || this.blinkingTimeView == null) return;
        this.blinkTimer.stop();
        this.blinkingTimeView.setVisibility(View.VISIBLE);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        this.playTrack(position);
        Audio318251.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The item id is the list position, and the group id picks the
     * action handled in onContextItemSelected: 6 for track info, 1 for ringtone, 2 for
     * notification sound, 3 for alarm sound and 4 for share. Track info is offered only when the
     * item exists, and ringtone only when the device has a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null) return;

        if (!this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed && this.hasCellularRadio()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareEnabled) return;
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio318251_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
     * allowed and a request is pending, the storage-permission step runs next; otherwise the
     * pending pair is cleared. The superclass is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play needs a service: it hands over the playlist
     * and starts the play action at the playlist's current index, or 0 without a playlist. Prev
     * and next send rewind or skip when the service is playing this playlist; otherwise they only
     * move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio318251.getEventName();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The toggle reads the saved preference, not the playlist, so it stays in step with the
        // indicator drawn by updateModeIndicators.
        if (id == R.id.indicator_shuffle) {
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
        if (id == R.id.indicator_repeat) {
            switch (this.getSavedRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Handles the per-track menu, where the item id is the list position. Group 6 opens the
     * track-info progress dialog. Groups 1 to 3 go through the write-settings and
     * storage-permission steps, group 4 shares, and groups 11 to 19 act on playback or the cache.
     * Other groups go to the superclass, as does an id of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            // Writing system settings is checked first. When it is not allowed,
                            // the settings screen runs first and onActivityResult continues to the
                            // storage check.
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String description = this.buildTrackDescription(audioItem);
                                    // The text comes from buildTrackDescription; the app name is
                                    // the fallback when it is empty.
                                    String text = description.length() == 0
                                            ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Download then play. A PendingIntent is built that plays this track
                            // through AudioService and carries the playlist id, the manager's
                            // action prefix, the title and a nested PendingIntent that reloads the
                            // playlist JSON. It goes to the cache service's download call, or into
                            // a DOWNLOAD start intent when the cache service is absent. Live or
                            // non-downloadable items do nothing.
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        // Fresh request codes from IdGenerator keep the two
                                        // PendingIntents apart, since the platform returns an
                                        // existing PendingIntent when both request code and intent
                                        // match.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio318251_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio318251_PlaylistManager.createLoadIntent(this, "Audio318251_playlist.json");
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.uri, false, true, service);
                                                // This break leaves only the inner switch, so the
                                                // code continues to the analytics lines below and
                                                // then returns true.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Leaves both switches and reaches the final return true.
                                break groups;
                            }
                            // Download only, without auto-play.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Cancelling needs the cache service; without it nothing happens.
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Both groups play the track.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Pause applies only to the current track, and only when the service
                            // is playing this playlist.
                            case 16: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            // Same check as pause, but sends the stop action.
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            // Resets a track's saved progress. For the current track of this
                            // playlist, the service also seeks to 0. Any other track only has its
                            // cache progress zeroed, which needs the cache service. The list
                            // redraws when something was reset.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    boolean reset = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        reset = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            // Deletes the cached copy, either directly or through a DELETE start
                            // intent.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        // Reached after a download-and-play request or a play from groups 14 and
                        // 15.
                        Audio318251.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: the item is remembered, then dialog 3 is shown, and its
                // onPrepareDialog starts the fetch for pendingItem.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            // Any menu item with an id other than -1 is consumed here, even when its action did
            // nothing.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen in this order: inflate and wire the controls, set up the list, restore
     * saved state, read the auto-play extra and obtain the playlist. When the manager is idle, an
     * expandable playlist is loaded asynchronously and any other playlist is built from the
     * resource arrays at once. While the manager is busy, its broadcast delivers the list. Theme
     * colours come last because they need the inflated controls.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean infoPending;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio318251_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their layout, which the
            // lookups below rely on.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton view = (ImageButton)this.findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        if ((view = (ImageButton)this.findViewById(R.id.next)) != null) {
            view.setOnClickListener(this);
        }
        if ((view = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            view.setOnClickListener(this);
        }
        if ((view = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            view.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getAccentColor(this);
        }
        infoPending = false;
        // These keys must match onSaveInstanceState. A track-info dialog that was open or still
        // being fetched sets infoPending, which makes the load below pass a maximum age of 0.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            infoPending = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                infoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // The extra is read only on a fresh start, so recreation after rotation does not auto-play
        // again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio318251_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio318251_track_types, R.array.Audio318251_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000). It is passed as the maximum age
                // unless track info is open or pending; in that case the age is 0.
                long maxAgeMillis = !this.showingTrackInfo && !infoPending ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable case: the playlist is built at once from the four resource arrays
                // with the saved modes, then shown.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio318251/playlist_771580_688754_318251";
                Playlist.PlaylistExpander tracks = playlistExpander.withResources(this, R.array.Audio318251_track_files, R.array.Audio318251_track_titles, R.array.Audio318251_track_descriptions, R.array.Audio318251_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = this.getSavedShuffleMode();
                tracks.repeatMode = this.getSavedRepeatMode();
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading, so its broadcast will deliver the playlist. On a
            // fresh start the flags are recomputed, and a running expansion shows the refresh
            // animation.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio318251_track_types, R.array.Audio318251_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio318251_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control playback volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the normal colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. Dialog 2 shows track info, and both its OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Its cancel stops the running
     * fetch and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio318251.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio318251.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio318251.this.metadataTask != null) {
                            Audio318251.this.metadataTask.cancel(true);
                            Audio318251.this.metadataTask = null;
                            Audio318251.this.pendingItem = null;
                            Audio318251.this.removeDialog(3);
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
     * Share becomes an always-shown action with its icon, or is removed. Refresh is kept only when
     * refreshNeeded is set, and a pending animation starts here because the item now exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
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
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no_current_track toast. Refresh saves the list position,
     * then expands. The repeat items need a playlist and otherwise go to the superclass. Share
     * uses, in order of preference, the service's now-playing text (plus the URI for a remote
     * track), the playlist's current item, or the app name. The shuffle items apply the mode but
     * still pass to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Audio318251.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // For example, now-playing text "Song" on a remote item gives the listening_to
                // text for "Song", then a space, then the item's URI.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackDescription(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialogs before display. For dialog 2, each section's heading, divider and text show
     * only when its field is non-empty, and the title falls back to track_has_no_title. For dialog
     * 3, it starts the fetch for pendingItem. Live streams use MetadataTask unless the URI equals
     * lastBadHtml, assets use AssetMetadataTask on an opened descriptor, and other items use
     * FileInfoTask on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio318251.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (this.hasNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Audio318251MetadataDownloadCallback callback = new Audio318251MetadataDownloadCallback(this, audioItem);
                        MetadataTask streamTask = new MetadataTask(callback);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A URI equal to lastBadHtml skips the fetch and shows the dialog with empty
                    // metadata.
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                Audio318251TrackInfoLoadedCallback callback = new Audio318251TrackInfoLoadedCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path example: folder "music" and URI "a.mp3" give "music/a.mp3". A
                        // null or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        // Opening the asset failed, so the fetch state is cleared and a runnable
                        // built with the item is posted to the handler.
                        iOException.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio318251ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                FileInfoTask urlTask = new FileInfoTask(callback);
                this.metadataTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, a runnable built with the activity alone is posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio318251UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission and pick the ringtone type; the list
     * position comes from pendingRequestIndex. The pending pair is cleared in every case: granted,
     * denied or another code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted
                // and counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's status. EXPANDED starts a new expansion, and SAVED reloads with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio318251_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the framework is keeping state across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys must match the ones read in onCreate. The scroll offset is read from the dialog
     * only while it shows; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with the START action and registers the three local receivers.
     * Each registration is guarded by a null check, so it happens once per start; onStop
     * unregisters the receivers and nulls the fields. refreshControls then shows the current
     * state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // playbackBinding prevents a second bindService while the first is still pending.
        if (!this.playbackBound && !this.playbackBinding) {
            this.playbackBinding = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshControls();
    }

    /**
     * Undoes what onStart set up. It saves an expandable playlist unless the manager is saving or
     * expanding, cancels the cache task, unbinds when bound or still binding, and unregisters the
     * receivers. It also clears the cached views so they are looked up again next time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio318251_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.playbackBound || this.playbackBinding) {
            this.unbindService(this.playbackConnection);
            this.playbackBound = false;
            this.playbackBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.stopTimeBlink();
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatchRgb of -1 means no swatch, so only the text colours are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            this.accentColor = swatchRgb;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.accentColor);
            }
        }
        this.applyThemeColors(swatchTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's playlist
     * with the saved modes, sync it to the service and redraw. LOADED also saves it and refreshes
     * the controls, while EXPANDED stops the refresh animation. NOT_LOADED starts an expansion,
     * and an ERROR with an ERROR_EXPANDING status stops the animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepService = true;
            if ("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service is given the new list only
                // when it is present and its own list is absent or the same as the current one;
                // for example, a service holding another screen's playlist keeps it.
                if (Audio318251.this.audioService == null
                        || Audio318251.this.audioService.getPlaylist() != null && !Audio318251.this.audioService.getPlaylist().isSameAs(Audio318251.this.playlist)) {
                    keepService = false;
                }
                Playlist.RepeatMode repeatMode = Audio318251.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio318251.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio318251_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio318251.this.playlist = loadedPlaylist;
                    Audio318251.this.playlist.repeatMode = repeatMode;
                    Audio318251.this.playlist.shuffleMode = shuffleMode;
                    Audio318251.this.syncServicePlaylist(Audio318251.this.playlist);
                    Audio318251.this.refreshPlaylistAdapter();
                    Audio318251.this.updateModeIndicators();
                    Audio318251.this.savePlaylist();
                    if (keepService) {
                        // keepService being true means audioService was non-null in the check
                        // above.
                        Audio318251.this.audioService.setPlaylist(Audio318251.this.playlist);
                        Audio318251.this.audioService.startIndex = 0;
                    }
                    Audio318251.this.refreshControls();
                    if (Audio318251.this.audioService != null && Audio318251.this.isPlayingThisPlaylist()
                            && Audio318251.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio318251.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio318251.this.expandPlaylist();
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio318251.this.audioService == null
                        || Audio318251.this.audioService.getPlaylist() != null && !Audio318251.this.audioService.getPlaylist().isSameAs(Audio318251.this.playlist)) {
                    keepService = false;
                }
                Playlist.RepeatMode repeatMode = Audio318251.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio318251.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio318251_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio318251.this.playlist = loadedPlaylist;
                    Audio318251.this.playlist.repeatMode = repeatMode;
                    Audio318251.this.playlist.shuffleMode = shuffleMode;
                    Audio318251.this.syncServicePlaylist(Audio318251.this.playlist);
                    Audio318251.this.refreshPlaylistAdapter();
                    Audio318251.this.updateModeIndicators();
                    if (keepService) {
                        Audio318251.this.audioService.setPlaylist(Audio318251.this.playlist);
                        Audio318251.this.audioService.startIndex = 0;
                    }
                }
                Audio318251.this.stopRefreshAnimation();
                return;
            }
            if (!"com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.Audio318251.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name it does not know.
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio318251.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files and with
     * playback. Cached entries whose file is gone, or whose storage is unavailable, lose the flag.
     * DOWNLOADED entries get the flag when their file exists, or go back to NONE. Queued
     * downloadable items start downloading when downloads are allowed. PLAYING or STREAMING
     * entries that are not the current track become STOPPED, and the current track takes its state
     * from the service. The pass returns whether anything changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio318251 activity;

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageReady = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked for each item, so cancel(true) from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    // For example, when the service is playing another playlist,
                                    // every PLAYING or STREAMING entry here is set to STOPPED.
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // entry as it is.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass finished without being cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service is playing this
     * playlist. Preparing shows the title, the pause button and zero time. Stopped resets the bar,
     * shows play and blanks the title. Playing redraws all controls, and Paused shows play and
     * blinks the time. The list redraws after each state change.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio318251.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name, and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio318251.this.audioService != null) {
                            Audio318251.this.setTrackTitle(Audio318251.this.audioService.getNowPlayingText());
                        }
                        Audio318251.this.updatePlayPauseButtons(true);
                        Audio318251.this.stopTimeBlink();
                        if (Audio318251.this.seekBar != null) {
                            Audio318251.this.seekBar.setProgress(0);
                        }
                        Audio318251.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio318251.this.resetSeekBar();
                        Audio318251.this.updatePlayPauseButtons(false);
                        Audio318251.this.stopTimeBlink();
                        if (Audio318251.this.statusText != null
                                && !Audio318251.this.statusText.equals(Audio318251.this.getString(R.string.no_track))) {
                            // The title is blanked unless it already reads no_track.
                            Audio318251.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio318251.this.refreshControls();
                        Audio318251.this.updatePlayPauseButtons(true);
                        Audio318251.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio318251.this.updatePlayPauseButtons(false);
                        Audio318251.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio318251.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio318251.this.seekBar != null) {
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    Audio318251.this.seekBar.setProgress(position);
                    Audio318251.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track; for example, "Song" arriving after a stop
                // gives an empty title.
                if (text != null && text.length() != 0) {
                    if (Audio318251.this.audioService != null && Audio318251.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio318251.this.statusText != null
                            && !Audio318251.this.statusText.equals(Audio318251.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio318251.this.getString(R.string.no_track);
                }
                Audio318251.this.setTrackTitle(text);
                return;
            }
            // An ERROR broadcast shows its message as the title when the message is present.
            if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio318251.this.setTrackTitle(message);
                }
            }
        }
    }

}
