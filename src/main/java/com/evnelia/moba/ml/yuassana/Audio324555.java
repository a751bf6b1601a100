/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls (play, pause,
 * previous, next, a seek bar, and shuffle and repeat indicators) that drive a bound AudioService
 * through start intents. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio324555_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver; adoptPlaylist then hands the result to the service. Playback changes
 * reach the screen through AudioServiceReceiver and a one-second progress poller. Per-track
 * context menus offer a track info dialog, ringtone, notification and alarm assignment behind
 * write-settings and storage permissions, sharing, and cache download actions. Shuffle and repeat
 * modes persist in a named preferences file and are reapplied to every playlist the manager
 * delivers.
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

public class Audio324555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared helper consulted only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Background color from the toolbar swatch, applied to the music controls bar; set only when
     * the swatch supplies a value other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * compared with the no_track string and saved across recreation.
     */
    private String statusText;
    /**
     * Service taken from the binder when the connection arrives; null before binding and after
     * onDestroy, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service reference; when it is null, the cache actions in onContextItemSelected start
     * AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache entries with files on disk and with the service;
     * onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; written from the live view in
     * onSaveInstanceState, restored in onCreate and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections; a null or empty value hides that section's heading,
     * divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved in the instance state, and a non-null value
     * after recreation counts as a pending track info request.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once info is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri for which isNewHtml returns false, so the live metadata fetch is skipped for it; saved
     * under the LastBad7Html key. Being volatile, writes to it are seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand, as
     * opposed to one built in place from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once playlist and service are both available; onServiceConnected
     * and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when the action is
     * removed; its action view is expanded to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress should appear once refreshMenuItem exists; onCreateOptionsMenu
     * consumes it through showRefreshMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be open; cleared by its OK button or cancel, and
     * saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession pendingConnectionAction;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent color, which is also
     * passed when the app name is looked up for share text.
     */
    int accentColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row position held while a permission
     * dialog or the system settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, created lazily on the first non-empty message.
     */
    private Toast toast = null;
    /**
     * Tint for the transport icons and time texts; this initial value holds until applyThemeColors
     * finds a theme or swatch color.
     */
    private int normalIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their highlighted states; derived from the
     * toolbar theme in applyThemeColors.
     */
    private int activeIconColor = -536870913;
    /**
     * serviceStarting marks a bindService call whose connection has not arrived yet; together with
     * serviceBound it stops onStart from binding twice and tells onStop to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the track context menu entries and the share action; all start true and no code
     * here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blink cycle for the elapsed time label.
     */
    private boolean blinkOn = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity, used to post dialog
     * switches from info fetch results.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; played once
     * playlist and service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; the connect callback syncs the UI and reconciles the service's
     * playlist with this screen's, and disconnection only clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio324555.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio324555.this.serviceBound = true;
            // Refreshes the controls before the playlist hand-off below, so the seek bar first
            // reflects whatever the service was already playing.
            Audio324555.this.refreshPlaybackUi();
            Audio324555.isDebugOn();
            // A paused track of this playlist makes the elapsed time label blink.
            if (Audio324555.this.audioService != null && Audio324555.this.isPlayingThisPlaylist()
                    && Audio324555.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio324555.this.startBlinking();
            }
            if (Audio324555.this.playlist != null && Audio324555.this.audioService != null) {
                Playlist servicePlaylist = Audio324555.this.audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this one replaces the local object,
                // so the list shows the service's current index and state; an empty or missing one
                // is given the local playlist; a non-empty playlist from elsewhere is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio324555.this.playlist.isSameAs(servicePlaylist)) {
                        Audio324555.this.playlist = servicePlaylist;
                        Audio324555.this.audioService.startIndex = 0;
                        // isCacheDebugOn always returns false, so auto-play on the service is
                        // switched off here.
                        Audio324555.this.audioService.setAutoPlay(Audio324555.isCacheDebugOn());
                        Audio324555.isCacheDebugOn();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio324555.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The local playlist becomes the service's when the service holds none or an
                    // empty one.
                    Audio324555.this.audioService.setPlaylist(Audio324555.this.playlist);
                    Audio324555.this.audioService.startIndex = 0;
                    Audio324555.this.audioService.setAutoPlay(Audio324555.isCacheDebugOn());
                }
                Audio324555.isCacheDebugOn();
                // A track from the launching intent takes precedence over the generic auto-play
                // request; both flags are cleared so a later reconnection does not start playback
                // again.
                if (Audio324555.this.autoPlayTrack >= 0) {
                    Audio324555.this.playTrackAt(Audio324555.this.autoPlayTrack);
                    Audio324555.this.autoPlayTrack = -1;
                    Audio324555.this.autoPlayPending = false;
                } else if (Audio324555.this.autoPlayPending) {
                    Audio324555.this.playTrackAt(0);
                    Audio324555.this.autoPlayPending = false;
                }
            }
            Audio324555.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio324555.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it switches the service to the shared cache file
     * and loads this screen's own cache file, and a disconnect clears the bound flag and the
     * pending action.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio324555.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio324555.this.cacheBound = true;
            Audio324555.this.cacheService.switchFile("audio_cache.dat");
            Audio324555.this.cacheService.loadCache("Audio324555_cache.dat");
            Audio324555.isCacheDebugOn();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio324555.this.cacheBound = false;
            Audio324555.this.pendingConnectionAction = null;
            Audio324555.isCacheDebugOn();
        }
    };
    // Toggles the elapsed time view to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio324555.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // Each tick shows the label when blinkOn is set and hides it otherwise, then flips
                // the flag, so two ticks make one full blink.
                if (Audio324555.this.blinkOn) {
                    view = Audio324555.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio324555.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio324555.this.blinkOn = !Audio324555.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second; it reschedules itself only while the service is
     * playing, so pausing ends the loop and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio324555.this.audioService != null) {
                if (Audio324555.this.seekBar != null) {
                    int position = Audio324555.this.audioService.getPosition();
                    // -1 means the service reports no position; that value still goes to the seek
                    // bar and the label reads 0:00.
                    if (position != -1) {
                        Audio324555.this.seekBar.setProgress(position);
                        Audio324555.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio324555.this.seekBar.setProgress(position);
                        Audio324555.this.setCurrentTime("0:00");
                    }
                    if (Audio324555.this.audioService.isPlaying()) {
                        Audio324555.this.seekBar.postDelayed(Audio324555.this.progressUpdater, 1000L);
                    }
                    // Returning here ends this tick; without a seek bar nothing is rescheduled, so
                    // the loop stops until the UI is refreshed.
                    return;
                }
                Audio324555.isDebugOn();
            }
        }
    };

    /**
     * Builds the share text: the title with any artist, album and year in parentheses, plus the
     * uri for remote items, wrapped in the listening_to string. Example: title Song, artist A, no
     * album, year 1999 gives Song (A, 1999); only album B gives Song (B); a remote item then adds
     * a space and its uri. Without a title the uri alone is used, and a null item yields an empty
     * argument.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the uri follows the title after one space; the title is
                // non-empty on this branch, so the space is always added.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, a non-empty uri becomes the whole text; otherwise the text stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and row, then either asks for storage write permission or, when it is
     * already granted, hands the row to setAsRingtone with the sound type for the request code (1
     * ringtone, 2 notification, 3 alarm) and clears the pending pair.
     */
    private void startSaveWithPermission(int requestCode, int track) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = track;
        // Without the grant, storage write access must be asked for first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests showing a rationale, a confirm dialog explains first; the
            // pending pair stays set through it so the permission result callback can use the row.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button goes on to request the permission.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio324555.this.pendingPermissionRequest = -1;
                                Audio324555.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code doubles as the permission request code,
                                // which is how onRequestPermissionsResult knows which sound type
                                // to set.
                                ActivityCompat.requestPermissions(Audio324555.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio324555.this.pendingPermissionRequest);
                                return;
                            default: {
                                Audio324555.this.pendingPermissionRequest = -1;
                                Audio324555.this.pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio324555.this.pendingPermissionRequest = -1;
                        Audio324555.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // Without a rationale the system dialog opens at once, and the pending pair is kept
            // for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                this.setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on the direct path; the dialog paths clear the pair in their own callbacks.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis limits how
     * old the saved file may be, and onCreate passes 86400000 (one day) or 0. The outcome arrives
     * as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.action.LOAD", null, this,
                Audio324555_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324555_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info dialog fields from the item and optional stream metadata. Artist, album and
     * year are always cleared here, so those sections stay hidden for every item shown this way,
     * and the description comes straight from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // Compared by identity with the shared empty instance, which is what is passed when no
        // metadata fetch was made.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // A non-empty stream title is appended after a blank line: title Radio and stream
            // title Song give Radio, two line breaks, then Song.
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineBreak + lineBreak + metadata.getStreamTitle() : item.title;
            // The status block lists online or offline, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineBreak)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineBreak)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineBreak)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineBreak)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch, then on the handler's thread swaps the progress dialog (id 3) for
     * the info dialog (id 2). Posting defers the dialog calls to the handler's looper, wherever
     * the caller runs.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio324555.this.removeDialog(3);
                    Audio324555.this.setTrackInfo(item, metadata);
                    // A new dialog starts at the top instead of at the offset left by a previous
                    // track.
                    Audio324555.this.trackInfoScrollY = 0;
                    Audio324555.this.showingTrackInfo = true;
                    Audio324555.this.showDialog(2);
                    Audio324555.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that take the activity as a parameter; the two clear methods return null
     * so a caller can use the result in an assignment.
     */
    static void showTrackInfo(Audio324555 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio324555 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio324555 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Audio324555 audio) {
        audio.pendingTask = null;
        return null;
    }

    /**
     * SEQUENTIAL resets the icon and uses activeIconColor, SHUFFLE keeps the current icon and uses
     * normalIconColor, and any other value resets the icon with the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                case SHUFFLE:
                    color = this.normalIconColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and separately to the service's playlist, then
     * updates the indicator, stores the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when there is no local playlist or its order
            // differs from the freshly shuffled local one, so a service list that already shares
            // the local order keeps it.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain icon with the active tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both of these ending with the normal tint; any other value resets to the
     * plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalIconColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service takes the repeat mode through its own setter rather than through
     * its playlist; the local playlist is set too, then the indicator, the REPEAT_MODE preference
     * and the optional message follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside reaches cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause only if playing is true and the
     * service plays this playlist, so playback started from another screen leaves play showing
     * here. The buttons are looked up lazily because the music controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    // Constant switches checked at trace points
    private static boolean isTraceOn() {
        return true;
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the cache service maps it to; CacheSyncTask calls it from its background pass.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * False for null and for the uri stored in lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request and shows a confirm dialog; OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes through
     * startSaveWithPermission if the grant then holds. Cancel, back or any other button clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = track;
        int messageId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        Audio324555.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio324555.this.pendingPermissionRequest = -1;
                        Audio324555.this.pendingPermissionTrack = -1;
                        break;
                    }
                    default: {
                        Audio324555.this.pendingPermissionRequest = -1;
                        Audio324555.this.pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio324555.this.pendingPermissionRequest = -1;
                Audio324555.this.pendingPermissionTrack = -1;
            }
        };
        this.showConfirmDialog(this.getString(messageId), okListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the playing track selected. With
     * a null argument or no service nothing happens; with no service playlist the new one is set
     * directly.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service playlist does not match this.playlist and is not the same
                // playlist as the new one, the service keeps its own list and the method returns.
                // When it does match, only the playback state is copied below.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the stored index does not point at the playing item in the new list, the
                    // item is looked up by identity, then by uri.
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
                    // An index still at -1 or out of range leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list show the track as playing or paused without
                // waiting for a broadcast.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the single toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Constant switches; both return false.
     */
    private static boolean isDebugOn() {
        return false;
    }

    /**
     * Tints the controls. A themeColor of -1 means no explicit color: the text color of the
     * toolbar theme is taken when that theme resolves, otherwise normalIconColor keeps its
     * previous value.
     */
    private void applyThemeColors(int themeColor) {
        int toolbarThemeId;
        if(themeColor == -1) {
            toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                this.normalIconColor = themeColor;
            }
        }else {
            this.normalIconColor = themeColor;
        }
        // activeIconColor starts equal to the normal color and is replaced by the toolbar theme's
        // secondary color when the theme resolves.
        this.activeIconColor = this.normalIconColor;
        toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), this.normalIconColor);
        }
        // Transport icons and time texts take the normal color; the shuffle and repeat indicators
        // take the active one.
        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.normalIconColor);
        }
        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.normalIconColor);
        }
        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(this.normalIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for the ringtone type, that the device has telephony.
     * Each failure shows a long toast and returns; success starts SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices whose telephony reports no phone type cannot take a ringtone;
                    // notification and alarm sounds are still allowed.
                    if (!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    private static boolean isTextTraceOn() {
        return true;
    }

    /**
     * Selects the index on the local playlist, then, if the adapter has an item there and a
     * service reference exists, gives the service the playlist and sends its play action with the
     * index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the cached title view makes the next setTrackTitle look the view up again.
            this.trackTitleView = null;
            // When serviceBound is false, the same intent is also used to bind and the connection
            // callback refreshes the UI; otherwise the UI is refreshed at once.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private static boolean isCacheDebugOn() {
        return false;
    }

    /**
     * Lower-cases the type and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * statusText is updated before the view lookup, so the text survives even when the controls
     * layout is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild: an expander with the fixed key, the stored modes and this class name
     * as id becomes the manager's current playlist, and the manager service receives the four
     * resource arrays and is told to save the JSON file afterwards. PLAYLIST_EXPANDED, or ERROR
     * with status ERROR_EXPANDING, hides the progress shown at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio324555_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio324555/playlist_771580_688754_324555";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio324555_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio324555_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio324555_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio324555_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio324555_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324555_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the playlist, restores the
     * saved scroll row, then performs any pending auto-play. Returns at once without a
     * RecyclerView.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio324555));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row saved by savePlaylistState, 0 when nothing
            // is stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another playlist;
                // example: with autoPlayTrack 2 and the service paused on this same playlist,
                // nothing plays and autoPlayTrack is reset to -1.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    // Without any auto-play request nothing below applies.
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own getPreferences file that holds the list row, player state and current track.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException when the
     * stored string is not a constant name. The playlist and service fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its playback state name and
     * current index to the activity's own preferences; runs from onPause and before a manual
     * refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, such as an empty list, and is saved as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The service counts as playing this screen's list when its playlist isSameAs this one; most
     * transport and broadcast handling is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the progress indicator when the menu exists;
     * otherwise records the request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshMenu() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Also drops any recorded request, so a menu created later does not show progress.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Resyncs the controls with the service. When the service plays this playlist, the bar is
     * enabled, a track sets its maximum, position, times and title, and a seek listener is
     * installed; otherwise the bar is disabled and zeroed, the title reads no_track, blinking
     * stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no useful text is shown, so
                    // a message set earlier by a broadcast stays.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Only a playing service starts the updater loop; a paused one keeps the
                    // static position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and broadcasts
                        // also fire this listener with fromUser false and are ignored.
                        if (fromUser && Audio324555.this.audioService != null) {
                            // Checked again on each change, since the service may have switched
                            // playlists after the listener was installed; the time label follows
                            // the drag either way.
                            if (Audio324555.this.isPlayingThisPlaylist()) {
                                Audio324555.this.audioService.seekTo(progress);
                            }
                            Audio324555.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file; completion
     * comes back as PLAYLIST_SAVED, which needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.action.SAVE", null, this,
                Audio324555_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324555_playlist.json");
        Audio324555_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Needs the label to have been looked up, and makes it visible so a stop between ticks does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored preferences rather than the playlist object.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu; each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the row position, which
     * onContextItemSelected decodes. Info appears only for a non-null item, and the ringtone entry
     * also needs a phone device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(this.ringtoneEnabled && this.isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio324555_activity_title);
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
     * the grant now holds and a request is pending, the flow continues to the storage permission
     * step, otherwise the pending pair is dropped. The superclass sees every result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.startSaveWithPermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            }else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons; play, pause and stop do nothing until the
     * service reference exists.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Play hands the local playlist to the service and starts it at the playlist's
                    // current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int playIndex = this.playlist != null? this.playlist.getCurrentIndex(): 0;
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playIndex);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }else if(viewId == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they move the local selection and redraw the list, or toast when there is no
                // playlist.
                if(this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                }else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                }else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(viewId == R.id.indicator_shuffle) {
                String message;
                // Shuffle toggles between the two modes based on the stored preference, not on the
                // playlist field.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }else {
                    message = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF: {
                        String message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes entries built in onCreateItemContextMenu: the item id is the row position and the
     * group id the action. Group 6 opens the info progress dialog, 1 to 3 set sounds, 4 shares,
     * and 11 to 19 are playback and cache actions; a position of -1 or an unknown group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean progressReset = false;
                outer: switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // Sound types need two grants: write settings first (through the
                            // system screen, resumed in onActivityResult), then storage write
                            // (through the runtime dialog).
                            if (this.canWriteSettings()) {
                                this.startSaveWithPermission(1, position);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.startSaveWithPermission(2, position);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.startSaveWithPermission(3, position);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    String text = this.buildTrackText(audioItem);
                                    // An empty text falls back to the listening_to string with the
                                    // app name.
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to,
                                            AppInfo.getAppName(this, this.accentColor)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Group 11 downloads the row and plays it when ready: a PendingIntent
                            // wrapping a play intent for this row, with the playlist id, the
                            // manager's action prefix, the title and a pending load intent for the
                            // playlist file, goes to the cache service or, without it, to a
                            // DOWNLOAD intent with AUTOPLAY set. Live and non-downloadable items
                            // are skipped.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        // Fresh request codes keep each PendingIntent distinct;
                                        // with a repeated code and an equal intent the system
                                        // returns the existing PendingIntent.
                                        int requestCode = IdGenerator.next();
                                        Playlist current = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                                    current.id);
                                        }
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio324555_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio324555_PlaylistManager.createLoadIntent(this,
                                                "Audio324555_playlist.json");
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent onReady = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (onReady != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.download(audioItem.uri, false, true, onReady);
                                                // This break leaves only the inner switch, so the
                                                // method returns true after it.
                                                break;
                                            }
                                            Intent autoPlayIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                            autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                            autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", onReady);
                                            this.startService(autoPlayIntent);
                                            break;
                                        }
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            // Group 12 downloads without playing, through the cache service or a
                            // DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            // Group 13 cancels a download and needs a connected cache service;
                            // otherwise nothing happens.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            case 14:
                            case 15:
                                this.playTrackAt(position);
                                break;
                            // Groups 16 and 17 pause or stop only when the row is the current
                            // track of the playlist the service is playing.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break outer;
                            // Group 18 rewinds the service to 0 when the row is the playing track
                            // and zeroes the cached progress for the row's uri; the list is
                            // redrawn so row progress updates.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(position)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                                        }
                                        progressReset = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                                        progressReset = true;
                                    }
                                    if (progressReset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            // Group 19 deletes the cached copy, through the cache service or a
                            // DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Group 6 records the row's item and shows the progress dialog (id 3);
                // onPrepareDialog then starts the fetch that matches the item.
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls from the ViewStub, sets up the list, restores dialog and title state from
     * a saved bundle, and reads AutoPlayTrack only on a fresh start. It then starts loading an
     * expandable playlist, builds a fixed one from resource arrays at once, or, while the manager
     * is busy, only restores the refresh state and waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio324555_activity_title);
        ViewStub musicControlsViewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if(musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated layout.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            if(musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        ImageButton play;
        if((play = this.playButton) == null) {
            play = (ImageButton)this.findViewById(R.id.play);
            this.playButton = play;
        }
        if(play != null) {
            play.setOnClickListener(this);
        }
        ImageButton pause;
        if((pause = this.pauseButton) == null) {
            pause = (ImageButton)this.findViewById(R.id.pause);
            this.pauseButton = pause;
        }
        if(pause != null) {
            pause.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not depend on adapter contents, so content changes
        // need no full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean trackInfoRequested = false;
        if(savedInstanceState != null) {
            // An open info dialog or an unfinished info fetch counts as a track info request,
            // which changes the age limit passed to loadPlaylist below.
            this.showingTrackInfo = trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                trackInfoRequested = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            // Only a fresh start reads AutoPlayTrack; getIntent returns the same intent after
            // recreation, so reading it again would restart the same track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if(!Audio324555_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio324555_track_types, R.array.Audio324555_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Without any info dialog involved, the load accepts a saved file up to 86400000
                // ms (one day) old; otherwise 0 is passed.
                boolean isStale = !this.showingTrackInfo && !trackInfoRequested;
                this.loadPlaylist(isStale? 86400000L: 0L);
            }else {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio324555/playlist_771580_688754_324555";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio324555_track_files, R.array.Audio324555_track_titles, R.array.Audio324555_track_descriptions, R.array.Audio324555_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        }else {
            // Expandability is computed only on a fresh start; after recreation the saved flags
            // are already in place.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio324555_track_types, R.array.Audio324555_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows progress; its PLAYLIST_EXPANDED broadcast hides it again.
            if(Audio324555_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }
        // Volume keys adjust media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady may apply a swatch color
        // later.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog;
     * closing it by OK or cancel clears showingTrackInfo. Id 3 is the indeterminate progress
     * dialog; cancelling it during a fetch cancels the task and removes the dialog so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio324555.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio324555.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if(Audio324555.this.pendingTask != null) {
                            Audio324555.this.pendingTask.cancel(true);
                            Audio324555.this.pendingTask = null;
                            Audio324555.this.pendingItem = null;
                            Audio324555.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon or removed; refresh stays only when
     * needRefreshAction is set, and a progress request recorded earlier is shown now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before teardown.
     */
    @Override
    protected void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle entries report unhandled even after applying the mode, so the superclass also
     * sees them; the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text prefers the service's now-playing text (unless it is the no_track
            // placeholder) plus the uri of a remote item; without a track it uses the selected
            // playlist item, and finally the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to,
                        AppInfo.getAppName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list row and playlist position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For id 2, fills each section (title, artist, album, year, stream status, description) from
     * the trackInfo fields and hides the heading, divider and text of any empty one. For id 3,
     * starts the fetch that matches pendingItem, or posts the unable-to-get-info runnable when
     * there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view's queue so the restore runs after the
                            // current layout pass; it applies the offset saved in
                            // onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio324555.this.trackInfoScrollY);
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
            AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    // A live uri recorded in lastBadHtml skips the network fetch and shows empty
                    // metadata straight away.
                    if (this.isNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        Audio324555MetadataDownloadCallback listener = new Audio324555MetadataDownloadCallback(this, pendingItem);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                Audio324555TrackInfoLoadedCallback listener = new Audio324555TrackInfoLoadedCallback(this, pendingItem);
                // Non-live items read their tags from the packaged asset or from the file path,
                // and both report to the same callback.
                if (pendingItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String uri = pendingItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are opened relative to the playlist folder when one is set:
                        // folder music and uri a.mp3 give music/a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio324555ShowTrackInfoRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(listener);
                this.pendingTask = fileTask;
                fileTask.execute(new String[]{pendingItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio324555UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; repeat OFF and
     * any other value check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types from startSaveWithPermission; the sound is set only when
     * the single requested permission was granted, and the pending pair is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                // An empty result means the request was interrupted.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists the manager's last status decides: EXPANDED triggers a fresh
     * expansion and SAVED a reload accepting a file up to one day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio324555_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores; the dialog scroll offset is read from the live view only
     * while the info dialog is showing, otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START action unless a bind is already done or in flight,
     * registers the three local receivers, then refreshes the controls from whatever is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent serviceIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null; onStop unregisters and nulls them, so each
        // start and stop pair registers every receiver once.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters receivers and drops cached views so the next start looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio324555_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceStarting is included because bindService was called even if the connection never
        // arrived, and that binding must still be released.
        if(this.serviceBound || this.serviceStarting) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    /**
     * A background of -1 means no swatch color; the icon and text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backGroundColor, int color) {
        if(backGroundColor != -1) {
            this.toolbarColor = backGroundColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the stored modes, adopt it into the service and refresh list and
     * indicators; LOADED also saves it back and resyncs the playback controls, while EXPANDED
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean replaceServicePlaylist = true;
            if (loaded) {
                // Decided against the old playlist field, before it is replaced: the service list
                // is set again only when the service has no playlist or already plays this one. A
                // null service also gives false, which keeps the later setPlaylist call off a null
                // reference.
                if (Audio324555.this.audioService == null
                        || Audio324555.this.audioService.getPlaylist() != null
                        && !Audio324555.this.audioService.getPlaylist().isSameAs(Audio324555.this.playlist)) {
                    replaceServicePlaylist = false;
                }
                // The stored modes override whatever the delivered playlist carried.
                Playlist.RepeatMode repeatMode = Audio324555.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio324555.this.getShuffleMode();
                Playlist newPlaylist = Audio324555_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio324555.this.playlist = newPlaylist;
                    Audio324555.this.playlist.repeatMode = repeatMode;
                    Audio324555.this.playlist.shuffleMode = shuffleMode;
                    Audio324555.this.adoptPlaylist(Audio324555.this.playlist);
                    Audio324555.this.refreshPlaylistView();
                    Audio324555.this.updateModeIndicators();
                    // Sends the reloaded list back to the manager to be written out.
                    Audio324555.this.savePlaylist();
                    if (replaceServicePlaylist) {
                        Audio324555.this.audioService.setPlaylist(Audio324555.this.playlist);
                        Audio324555.this.audioService.startIndex = 0;
                    }
                    Audio324555.isTraceOn();
                    Audio324555.this.refreshPlaybackUi();
                    Audio324555.isDebugOn();
                    if (Audio324555.this.audioService != null && Audio324555.this.isPlayingThisPlaylist()
                            && Audio324555.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio324555.this.startBlinking();
                    }
                    Audio324555.isCacheDebugOn();
                }
                return;
            }
            // When the manager reports that no saved playlist was loaded, the playlist is rebuilt
            // by expansion.
            if ("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio324555.this.expandPlaylist();
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio324555.this.audioService == null
                        || Audio324555.this.audioService.getPlaylist() != null
                        && !Audio324555.this.audioService.getPlaylist().isSameAs(Audio324555.this.playlist)) {
                    replaceServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio324555.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio324555.this.getShuffleMode();
                Playlist newPlaylist = Audio324555_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio324555.this.playlist = newPlaylist;
                    Audio324555.this.playlist.repeatMode = repeatMode;
                    Audio324555.this.playlist.shuffleMode = shuffleMode;
                    Audio324555.this.adoptPlaylist(Audio324555.this.playlist);
                    Audio324555.this.refreshPlaylistView();
                    Audio324555.this.updateModeIndicators();
                    if (replaceServicePlaylist) {
                        Audio324555.this.audioService.setPlaylist(Audio324555.this.playlist);
                        Audio324555.this.audioService.startIndex = 0;
                    }
                    Audio324555.isCacheDebugOn();
                }
                Audio324555.this.hideRefreshMenu();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING has an effect,
            // hiding progress; valueOf throws IllegalArgumentException when the status string is
            // not a PlaylistStatus name.
            if (!"com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.Audio324555.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio324555.this.hideRefreshMenu();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio324555.isCacheDebugOn();
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates
     * buttons, blinking and title; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
     * sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio324555.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows pause and a zeroed position, before playback
                    // actually starts.
                    case Preparing:
                        if (Audio324555.this.audioService != null) {
                            Audio324555.this.setTrackTitle(Audio324555.this.audioService.getNowPlayingText());
                        }
                        Audio324555.this.updatePlayPauseButtons(true);
                        Audio324555.this.stopBlinking();
                        if (Audio324555.this.seekBar != null) {
                            Audio324555.this.seekBar.setProgress(0);
                        }
                        Audio324555.this.setCurrentTime("0:00");
                        break;
                    // A stopped service clears a real title to an empty string but keeps the
                    // no_track text.
                    case Stopped:
                        Audio324555.this.resetSeekBar();
                        Audio324555.this.updatePlayPauseButtons(false);
                        Audio324555.this.stopBlinking();
                        if (Audio324555.this.statusText != null
                                && !Audio324555.this.statusText.equals(Audio324555.this.getString(R.string.no_track))) {
                            Audio324555.this.setTrackTitle("");
                        }
                        break;
                    // Playing resyncs everything through refreshPlaybackUi, which also restarts
                    // the progress updater.
                    case Playing: {
                        Audio324555.isTraceOn();
                        Audio324555.this.refreshPlaybackUi();
                        Audio324555.this.updatePlayPauseButtons(true);
                        Audio324555.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and makes the elapsed time blink.
                    case Paused:
                        Audio324555.this.updatePlayPauseButtons(false);
                        Audio324555.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = Audio324555.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio324555.this.seekBar != null) {
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    Audio324555.this.seekBar.setProgress(position);
                    Audio324555.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                Audio324555.isDebugOn();
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio324555.isTextTraceOn();
                String nowPlaying = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // While the service is stopped, a new text replaces a shown title with an
                    // empty string rather than the text; a missing or empty text shows no_track.
                    if (Audio324555.this.audioService != null
                            && Audio324555.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio324555.this.statusText != null
                            && !Audio324555.this.statusText.equals(Audio324555.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio324555.this.getString(R.string.no_track);
                }
                Audio324555.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action here; an ERROR without a message leaves the title
            // unchanged.
            if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio324555.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each ready cache entry with the file on
     * disk and with the service. Its Boolean result says whether any entry changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio324555 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Read once per pass so every item is judged by the same flags.
                boolean storageReady = NetworkUtils.isCacheAllowed();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty().
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before every item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Example: an entry flagged cached whose file was deleted
                                    // fails cachedFileExists, so its flag is cleared and changed
                                    // becomes true; the same happens for every cached entry while
                                    // storageReady is false.
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only when downloads are
                                // allowed, and never for live or non-downloadable items.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other service state the
                            // entry is left as is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; no playback states are touched
                    // and QUEUED downloads are not started.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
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

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a pass without changes leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
