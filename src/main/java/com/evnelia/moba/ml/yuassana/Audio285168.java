/*
 * Runs a playlist screen for audio tracks with a player bar (play, pause, previous, next, seek,
 * shuffle and repeat) and a per-row context menu for ringtone, share, track info, download and
 * cache actions. Playback is driven through AudioService, both over a bound connection and through
 * action intents, while the playlist is loaded, expanded and saved by the
 * Audio285168_PlaylistManager service, which answers with local broadcasts. The playlist and
 * audioService fields are the shared state: the connection callback, the receivers and the click
 * handlers compare the two with isSameAs to decide whether the service is using this screen's
 * playlist before they touch the seek bar or send commands. onStart binds and registers the
 * receivers, and onStop undoes both, saves an expandable playlist and drops cached views, so each
 * visible period starts from fresh lookups. Ringtone actions pass through a write-settings step
 * and a storage-permission step before SetRingtoneService is started.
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
 * Acts as its own listener for the player bar buttons (onClick), for row taps (onItemClick) and
 * for building each row's context menu (onCreateItemContextMenu); the chosen menu item comes back
 * through onContextItemSelected, with the group id naming the action and the item id holding the
 * row position.
 */
public class Audio285168
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; only isParentReachable consults it, asking whether the parent
     * screen is reachable under the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    /**
     * The receiver fields are null whenever their receiver is not registered: onStart creates and
     * registers each one only while its field is null, and onStop unregisters it and nulls the
     * field, so a repeated onStart does not register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; while running, it reconciles the cache service's per-track
     * state on a background thread.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2): fillTrackInfo writes
     * them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation, so a dialog that was open is refilled with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched: set by the track info menu choice, read when
     * the progress dialog (id 3) is prepared to start a task, and cleared by showTrackInfo or by
     * cancelling. It is saved under "GettingTrackInfo", and onCreate treats a restored value as
     * info pending.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewHtml with a live item's uri: when the two are equal, onPrepareDialog skips
     * the metadata download and shows the item with empty metadata. Declared volatile so a value
     * written on one thread is visible on others; it is also kept in the saved state bundle.
     */
    volatile String lastErrorHtml;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are present.
     * onServiceConnected and refreshPlaylistView each clear it after acting, so the start happens
     * at most once; autoPlayTrack, when 0 or more, takes precedence.
     */
    private boolean autoPlayPending;
    private boolean paused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True means the refresh spinner should start as soon as the refresh menu item exists:
     * startRefreshSpinner sets it when called before the menu is built, and onCreateOptionsMenu
     * then starts the spinner. needRefresh decides whether the refresh item stays in the menu at
     * all.
     */
    private boolean refreshInProgress;
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK button and cancel
     * clear it, and onCreate uses it to pick a zero maximum age when reloading.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate replaces it with the app's accent color, which is then
     * passed along when the fallback share text is built.
     */
    int accentColor = -1;
    /**
     * The pending ringtone request: a code of 1 (ringtone), 2 (notification) or 3 (alarm) plus the
     * playlist row it applies to, kept across the write-settings screen and the permission prompt.
     * Both return to -1 once the request is carried out, declined or cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting icon colors, replaced by applyThemeColors from onCreate and again from
     * onToolbarSwatchReady; the primary color tints the transport buttons and time labels, the
     * secondary color tints the shuffle and repeat indicators while they are off.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind still waiting for its callback is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the current-time blink; flipped on every timer tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start, taken from the launching intent's "AutoPlayTrack" extra on a fresh start
     * only; -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when the bind to AudioService completes; it decides which playlist instance the
     * activity and the service share and starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the result may be null, and the calls
            // below check audioService before using it.
            Audio285168.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audio285168.this.serviceBound = true;
            Audio285168.this.updatePlayerUi();
            // A session already paused on this playlist starts the blinking time label right away.
            if (Audio285168.this.audioService != null && Audio285168.this.isPlaylistPlaying() && Audio285168.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio285168.this.startBlinking();
            }
            if (Audio285168.this.playlist != null && Audio285168.this.audioService != null) {
                Playlist playlist = Audio285168.this.audioService.getPlaylist();
                // If the service holds no tracks, it takes this screen's playlist without starting
                // playback. If it holds an equal playlist (isSameAs), the service's instance
                // replaces ours so the current index and playback state shown are the ones it
                // plays, and the adapter is pointed at it. A different non-empty playlist in the
                // service is left untouched.
                if (playlist == null || playlist.size() == 0) {
                    Audio285168.this.audioService.setPlaylist(Audio285168.this.playlist);
                    Audio285168.this.audioService.startIndex = 0;
                    Audio285168.this.audioService.setAutoPlay(false);
                } else if (Audio285168.this.playlist.isSameAs(playlist)) {
                    Audio285168.this.playlist = playlist;
                    Audio285168.this.audioService.startIndex = 0;
                    Audio285168.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio285168.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // A requested track wins over the generic auto-play flag, and both are cleared
                // afterwards so a later reconnect does not restart playback. Example: an
                // AutoPlayTrack of 3 plays row 3 even when autoPlayPending is also true.
                if (Audio285168.this.autoPlayTrack >= 0) {
                    Audio285168.this.playTrackAt(Audio285168.this.autoPlayTrack);
                    Audio285168.this.autoPlayTrack = -1;
                    Audio285168.this.autoPlayPending = false;
                } else if (Audio285168.this.autoPlayPending) {
                    Audio285168.this.playTrackAt(0);
                    Audio285168.this.autoPlayPending = false;
                }
            }
            Audio285168.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset here; unbinding happens in onStop.
            Audio285168.this.serviceBound = false;
        }
    };
    /**
     * On connect it points the cache service at its files, switchFile first and loadCache second;
     * on disconnect it drops pendingTask together with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio285168.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audio285168.this.cacheBound = true;
            Audio285168.this.cacheService.switchFile("audio_cache.dat");
            Audio285168.this.cacheService.loadCache("Audio285168_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio285168.this.cacheBound = false;
            Audio285168.this.pendingTask = null;
        }
    };
    /**
     * Each tick toggles the current-time label between VISIBLE and INVISIBLE. The first
     * tick shows it, because blinkVisible starts false and is flipped after use.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio285168.this.currentTimeView != null) {
                if (Audio285168.this.blinkVisible) {
                    Audio285168.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio285168.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio285168.this.blinkVisible = !Audio285168.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label once and re-posts itself on the seek bar every 1000 ms,
     * but only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 is passed to setProgress unchanged while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio285168.this.audioService != null) {
                if (Audio285168.this.seekBar != null) {
                    int position = Audio285168.this.audioService.getPosition();
                    if (position != -1) {
                        Audio285168.this.seekBar.setProgress(position);
                        Audio285168.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio285168.this.seekBar.setProgress(position);
                        Audio285168.this.setCurrentTimeText("0:00");
                    }
                    if (Audio285168.this.audioService.isPlaying()) {
                        Audio285168.this.seekBar.postDelayed(Audio285168.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (artist, album, year)" from the non-empty parts only and wraps the result in
     * the listening_to string. Example: title "Song", empty album, artist "A" and year "2001" give
     * "Song (A, 2001)". With no title the uri alone is used, and with neither, or a null item, an
     * empty text is wrapped.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Remote items get their uri after a space, so the shared message carries the
                // stream address too.
                if (audioItem.isRemote()) {
                    text = text.length() > 0 ? text + " " : text;
                    text = text + audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then requires WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or
     * the system prompt is shown and the work resumes in onRequestPermissionsResult under the same
     * code; with it, codes 1, 2 and 3 go straight to setRingtoneFromMenu as TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any button other than the positive one abandons the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code is used as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio285168.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio285168.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Audio285168.this.pendingPermissionRequest = -1;
                                Audio285168.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio285168.this.pendingPermissionRequest = -1;
                        Audio285168.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // The pending fields stay set on this path because onRequestPermissionsResult reads
            // pendingTrackIndex when the answer arrives.
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Cleared after a direct run so onActivityResult, which checks for -1, does not start the
        // request again.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the maximum-age extra; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.action.LOAD", null, this, Audio285168_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio285168_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields from the item and, for streams, its metadata. Example: title "Radio"
     * with stream title "Live" becomes "Radio", two line separators, then "Live", and the status,
     * listener, peak, max and bitrate lines form the stream section. Artist, album and year are
     * set to empty, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastInfo;
        // The comparison is by reference, so only null or the very instance returned by
        // TrackMetadata.empty() skips the stream section.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackMetadata.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle() : audioItem.title;
            shoutcastInfo = this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))
                    + lineSeparator + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))
                    + lineSeparator + this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))
                    + lineSeparator + this.getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Drops the task references, then posts the dialog work to the handler created with the
     * activity, so it runs on that thread whichever thread calls this. The progress dialog (3) is
     * removed before the info dialog (2) is shown, and the scroll offset is reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio285168.this.removeDialog(3);
                    Audio285168.this.fillTrackInfo(audioItem, trackMetadata);
                    Audio285168.this.trackInfoScrollY = 0;
                    Audio285168.this.showingTrackInfo = true;
                    Audio285168.this.showDialog(2);
                    Audio285168.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary color; SEQUENTIAL and any other
     * value reset the shuffle drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryIconColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, reshuffling when switching
     * to SHUFFLE, then updates the icon and stores the mode name under PLAYLIST_MODE, where
     * getShuffleMode reads it back; commit writes synchronously on this thread.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder does not report it already
            // in the activity playlist's order, which by now is the freshly shuffled one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * OFF and unknown values show the plain repeat drawable in the secondary color, ONE_TRACK the
     * repeat-one drawable in primary, and ALL_TRACKS the plain drawable in primary; the final
     * setColorFilter sets the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryIconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than
     * through its playlist; the name is stored under REPEAT_MODE for getRepeatMode. Options-menu
     * callers pass a null message, so no toast appears for them.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener is used for both buttons, so it tells them apart by the button
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Of the two buttons, pause is visible exactly when play is gone: pause shows only when the
     * caller says playing and the service holds this screen's playlist. Example: a service playing
     * another screen's playlist leaves play visible here. Both views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * a file at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than lastErrorHtml; onPrepareDialog takes false as the cue
     * to skip the stream metadata download.
     */
    private boolean hasNewHtml(String uri) {
        if (uri == null || uri.equals(this.lastErrorHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Opens the system screen for changing system settings for this package with request code 50;
     * onActivityResult picks the request up again when access is granted. Declining or cancelling
     * the prompt clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        Audio285168.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio285168.this.pendingPermissionRequest = -1;
                        Audio285168.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio285168.this.pendingPermissionRequest = -1;
                Audio285168.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the loaded playlist's current track and state in step with what the service is playing.
    private void syncWithServicePlaylist(Playlist playlist) {
        // Nothing is handed over when the service's playlist neither matches this.playlist nor
        // isSameAs the new one. Otherwise, if it does not match, the current index comes from the
        // service or is searched for; then the playback state is copied and the new playlist is
        // given to the service. With no service playlist, the new one is handed over directly.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Example: the service at index 4 while playing item X, and the new list
                    // holding X at 6: item 4 differs, so indexOf finds 6; if X is absent,
                    // indexOfUri tries its uri, and a result of -1 leaves the current index
                    // unchanged because isValidIndex rejects it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the existing toast rather than
     * creating another one.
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
     * color -1 means the primary color comes from the toolbar theme's text color; if that theme
     * attribute is missing, the earlier primary stays. The secondary color is derived from the
     * theme and the primary, or equals the primary when there is no toolbar theme. Primary tints
     * play, pause, prev, next and the title and time labels; secondary tints the shuffle and
     * repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                this.primaryIconColor = color;
            }
        } else {
            this.primaryIconColor = color;
        }
        this.secondaryIconColor = this.primaryIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), this.primaryIconColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryIconColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryIconColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryIconColor);
        }
    }

    /**
     * ringtoneType is 1 (ringtone), 2 (notification) or 4 (alarm). Live streams cannot be
     * set, and type 1 is refused on devices without telephony. The actual work is done by
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setRingtoneFromMenu(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a loaded playlist, a valid row with an
        // item, a non-live source and, for ringtones only, telephony; each failure shows its own
        // long toast and stops. Example: an alarm request on a live stream names the alarm sound
        // in the toast and sends nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current, takes the item from the adapter, so index is an adapter position,
     * gives the service this playlist and starts that index with a play intent; nothing is sent
     * while audioService is null. Clearing trackTitleView makes the next updatePlayerUi look the
     * view up again and write the now-playing text. If not yet bound, the same intent is used to
     * bind.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(index);
        }
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                this.startService(intent);
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes RingtoneManager types (1, 2 and 4), not the request codes 1 to 3; any other value
     * throws IllegalArgumentException, so passing request code 3 in place of TYPE_ALARM would
     * fail.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated even when the view is missing; updatePlayerUi, the service receiver
     * and the saved state compare or store it, for instance against the no_track string.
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
     * Hands the manager a playlist built from the key, the stored shuffle and repeat modes and
     * this class name as id, then asks the service to fill it from the four resource arrays and
     * save it to the JSON file. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio285168_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio285168/playlist_771580_688754_285168";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio285168_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio285168_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio285168_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio285168_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio285168_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio285168_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position that savePlaylistPosition stored in the activity's own preferences.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio285168));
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
                boolean samePlaylist;
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Auto-play starts only if the service is stopped, or paused on another
                    // playlist, since && binds before ||. Example: paused on this same playlist
                    // keeps the paused session, and the pending request is still cleared.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Named preferences holding the repeat and shuffle modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException for a stored
     * name that is not a constant. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaylistPosition() {
        // Stores the first fully visible row for refreshPlaylistView, plus the playback state name
        // and current index when a playlist exists; called from onPause and before a manual
        // refresh.
        if (this.layoutManager != null) {
            // NO_POSITION (no fully visible row) is saved as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service's playlist isSameAs this screen's, whatever the playback state;
     * callers use it to decide whether the seek bar, buttons and broadcasts concern this screen.
     */
    private boolean isPlaylistPlaying() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Below API 23 (M) there is no runtime grant for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; PHONE_TYPE_NONE means no
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no refresh menu item yet, only the request is recorded and onCreateOptionsMenu calls
     * this again once the item exists; when the item exists, its action view is expanded and the
     * flag is cleared.
     */
    private void startRefreshSpinner() {
        boolean startPending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startPending = false;
        } else {
            startPending = true;
        }
        this.refreshInProgress = startPending;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view if the item exists and clears any deferred start, so a later menu
     * build does not spin again.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * The seek bar is looked up again each time because onStop clears it. When the service holds
     * this playlist, the bar is enabled with its max set to the duration, position and total are
     * shown, the title is rewritten only if its view is not cached, the text is missing or it
     * reads no_track, and the progress loop starts if playing. Otherwise everything resets to 0:00
     * and no_track, blinking stops and the list redraws.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Drags by the user seek the service only while it holds this playlist, yet the
                // time label follows the thumb either way; calls to setProgress from code arrive
                // with fromUser false and change nothing here.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio285168.this.audioService != null) {
                            if (Audio285168.this.isPlaylistPlaying()) {
                                Audio285168.this.audioService.seekTo(progress);
                            }
                            Audio285168.this.setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.action.SAVE", null, this, Audio285168_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio285168_playlist.json");
        Audio285168_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, since a tick may have left it hidden; nothing
     * happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the stored modes, so the icons follow the preferences rather than the playlist
     * objects.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Negative positions are ignored; otherwise the tapped row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio285168.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids encode the action and item ids the row: 6 track info (only when the row has
     * an item), 1 ringtone (also needs telephony), 2 notification, 3 alarm and 4 share, each
     * behind its enabled flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio285168_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code of the write-settings screen; the result code is ignored and access
     * is checked again. If granted and a request is pending, the storage-permission step follows;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the playlist's current index, 0 without a
     * playlist, with player type 0. Prev and next go through the service when it holds this
     * playlist; otherwise they only move the playlist's current row and redraw, or show a toast
     * when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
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
                    Audio285168.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the button toggles between the
                // two modes.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing a
                // toast naming its new state.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes to super. Group 6 opens the progress dialog
     * whose preparation starts the info fetch; groups 1 to 3 pass through write-settings access
     * and the storage permission; group 4 shares; groups 11 to 19 drive download, playback and
     * cache actions; other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                groupSwitch:
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneEnabled) {
                            // Without write-settings access the settings screen comes first and
                            // onActivityResult resumes with requestRingtonePermission; with
                            // access, the storage step runs directly. Example: row 5 as
                            // notification sound calls requestRingtonePermission(2, 5).
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null) {
                                    String nowPlayingText = this.buildNowPlayingText(audioItem);
                                    // An empty line falls back to listening_to with the app name.
                                    String shareText = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : nowPlayingText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    }
                    default: {
                        // In this inner switch a plain break leaves only the inner switch and
                        // reaches the return true after it, while break groupSwitch leaves the
                        // outer switch and reaches the return true further down, so both report
                        // the item as handled.
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(index);
                                    // Only downloadable, non-live items qualify. A PLAY intent
                                    // carrying the row, player type, playlist id, manager prefix,
                                    // title and a pending playlist-load intent is wrapped in a
                                    // PendingIntent and given to the cache service, directly when
                                    // bound or through a DOWNLOAD intent with AUTOPLAY set.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        // Separate request codes from IdGenerator keep the two
                                        // PendingIntents apart, since PendingIntent matching
                                        // ignores extras and would otherwise hand back an existing
                                        // one with the same action and component.
                                        int requestId = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio285168_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio285168_PlaylistManager.createLoadIntent(this, "Audio285168_playlist.json");
                                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (autoPlayIntent != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(index);
                                    // Download without playback for downloadable, non-live items:
                                    // a direct call when the cache service is bound, otherwise a
                                    // DOWNLOAD intent with AUTOPLAY false.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }
                            case 13: {
                                // Cancelling needs a bound cache service; without one nothing is
                                // done and the item still counts as handled.
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(index);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }
                            // Groups 14 and 15 both play the row.
                            case 14: 
                            case 15: {
                                this.playTrackAt(index);
                                break;
                            }
                            case 16: {
                                // Pause here, and stop in group 17, act only when the service
                                // holds this playlist and the row is its current one.
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break groupSwitch;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break groupSwitch;
                            }
                            case 18: {
                                // For the current row of the service's playlist, seeks to 0 and
                                // clears the stored progress; for other rows only the stored
                                // progress is cleared, which needs the cache service. The list
                                // redraws when anything changed.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groupSwitch;
                            }
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(index);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        Audio285168.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // Preparing dialog 3 starts the fetch for pendingItem.
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen, restores saved state and then chooses how the playlist arrives: loaded by
     * the manager service, built here from resources, or awaited from a load already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio285168_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The player bar is inflated into the stub; with setInflatedId(NO_ID) the inflated
            // layout keeps its own id instead of taking one from the stub.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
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
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean infoPending = false;
        // Restores the dialog, status and refresh state written by onSaveInstanceState; a saved
        // pendingItem counts as info pending just like an open dialog.
        if (bundle != null) {
            infoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = infoPending;
            this.lastErrorHtml = bundle.getString("LastBad7Html");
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
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded by the service and the
        // refresh item is enabled; otherwise the playlist is built here from the resource arrays
        // and shown at once. When the manager is busy, its broadcast delivers the playlist later,
        // and the spinner restarts only if it is expanding.
        if (!Audio285168_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio285168_track_types, R.array.Audio285168_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Max age is one day (86400000 ms) normally and 0 while track info is shown or
                // pending. Example: rotating with the info dialog open reloads with age 0.
                long maxAgeMillis = !this.showingTrackInfo && !infoPending ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio285168/playlist_771580_688754_285168";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio285168_track_files, R.array.Audio285168_track_titles, R.array.Audio285168_track_descriptions, R.array.Audio285168_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.id = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio285168_track_types, R.array.Audio285168_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio285168_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The volume keys control music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog, whose view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can fill and read it. Id 3 is an indeterminate progress dialog;
     * cancelling it cancels and clears the running task and removes the dialog, but only when a
     * task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio285168.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio285168.this.showingTrackInfo = false;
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
                        if (Audio285168.this.infoTask != null) {
                            Audio285168.this.infoTask.cancel(true);
                            Audio285168.this.infoTask = null;
                            Audio285168.this.pendingItem = null;
                            Audio285168.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item stays as an always-shown action only when enabled. The refresh item is kept
     * only when needRefresh, and its reference is stored so the spinner can run, including a start
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshSpinner();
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
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running info task and drops the item and service references before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * A handled value of 0 passes the item on to super. The shuffle items apply the mode and leave
     * it at 0, so super receives them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.expandPlaylist();
                Audio285168.getEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            // With a service track, the text is listening_to with the now-playing text (unless
            // empty or no_track) plus the uri of a remote item; otherwise the playlist's current
            // item goes through buildNowPlayingText; an empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        if (handled == 0) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and current track each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.paused = false;
    }

    /**
     * Id 2 fills the info dialog: artist, album, year, stream and description each show their
     * heading, divider and text only when the value is non-empty, and hide all three otherwise. Id
     * 3 starts fetching information for pendingItem, or reports failure when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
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
                        // The scroll is posted so it runs after the new text has been laid out and
                        // the saved offset has content to move within.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio285168.this.trackInfoScrollY);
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
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live items fetch stream metadata by uri unless the uri equals lastErrorHtml, in
                // which case the info is shown at once with empty metadata.
                if (audioItem.source.isLive()) {
                    if (this.hasNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataTask.DownloadListener shoutcastListener = new Audio285168MetadataDownloadCallback(this, audioItem);
                        MetadataTask shoutcastInfoTask = new MetadataTask(shoutcastListener);
                        this.infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoCallback fileInfoListener = new Audio285168TrackInfoLoadedCallback(this, audioItem);
                // Asset items are opened from the app's assets, prefixed with the playlist folder
                // when one is set. Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a
                // null or empty folder opens "a.mp3". If opening fails, the task and item are
                // dropped and a posted runnable takes over with the item.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetInfoTask = new AssetMetadataTask(fileInfoListener);
                    this.infoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio285168ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Other items are read from their uri by a background FileInfoTask.
                FileInfoTask remoteInfoTask = new FileInfoTask(fileInfoListener);
                this.infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item a posted runnable handles the failure.
            if (this.handler != null) {
                this.handler.post(new Audio285168UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes, so the menu
     * reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
     * Codes 1 to 3 come from requestRingtonePermission: on a grant the stored row becomes
     * ringtone, notification or alarm sound, and a denial does nothing. The pending request is
     * cleared whatever the outcome, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromMenu(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromMenu(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromMenu(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning from the background, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED expands again, SAVED reloads with a one-day age, and other statuses leave
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio285168_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
     * Runs during a configuration change and sets paused, which onPause resets.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The scroll offset is taken from the live view
     * only while the info dialog is showing; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, binds to AudioService once with a START intent, registers
     * the three local receivers and refreshes the bar; the bind completes later in
     * playerConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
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
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds when bound or binding, unregisters the receivers, and clears cached
     * views and the spinner so onStart begins from fresh lookups.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio285168_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the player bar background as it is; the swatch text color goes to
     * applyThemeColors, where -1 again means taking colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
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
     * Receives the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * current one, apply the stored modes, sync with the service and refresh the list; LOADED also
     * saves it and refreshes the player bar, while EXPANDED stops the spinner. NOT_LOADED starts
     * an expansion and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handToService = true;
            if ("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the new one is handed
                // over only when a service exists and holds no playlist or one equal to ours, so a
                // session on another playlist is not replaced. The null check also keeps the
                // setPlaylist call below from running without a service.
                if (Audio285168.this.audioService == null || Audio285168.this.audioService.getPlaylist() != null && !Audio285168.this.audioService.getPlaylist().isSameAs(Audio285168.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio285168.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio285168.this.getShuffleMode();
                Playlist playlist = Audio285168_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio285168.this.playlist = playlist;
                    Audio285168.this.playlist.repeatMode = repeatMode;
                    Audio285168.this.playlist.shuffleMode = shuffleMode;
                    Audio285168.this.syncWithServicePlaylist(Audio285168.this.playlist);
                    Audio285168.this.refreshPlaylistView();
                    Audio285168.this.updateModeIcons();
                    Audio285168.this.savePlaylistToFile();
                    if (handToService) {
                        Audio285168.this.audioService.setPlaylist(Audio285168.this.playlist);
                        Audio285168.this.audioService.startIndex = 0;
                    }
                    Audio285168.this.updatePlayerUi();
                    if (Audio285168.this.audioService != null && Audio285168.this.isPlaylistPlaying() && Audio285168.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio285168.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio285168.this.expandPlaylist();
                return;
            }
            // No save here, because expandPlaylist already asked the manager to save after
            // expanding.
            if ("com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio285168.this.audioService == null || Audio285168.this.audioService.getPlaylist() != null && !Audio285168.this.audioService.getPlaylist().isSameAs(Audio285168.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio285168.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio285168.this.getShuffleMode();
                Playlist playlist = Audio285168_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio285168.this.playlist = playlist;
                    Audio285168.this.playlist.repeatMode = repeatMode;
                    Audio285168.this.playlist.shuffleMode = shuffleMode;
                    Audio285168.this.syncWithServicePlaylist(Audio285168.this.playlist);
                    Audio285168.this.refreshPlaylistView();
                    Audio285168.this.updateModeIcons();
                    if (handToService) {
                        Audio285168.this.audioService.setPlaylist(Audio285168.this.playlist);
                        Audio285168.this.audioService.startIndex = 0;
                    }
                }
                Audio285168.this.stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action; ERROR reads the status extra to learn which
            // operation failed.
            if (!"com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.evnelia.moba.ml.yuassana.Audio285168.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status extra is parsed with valueOf, so the name must match a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio285168.this.stopRefreshSpinner();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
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
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates
     * title, buttons, progress and blinking per state and redraws the list; POSITION_CHANGED moves
     * the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio285168.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string, so the broadcast must
                // carry a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio285168.this.audioService != null) {
                            Audio285168.this.setTrackTitle(Audio285168.this.audioService.getNowPlayingText());
                        }
                        Audio285168.this.updatePlayPauseButtons(true);
                        Audio285168.this.stopBlinking();
                        if (Audio285168.this.seekBar != null) {
                            Audio285168.this.seekBar.setProgress(0);
                        }
                        Audio285168.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio285168.this.resetProgress();
                        Audio285168.this.updatePlayPauseButtons(false);
                        Audio285168.this.stopBlinking();
                        if (Audio285168.this.statusText != null && !Audio285168.this.statusText.equals(Audio285168.this.getString(R.string.no_track))) {
                            Audio285168.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio285168.this.updatePlayerUi();
                        Audio285168.this.updatePlayPauseButtons(true);
                        Audio285168.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio285168.this.updatePlayPauseButtons(false);
                        Audio285168.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio285168.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio285168.this.seekBar != null) {
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    Audio285168.this.seekBar.setProgress(position);
                    Audio285168.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped and the title does not already read no_track.
                if (text != null && text.length() != 0) {
                    if (Audio285168.this.audioService != null && Audio285168.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio285168.this.statusText != null && !Audio285168.this.statusText.equals(Audio285168.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio285168.this.getString(R.string.no_track);
                }
                Audio285168.this.setTrackTitle(text);
                return;
            }
            if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action) && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio285168.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache service's per-track state in line with the files on disk and the player state.
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Read on the background thread without a null check, so it has to be set before the task
         * is executed.
         */
        Audio285168 activity;

        /**
         * Walks the playlist until done or cancelled. For each ready item, a cached flag is
         * cleared when caching is not allowed or the file is gone; a DOWNLOADED item gets the flag
         * if its file exists and goes back to NONE otherwise; a QUEUED downloadable, non-live item
         * is downloaded when downloads are allowed; PLAYING or STREAMING on a non-current item
         * becomes STOPPED. The service's current item then takes STREAMING, PLAYING or PAUSED from
         * the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the playlists differ the value of isCurrent never matters, because both
                    // later checks that read it also test samePlaylist.
                    AudioItem audioItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Example: a non-current row marked PLAYING while the service plays
                            // another row becomes STOPPED and changed turns true, so onPostExecute
                            // redraws the list.
                            boolean isCurrent = item.matches(audioItem);
                            if (this.activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped current item keeps whatever state the checks above
                                    // left it in.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flag and DOWNLOADED states are
                    // reconciled.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            // changed tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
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

}
